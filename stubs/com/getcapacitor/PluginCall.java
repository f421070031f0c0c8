// Stand-in for Capacitor's bridge (not served here): one call from the web side, its options and its
// outcome, settled once from any thread.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PluginCall {

    private final JSObject options;
    private final CountDownLatch settled = new CountDownLatch(1);
    private JSObject result;
    private String errorMessage;

    public PluginCall(JSObject options) {
        this.options = options;
    }

    public String getString(String key, String defaultValue) {
        Object value = options.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public JSArray getArray(String key) {
        Object value = options.opt(key);
        try {
            return value instanceof JSONArray ? new JSArray(value.toString()) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        settle(data, null);
    }

    public void reject(String message) {
        settle(null, message);
    }

    private synchronized void settle(JSObject data, String message) {
        if (settled.getCount() > 0) {
            result = data;
            errorMessage = message;
            settled.countDown();
        }
    }

    /** Waits up to timeoutMs for the call to settle; true when it has. */
    public boolean await(long timeoutMs) throws InterruptedException {
        return settled.await(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public synchronized JSObject getResult() {
        return result;
    }

    public synchronized String getErrorMessage() {
        return errorMessage;
    }
}
