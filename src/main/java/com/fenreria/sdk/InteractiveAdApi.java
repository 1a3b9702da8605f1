/*
 * Sends four signed queries to the interactive-ad backend, one per result type, and returns the
 * RequestCancelable from RequestExecutor. Each method reads the app key and secret from the SDK
 * configuration on every call. It fills a SignedRequest with the key, a nonce from
 * NetworkUtils.randomString(6), the current time in milliseconds, device and network details, a
 * fixed SDK version and an optional numeric widget id. It then passes the URL, the fields as a
 * string map and the secret to RequestExecutor.executeSigned with a Gson parser for the expected
 * class. The four methods differ only in endpoint and result class.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.fenreria.sdk.core.FenreRiaSdk;
import com.fenreria.sdk.core.DeviceInfo;
import com.fenreria.sdk.interactive.bean.InteractiveAd;
import com.fenreria.sdk.interactive.bean.InteractiveQueryResult;
import com.fenreria.sdk.interactive.bean.PopupBanner;
import com.fenreria.sdk.interactive.bean.RandomInteractiveAdBean;

public class InteractiveAdApi {

    /**
     * The reply is parsed as InteractiveAd.
     */
    public static RequestCancelable queryInteractiveAd(Context context, String widgetId, ErrorCallback<InteractiveAd> callback) {
        String appKey = FenreRiaSdk.getInstance().getSdkConfiguration().getAppKey();
        String appSecret = FenreRiaSdk.getInstance().getSdkConfiguration().getAppSecret();
        // Empty credentials are only logged, and the request is still built and sent with them.
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            Log.e("AdKit", "error: appKey or appSecret is empty");
        }

        SignedRequest signedRequest = new SignedRequest("https://api.adkit.example/api/ig/sdk/lp/query");
        signedRequest.put("appKey", appKey);
        signedRequest.put("nonce", NetworkUtils.randomString(6));
        // Each call carries its own fresh timestamp and nonce.
        signedRequest.put("timestamp", System.currentTimeMillis());
        signedRequest.put("deviceId", DeviceInfo.deviceId);
        signedRequest.put("network", NetworkUtils.getNetworkName(context));
        signedRequest.put("sdkVersion", "2.1");
        // deviceId and advertiserId both carry DeviceInfo.deviceId.
        signedRequest.put("advertiserId", DeviceInfo.deviceId);

        // A widget id that is not a base-10 integer, such as "12a", is dropped silently and the
        // request goes out without widgetId; "42" is sent as the number 42.
        if (!TextUtils.isEmpty(widgetId)) {
            try {
                signedRequest.put("widgetId", Integer.parseInt(widgetId));
            } catch (Exception e) {
            }
        }
        // appSecret is passed to executeSigned separately and is not one of the fields put above.
        return RequestExecutor.executeSigned(signedRequest.getUrl(), signedRequest.toStringMap(), appSecret, new GsonResponseParser<InteractiveAd>(InteractiveAd.class), callback);
    }

    /**
     * This follows the same steps as queryInteractiveAd against the popup banner endpoint, parsed
     * as PopupBanner.
     */
    public static RequestCancelable queryPopupBanner(Context context, String widgetId, ErrorCallback<PopupBanner> callback) {
        String appKey = FenreRiaSdk.getInstance().getSdkConfiguration().getAppKey();
        String appSecret = FenreRiaSdk.getInstance().getSdkConfiguration().getAppSecret();
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            Log.e("AdKit", "error: appKey or appSecret is empty");
        }

        SignedRequest signedRequest = new SignedRequest("https://api.adkit.example/api/ig/sdk/popupbanner/query");
        signedRequest.put("appKey", appKey);
        signedRequest.put("nonce", NetworkUtils.randomString(6));
        signedRequest.put("timestamp", System.currentTimeMillis());
        signedRequest.put("deviceId", DeviceInfo.deviceId);
        signedRequest.put("network", NetworkUtils.getNetworkName(context));
        signedRequest.put("sdkVersion", "2.1");
        signedRequest.put("advertiserId", DeviceInfo.deviceId);

        if (!TextUtils.isEmpty(widgetId)) {
            try {
                // Integer.parseInt accepts a leading sign, so "-5" is sent as -5.
                signedRequest.put("widgetId", Integer.parseInt(widgetId));
            } catch (Exception e) {
            }
        }
        return RequestExecutor.executeSigned(signedRequest.getUrl(), signedRequest.toStringMap(), appSecret, new GsonResponseParser<PopupBanner>(PopupBanner.class), callback);
    }

    /**
     * This follows the same steps against the list query endpoint, parsed as
     * InteractiveQueryResult.
     */
    public static RequestCancelable queryInteractiveList(Context context, String widgetId, ErrorCallback<InteractiveQueryResult> callback) {
        String appKey = FenreRiaSdk.getInstance().getSdkConfiguration().getAppKey();
        String appSecret = FenreRiaSdk.getInstance().getSdkConfiguration().getAppSecret();
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            Log.e("AdKit", "error: appKey or appSecret is empty");
        }

        SignedRequest signedRequest = new SignedRequest("https://api.adkit.example/api/ig/sdk/query");
        signedRequest.put("appKey", appKey);
        signedRequest.put("nonce", NetworkUtils.randomString(6));
        signedRequest.put("timestamp", System.currentTimeMillis());
        signedRequest.put("deviceId", DeviceInfo.deviceId);
        signedRequest.put("network", NetworkUtils.getNetworkName(context));
        signedRequest.put("sdkVersion", "2.1");
        signedRequest.put("advertiserId", DeviceInfo.deviceId);

        if (!TextUtils.isEmpty(widgetId)) {
            try {
                // A value outside the int range, such as "3000000000", fails to parse and is
                // dropped like any other invalid id.
                signedRequest.put("widgetId", Integer.parseInt(widgetId));
            } catch (Exception e) {
            }
        }
        return RequestExecutor.executeSigned(signedRequest.getUrl(), signedRequest.toStringMap(), appSecret, new GsonResponseParser<InteractiveQueryResult>(InteractiveQueryResult.class), callback);
    }

    /**
     * This follows the same steps against the v2 query endpoint, parsed as
     * RandomInteractiveAdBean.
     */
    public static RequestCancelable queryRandomAd(Context context, String widgetId, ErrorCallback<RandomInteractiveAdBean> callback) {
        String appKey = FenreRiaSdk.getInstance().getSdkConfiguration().getAppKey();
        String appSecret = FenreRiaSdk.getInstance().getSdkConfiguration().getAppSecret();
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            Log.e("AdKit", "error: appKey or appSecret is empty");
        }

        SignedRequest signedRequest = new SignedRequest("https://api.adkit.example/api/ig/sdk/query/v2");
        signedRequest.put("appKey", appKey);
        signedRequest.put("nonce", NetworkUtils.randomString(6));
        signedRequest.put("timestamp", System.currentTimeMillis());
        signedRequest.put("deviceId", DeviceInfo.deviceId);
        signedRequest.put("network", NetworkUtils.getNetworkName(context));
        signedRequest.put("sdkVersion", "2.1");
        signedRequest.put("advertiserId", DeviceInfo.deviceId);

        if (!TextUtils.isEmpty(widgetId)) {
            try {
                // An empty or null widgetId skips this block entirely, so the field is absent
                // rather than zero.
                signedRequest.put("widgetId", Integer.parseInt(widgetId));
            } catch (Exception e) {
            }
        }
        return RequestExecutor.executeSigned(signedRequest.getUrl(), signedRequest.toStringMap(), appSecret, new GsonResponseParser<RandomInteractiveAdBean>(RandomInteractiveAdBean.class), callback);
    }
}
