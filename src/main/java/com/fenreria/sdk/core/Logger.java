/*
 * Writes the SDK's warnings to the Android log under the caller's tag.
 */
package com.fenreria.sdk.core;

import android.util.Log;

/**
 * The SDK's log.
 */
public class Logger {

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }
}
