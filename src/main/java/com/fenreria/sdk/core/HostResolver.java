package com.fenreria.sdk.core;

import java.net.URL;

/**
 * Gives the address to use for a URL's host. The table comes from the system property
 * {@value #PROPERTY}, a comma separated list of {@code host=address} pairs, for example
 * {@code api.sdk-backend.example=127.0.0.1:8443}. Without it nothing resolves.
 */
public class HostResolver {
    public static final String PROPERTY = "fenreria.hosts";

    /**
     * @return the address for the url's host, or null when the table has none
     */
    public static String resolve(String url) {
        String table = System.getProperty(PROPERTY);
        if (table == null || url == null) {
            return null;
        }
        String host;
        try {
            host = new URL(url).getHost();
        } catch (Exception e) {
            return null;
        }
        for (String pair : table.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).trim().equalsIgnoreCase(host)) {
                return pair.substring(eq + 1).trim();
            }
        }
        return null;
    }
}
