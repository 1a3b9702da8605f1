package com.fenreria.sdk;

import androidx.browser.customtabs.CustomTabsSession;

import java.lang.ref.WeakReference;

class CustomTabsHelper {

    public static void wrapSession(CustomTabsSession session) {
        // The weak reference is created but not kept anywhere.
        WeakReference<CustomTabsSession> weakSession = new WeakReference<>(session);
    }
}
