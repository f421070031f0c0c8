package com.privibex.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The app's one activity: Capacitor's bridge with MwaPlugin registered for the web side. */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(MwaPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
