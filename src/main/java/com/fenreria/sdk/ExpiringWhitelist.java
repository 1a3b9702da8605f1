/*
 * Holds a named list of strings with an expiry time in epoch seconds. contains looks for an exact,
 * null-safe equal string, and isExpired compares the expiry with the current time.
 */
package com.fenreria.sdk;

import android.text.TextUtils;

public class ExpiringWhitelist {
    private String name;
    private String[] values;
    private int expireTime;

    public String getName() {
        return name;
    }

    public boolean contains(String url) {
        if (values == null) {
            return false;
        }

        // TextUtils.equals does a full string match, so a URL that merely contains or starts with
        // an entry does not match.
        for (String domain : values) {
            if (TextUtils.equals(domain, url)) {
                return true;
            }
        }

        return false;
    }

    public boolean isExpired() {
        // Zero or negative means the list never expires. For example, expireTime 100 is expired
        // once the clock reaches 100 seconds.
        if (expireTime <= 0) {
            return false;
        }

        // expireTime is compared in seconds
        long now = System.currentTimeMillis() / 1000;

        return now >= expireTime;
    }
}
