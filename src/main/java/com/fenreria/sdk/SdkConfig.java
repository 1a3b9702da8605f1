/*
 * Gson-mapped SDK configuration with read-only getters. It holds a nested deep-link block, the
 * user id, the publisher name, a publisher flag kept as raw JSON, and the interstitial skip time.
 */
package com.fenreria.sdk;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

public class SdkConfig {
    /**
     * The JSON key differs from the field name; renaming the field is harmless, but the key must
     * stay as annotated.
     */
    @SerializedName("easyLogInfo")
    private DeepLinkInfo deepLinkInfo;

    @SerializedName("uid")
    private String userId;

    @SerializedName("publisherName")
    private String publisherName;

    /**
     * Left as a JsonElement, so any JSON shape is accepted and the caller interprets it.
     */
    @SerializedName("publisher_flag")
    private JsonElement publisherFlag;

    /**
     * 插屏广告跳过时间
     */
    @SerializedName("interstitial_skip_time")
    private int interstitialSkipTime;

    public DeepLinkInfo getDeepLinkInfo() {
        return deepLinkInfo;
    }

    /**
     * Returns 0 when the key was absent, since a missing primitive field keeps its default.
     */
    public int getInterstitialSkipTime() {
        return interstitialSkipTime;
    }

    public JsonElement getPublisherFlag() {
        return publisherFlag;
    }

    public String getPublisherName() {
        return publisherName;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Deep-link settings nested under the 'easyLogInfo' key. Each string is null when its key is
     * missing.
     */
    public static class DeepLinkInfo {
        @SerializedName("scheme")
        private String scheme;

        @SerializedName("host")
        private String host;

        @SerializedName("path")
        private String path;

        @SerializedName("key")
        private String key;

        @SerializedName("secret")
        private String secret;

        public String getHost() {
            return host;
        }

        public String getKey() {
            return key;
        }

        public String getPath() {
            return path;
        }

        public String getScheme() {
            return scheme;
        }

        public String getSecret() {
            return secret;
        }
    }
}
