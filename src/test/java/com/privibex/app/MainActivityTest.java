/*
 * Launches MainActivity under Robolectric and makes the web side's Mwa calls through the bridge,
 * checking each result or rejection message. launch runs the full create sequence, so the plugin
 * is registered before any call. settled must come before reading a result, since a call may
 * finish on another thread.
 */
package com.privibex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in its host and makes the web side's calls to Mwa through MainActivity's bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static PluginCall settled(PluginCall call) throws InterruptedException {
        // Thirty seconds bounds the wait; a call that never settles fails here instead of giving
        // back a null result.
        assertTrue("the call never settled", call.await(30_000));
        return call;
    }

    private static String rejection(MainActivity app, String method, JSObject options) throws Exception {
        return settled(app.call("Mwa", method, options)).getErrorMessage();
    }

    @Test
    public void appVersionGivesTheManifestsVersion() throws Exception {
        JSObject version = settled(launch().call("Mwa", "appVersion", new JSObject())).getResult();
        assertEquals(1, version.getInt("code"));
        assertEquals("1.0", version.getString("name"));
    }

    @Test
    public void openUrlOpensHttpsLinksOnly() throws Exception {
        MainActivity app = launch();
        assertNotNull(settled(app.call("Mwa", "openUrl", new JSObject().put("url", "https://example.org/help")))
            .getResult());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/help", opened.getDataString());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        assertEquals("https links only", rejection(app, "openUrl", new JSObject().put("url", "http://example.org")));
        // From here Robolectric fails any activity start that nothing resolves, so an https link
        // now finds no browser and must be rejected.
        shadowOf(app.getApplication()).checkActivities(true);
        assertTrue(rejection(app, "openUrl", new JSObject().put("url", "https://example.org"))
            .startsWith("no browser: "));
    }

    @Test
    public void signingCallsWithNothingToSignOrNoWalletAreRejected() throws Exception {
        MainActivity app = launch();
        assertEquals("No login message to sign", rejection(app, "signIn", new JSObject()));
        // A message that is not valid base64 counts as no message.
        assertEquals("No login message to sign", rejection(app, "signIn", new JSObject().put("message", "@@@")));
        assertEquals("No transactions to sign", rejection(app, "signTransactions", new JSObject()));
        assertEquals("No transactions to sign",
            rejection(app, "signTransactions", new JSObject().put("transactions", new JSArray())));
        // Five base64 characters can never decode, so the array is present but its entry is bad.
        assertTrue(rejection(app, "signTransactions", new JSObject().put("transactions", new JSArray().put("AAAAA")))
            .startsWith("Bad transactions: "));
        // All rejections so far happened before any activity was started.
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(app.getApplication()).checkActivities(true);
        // With a well-formed message the call reaches the wallet lookup, which now finds nothing
        // to launch.
        assertEquals("No Solana wallet app found on this phone",
            rejection(app, "signIn", new JSObject().put("message", "aGk=")));
    }
}
