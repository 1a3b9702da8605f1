/*
 * Builds request parameters for a URL: the constructor fills a map with device, app and network
 * details taken from Build, DeviceInfo, DeviceIdentifier and the package manager, and callers add
 * more through the chainable put. The URL's host may be swapped for an address from HostResolver.
 * toJsonObject and toStringMap render the same map in two forms for sending.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.fenreria.sdk.core.FenreRiaSdk;
import com.fenreria.sdk.core.DeviceIdentifier;
import com.fenreria.sdk.core.DeviceInfo;
import com.fenreria.sdk.core.HostResolver;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class SignedRequest {
    /**
     * Keyed parameter values; a later put with the same key replaces the earlier value.
     */
    private final Map<String, Object> params = new HashMap<>();
    private final String url;

    public SignedRequest(String url) {
        super();
        // The stored URL is the rewritten one, and getUrl returns it.
        this.url = resolveHost(url);

        put("network", NetworkUtils.getActiveNetworkType(FenreRiaSdk.getInstance().getApplication()));
        put("manufacturer", Build.MANUFACTURER);
        put("device_model", Build.MODEL);
        // Milliseconds since the epoch, boxed as a Long, so toJsonObject emits it as a number.
        put("utc", System.currentTimeMillis());

        put("version", DeviceInfo.appVersion);
        put("app_ver", DeviceInfo.appVersion);
        put("client", DeviceInfo.clientInfo);

        put("os_ver", DeviceInfo.clientInfo);
        put("flavor", "adflysdk"); // product flavor
        put("product", "adflysdk");
        put("advertiser_id", DeviceInfo.advertiserId);
        put("platform", "android");

        // uid and appversion are added only when the SDK has an application; a failed package
        // lookup leaves appversion out.
        Context application = FenreRiaSdk.getInstance().getApplication();
        if (application != null) {
            String uid = DeviceIdentifier.getUid(application);
            put("uid", uid);
            String currentVersion = null;
            try {
                PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
                currentVersion = packageInfo.versionName;
            } catch (Exception ex) {
            }
            if (currentVersion != null) {
                put("appversion", currentVersion);
            }
        }

        // These optional fields are added only when DeviceInfo holds them, so they are absent
        // rather than null.
        JsonElement publisherFlag = DeviceInfo.publisherFlag;
        if (publisherFlag != null) {
            put("publisher_flag", publisherFlag);
        }

        String countryCode = DeviceInfo.countryCode;
        if (countryCode != null) {
            put("country_code", countryCode);
        }
    }

    /**
     * Without a resolved address the URL is returned unchanged, as it also is when parsing fails.
     */
    private static String resolveHost(String url) {
        if (url == null) {
            return null;
        }
        String wideNetIp = HostResolver.resolve(url);
        if (wideNetIp == null) {
            return url;
        }
        try {
            URL u = new URL(url);
            String host = u.getHost();
            // replaceFirst treats the host as a regular expression and replaces its first match
            // anywhere in the URL string.
            url = url.replaceFirst(host, wideNetIp);
            return url;
        } catch (Exception e) {
            e.printStackTrace();
            return url;
        }
    }

    /**
     * Returns this so calls can be chained.
     */
    public SignedRequest put(String key, Object value) {
        params.put(key, value);
        return this;
    }

    /**
     * Only String, Character, Boolean, Number and JsonElement values are written; null and any
     * other type are left out.
     */
    public JsonObject toJsonObject() {
        JsonObject obj = new JsonObject();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() instanceof  String) {
                obj.addProperty(entry.getKey(), (String) entry.getValue());
            } else if (entry.getValue() instanceof Character) {
                obj.addProperty(entry.getKey(), (Character) entry.getValue());
            } else if (entry.getValue() instanceof Boolean) {
                obj.addProperty(entry.getKey(), (Boolean) entry.getValue());
            } else if (entry.getValue() instanceof Number) {
                obj.addProperty(entry.getKey(), (Number) entry.getValue());
            } else if (entry.getValue() instanceof JsonElement) {
                obj.add(entry.getKey(), (JsonElement) entry.getValue());
            }
        }
        return obj;
    }

    /**
     * Drops null values and converts the rest with toString, so a JsonElement becomes its JSON
     * text.
     */
    public Map<String, String> toStringMap() {
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                map.put(entry.getKey(), entry.getValue().toString());
            }
        }
        return map;
    }

    public String getUrl() {
        return url;
    }
}
