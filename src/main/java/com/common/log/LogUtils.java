/*
 * Thin wrappers over android.util.Log that write debug, error, exception and JSON output under a
 * single tag.
 */
package com.common.log;

import android.util.Log;

import org.json.JSONObject;

/**
 * App log output, all under one tag.
 */
public class LogUtils {

    private static final String TAG = "BlackCard";

    public static void printMessage(String message) {
        // String.valueOf turns a null argument into the text null before it reaches Log.
        Log.d(TAG, String.valueOf(message));
    }

    public static void printError(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void printException(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }

    public static void printJson(JSONObject json) {
        Log.d(TAG, String.valueOf(json));
    }
}
