package com.fenreria.sdk.core;

import android.app.Application;
import android.content.Context;

import com.fenreria.sdk.ProxyLoader;

/**
 * The SDK's entry. The host app calls {@link #init} once with its Application and the key and
 * secret of its app.
 */
public class FenreRiaSdk {
    private static final FenreRiaSdk INSTANCE = new FenreRiaSdk();

    private Application application;
    private SdkConfiguration sdkConfiguration = new SdkConfiguration(null, null);

    public static FenreRiaSdk getInstance() {
        return INSTANCE;
    }

    public void init(Application application, String appKey, String appSecret) {
        this.application = application;
        this.sdkConfiguration = new SdkConfiguration(appKey, appSecret);
        DeviceInfo.fill(application);
        // Created here so that the cache's refresher counts activities from the app's start.
        ProxyLoader.getInstance(application);
    }

    public Application getApplication() {
        return application;
    }

    public Context getContext() {
        return application;
    }

    public SdkConfiguration getSdkConfiguration() {
        return sdkConfiguration;
    }

    /**
     * The app's credentials given at init.
     */
    public static class SdkConfiguration {
        private final String appKey;
        private final String appSecret;

        SdkConfiguration(String appKey, String appSecret) {
            this.appKey = appKey;
            this.appSecret = appSecret;
        }

        public String getAppKey() {
            return appKey;
        }

        public String getAppSecret() {
            return appSecret;
        }
    }
}
