/*
 * Stand-in for the logger of the SafeDK SDK, an outside SDK that is not rebuilt here: it writes
 * the message to the Android log.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "SafeDK";

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
