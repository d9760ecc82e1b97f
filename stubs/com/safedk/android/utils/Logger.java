/*
 * Replacement for the SafeDK logger, which is not served: writes the calls that the app's
 * activities report to logcat.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "SafeDK";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
