/*
 * Detects Flyme and Xiaomi devices from Build.DISPLAY and Build.MANUFACTURER, caching each answer
 * in a static Boolean after the first call.
 */
package com.fenreria.sdk;

import android.os.Build;
import android.text.TextUtils;

public class RomUtils {
    private static Boolean flymeCache;
    private static Boolean xiaomiCache;

    public static boolean isFlyme() {
        if (flymeCache == null) {
            // This is a substring test, so any display string containing "flyme" in any letter
            // case matches.
            flymeCache = Build.DISPLAY != null && Build.DISPLAY.toLowerCase().contains("flyme");
        }
        return flymeCache;
    }

    public static boolean isXiaomi() {
        if (xiaomiCache == null) {
            // This is an exact, case-insensitive match: "Xiaomi" matches and "Xiaomi Inc" does
            // not, and a null manufacturer compares unequal.
            xiaomiCache = TextUtils.equals(Build.MANUFACTURER != null ? Build.MANUFACTURER.toLowerCase() : Build.MANUFACTURER, "xiaomi");
        }
        return xiaomiCache;
    }
}
