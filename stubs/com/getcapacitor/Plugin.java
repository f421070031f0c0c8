// Stand-in for Capacitor's bridge (not served here): the base of a plugin, bound to the bridge that loaded it.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {

    BridgeActivity bridge;

    public Activity getActivity() {
        return bridge;
    }

    public Context getContext() {
        return bridge;
    }
}
