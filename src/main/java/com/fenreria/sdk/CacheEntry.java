/*
 * Holds one item for CacheManager: an optional stream, an arbitrary value and a nullable flag,
 * readable through getters only.
 */
package com.fenreria.sdk;

import java.io.InputStream;

public class CacheEntry {
    private InputStream stream;
    private Object value;
    private Boolean flag;

    public InputStream getStream() {
        return stream;
    }

    public Object getValue() {
        return value;
    }

    public Boolean getFlag() {
        return flag;
    }
}
