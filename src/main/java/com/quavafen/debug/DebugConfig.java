/*
 * Debug switches read through BaseNetController's application context. Debug mode is a boolean
 * resource fixed per build. The test-server flag is kept in a private SharedPreferences file,
 * defaults to false, and is read by NetSetting each time a URL is built. Every method needs init
 * to have run first.
 */
package com.quavafen.debug;

import android.content.Context;
import android.content.SharedPreferences;

import com.gardetor.blackcard.R;
import com.quavafen.base.net.BaseNetController;

/**
 * Debug switches: debug mode comes from the build resources, the server choice is kept on the device.
 */
public class DebugConfig {

    private static final String PREFS_NAME = "debug";
    private static final String KEY_TEST_SERVER = "test_server";

    public static boolean isDebugMode() {
        return BaseNetController.getAppContext().getResources().getBoolean(R.bool.debug_mode);
    }

    public static boolean isTestServer() {
        return getPreferences().getBoolean(KEY_TEST_SERVER, false);
    }

    public static void setTestServer(boolean testServer) {
        // apply writes to disk in the background, but the value in memory changes at once, so the
        // next isTestServer call already sees it.
        getPreferences().edit().putBoolean(KEY_TEST_SERVER, testServer).apply();
    }

    private static SharedPreferences getPreferences() {
        return BaseNetController.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
