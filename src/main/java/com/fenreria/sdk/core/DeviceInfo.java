/*
 * Fills static device and app fields once, from the context, the build, the locale and the stored
 * uid.
 */
package com.fenreria.sdk.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.google.gson.JsonElement;

import java.util.Locale;

/**
 * Device and app facts that requests carry. Filled by {@link FenreRiaSdk#init}; a field with no
 * source stays null.
 */
public class DeviceInfo {
    public static String osVersion;
    public static String appVersion;
    public static String clientInfo;
    public static String advertiserId;
    public static String deviceId;
    public static String countryCode;
    public static JsonElement publisherFlag;

    static void fill(Context context) {
        osVersion = Build.VERSION.RELEASE;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // On failure appVersion keeps its previous value and only a warning is logged.
            appVersion = info.versionName;
        } catch (Exception e) {
            Logger.warn("DeviceInfo", "no package info: " + e.getMessage());
        }
        // For example, release 13 and package com.a give android_13_com.a.
        clientInfo = "android_" + Build.VERSION.RELEASE + "_" + context.getPackageName();
        deviceId = DeviceIdentifier.getUid(context);
        String country = Locale.getDefault().getCountry();
        // A locale with no country leaves null rather than an empty string; fill sets neither
        // advertiserId nor publisherFlag.
        countryCode = country.isEmpty() ? null : country;
    }
}
