/*
 * Returns a URL's lowercase file extension, taken from its path only, so query strings and host
 * dots are ignored.
 */
package com.fenreria.sdk;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * URL扩展名获取工具，适用从URL获取资源类型的情况
 *
 */
public class UrlFileExtension {

    public static String getExtension(String url) {
        try {
            url = new URL(url).getPath();
        } catch (MalformedURLException ignored) {
        }
        // A dot at or before the last slash, or no dot, gives ""; "/x/Pic.JPG" gives ".jpg" with
        // the dot kept.
        return url.lastIndexOf(".") <= url.lastIndexOf("/") ? ""
                : url.substring(url.lastIndexOf(".")).toLowerCase();
    }
}
