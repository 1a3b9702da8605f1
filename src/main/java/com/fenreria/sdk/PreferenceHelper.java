/*
 * Reads and writes strings in a single private SharedPreferences file. putString uses apply(), so
 * the value is visible to getString at once while the disk write happens asynchronously.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("com.fenreria.sdk_preferences", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defaultValue) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putString(key, value).apply();
    }
}
