package com.fenreria.sdk.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Opens a URL in the app that handles it.
 */
public class AppLauncher {

    /**
     * Opens the deeplink, else the fallback URL.
     *
     * @return false when no activity handles either
     */
    public static boolean openDeeplink(Activity activity, String url, String fallbackUrl, int requestCode) {
        return start(activity, view(url), requestCode)
                || (!TextUtils.isEmpty(fallbackUrl) && start(activity, view(fallbackUrl), requestCode));
    }

    /**
     * Opens the market URL, else the fallback URL.
     *
     * @return false when no activity handles either
     */
    public static boolean openMarket(Activity activity, String url, String fallbackUrl) {
        return openDeeplink(activity, url, fallbackUrl, -1);
    }

    /**
     * Opens the URL, only in this app's own activities when {@code inApp}.
     *
     * @return false when no activity handles it
     */
    public static boolean openUrl(Activity activity, String url, boolean inApp) {
        Intent intent = view(url);
        if (inApp) {
            intent.setPackage(activity.getPackageName());
        }
        return start(activity, intent, -1);
    }

    /** A page's link may only open activities that take links from a browser. */
    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addCategory(Intent.CATEGORY_BROWSABLE);
    }

    private static boolean start(Activity activity, Intent intent, int requestCode) {
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        activity.startActivityForResult(intent, requestCode);
        return true;
    }
}
