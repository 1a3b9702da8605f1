package com.fenreria.sdk;

import android.content.Context;
import android.webkit.URLUtil;

/**
 * Which requests besides the page itself are looked up in the offline cache.
 */
public class UrlInterceptConfig {
    private static final UrlInterceptConfig INSTANCE = new UrlInterceptConfig();

    public static UrlInterceptConfig get(Context context) {
        return INSTANCE;
    }

    /**
     * Every http(s) request is looked up; one the page's index does not list gets no cached
     * answer and goes to the network.
     */
    public boolean shouldIntercept(String url) {
        return URLUtil.isNetworkUrl(url);
    }
}
