// Stand-in for Capacitor's bridge (not served here): a JSON array passed to or from the web side.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

public class JSArray extends JSONArray {

    public JSArray() {
    }

    public JSArray(String json) throws JSONException {
        super(json);
    }
}
