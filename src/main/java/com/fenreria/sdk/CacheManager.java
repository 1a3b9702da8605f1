/*
 * Process-wide singleton map of CacheEntry items, keyed by the result of DomainUtil.stripQuery on
 * the URL. Value and flag lookups leave the entry in place, while popStream removes it. A null or
 * empty URL yields null from every lookup.
 */
package com.fenreria.sdk;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class CacheManager {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile CacheManager instance = null;
    private static final Object lock = new Object();
    private Map<String, CacheEntry> cache = new HashMap<>();

    private CacheManager() {
    }

    public static CacheManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new CacheManager();
                }
            }
        }
        return instance;
    }

    public Object getCachedValue(String url) {
        if (url != null && url.length() != 0) {
            String key = DomainUtil.stripQuery(url);
            CacheEntry entry = this.cache.get(key);
            return entry != null ? entry.getValue() : null;
        } else {
            return null;
        }
    }

    public Boolean getCachedFlag(String url) {
        if (url != null && url.length() != 0) {
            String key = DomainUtil.stripQuery(url);
            CacheEntry item = this.cache.get(key);
            // Null means either that there is no entry or that the entry's flag is null.
            return item != null ? item.getFlag() : null;
        } else {
            return null;
        }
    }

    public InputStream popStream(String url) {
        if (url != null && url.length() != 0) {
            String key = DomainUtil.stripQuery(url);
            CacheEntry item = this.cache.get(key);
            InputStream inputStream = null;
            if (item != null) {
                inputStream = item.getStream();
                // The whole entry is removed, so later getCachedValue or getCachedFlag calls for
                // the same key return null. Closing the returned stream falls to the caller.
                this.cache.remove(key);
            }

            return inputStream;
        } else {
            return null;
        }
    }
}
