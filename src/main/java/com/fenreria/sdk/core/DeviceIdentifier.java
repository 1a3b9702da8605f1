package com.fenreria.sdk.core;

import android.content.Context;

import com.fenreria.sdk.PreferenceHelper;

import java.util.UUID;

/**
 * The uid of this installation: made once, then kept in the SDK's preferences.
 */
public class DeviceIdentifier {
    private static final String KEY_UID = "uid";

    public static synchronized String getUid(Context context) {
        String uid = PreferenceHelper.getString(context, KEY_UID, null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            PreferenceHelper.putString(context, KEY_UID, uid);
        }
        return uid;
    }
}
