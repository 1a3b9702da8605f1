/*
 * Holds the ad settings and a list of expiring whitelist entries, read through getters.
 */
package com.fenreria.sdk;

import java.util.List;

public class AdData {
    private AdSettings info;
    private List<ExpiringWhitelist> items;

    public AdSettings getInfo() {
        return info;
    }

    public List<ExpiringWhitelist> getItems() {
        return items;
    }
}
