/*
 * Supplies a user-agent string. It first reads a copy saved in the app's files directory, then
 * refreshes it once per process on a background thread. That thread replaces the static field with
 * the WebView default UA, or the http.agent property before API 17 or on failure, and writes it
 * back for the next run. The first call may therefore return the saved value, or null when nothing
 * was saved yet.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebSettings;

import java.io.File;
import java.io.IOException;

/**
 * UA获取类，可以获得默认UA
 *
 */
class UserAgentHelper {

    private static String userAgent;
    private static boolean userAgentSaved;

    public static synchronized String getUserAgent(final Context context) {
        if (TextUtils.isEmpty(userAgent)) {
            // If UA is null, use the saved one.
            userAgent = readSavedUserAgent(context);
        }

        // The flag makes the refresh run only on the first call per process. Later calls return
        // whatever the field holds, which is the fresh value once the thread has finished.
        if (!userAgentSaved) {
            userAgentSaved = true;

            // 新开一个线程保存UA，不能每次获取都保存
            new Thread() {
                @Override
                public void run() {
                    userAgent = getDefaultUserAgent(context);
                    saveUserAgent(context, userAgent);
                }
            }.start();
        }
        return userAgent;
    }

    /**
     * Creates the file if needed and writes the string as UTF-8. Returns false if creation reports
     * failure or the write throws.
     */
    private static boolean saveUserAgent(Context context, String userAgent) {
        File save = new File(context.getFilesDir(), "fenreria.useragent");
        if (!save.exists()) {
            try {
                if (!save.createNewFile()) {
                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            FileUtils.writeString(save, userAgent, "utf-8");
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns null when the file is missing or cannot be read.
     */
    private static String readSavedUserAgent(Context context) {
        File save = new File(context.getFilesDir(), "fenreria.useragent");
        if (!save.exists()) {
            return null;
        }
        try {
            return FileUtils.readFileToString(save, "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String getDefaultUserAgent(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                return WebSettings.getDefaultUserAgent(context);
            } catch (Exception ignored) {
            }
        }
        return System.getProperty("http.agent");
    }

}
