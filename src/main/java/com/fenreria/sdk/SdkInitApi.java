/*
 * Sends the signed SDK init request with the app key, a nonce, a millisecond timestamp, the device
 * id, SDK version, OS release and language. On success it stores the returned publisher flag in
 * DeviceInfo before passing the config on. Errors are forwarded unchanged.
 */
package com.fenreria.sdk;

import android.os.Build;

import com.fenreria.sdk.core.DeviceInfo;

import java.util.Locale;
import java.util.Map;

public class SdkInitApi {

  public static RequestCancelable initSdk(String appKey, String appSecret, String deviceId,
      ErrorCallback<SdkConfig> callback) {
    SignedRequest req = new SignedRequest("https://api.sdk-backend.example/api/ig/sdk/init");
    req.put("appKey", appKey);

    String nonce = NetworkUtils.randomString(6);
    req.put("nonce", nonce);

    long timestamp = System.currentTimeMillis();
    req.put("timestamp", timestamp);

    req.put("deviceId", deviceId);
    req.put("sdkVersion", "2.1");
    // The same device id is sent twice, as deviceId and as advertiserId.
    req.put("advertiserId", deviceId);
    // e.g. a device reporting release 10 sends "android_10".
    req.put("os", "android_" + Build.VERSION.RELEASE);
    String language = Locale.getDefault().getLanguage();
    req.put("language", language);
    String url = req.getUrl();
    Map<String, String> params = req.toStringMap();

    return RequestExecutor.executeSigned(url, params, appSecret, new GsonResponseParser<>(SdkConfig.class),
        new ErrorCallback<SdkConfig>() {
          @Override
          public void onSuccess(SdkConfig result) {
            // The flag is set before the caller's callback runs, so code in onSuccess already sees
            // it.
            DeviceInfo.publisherFlag = result.getPublisherFlag();
            callback.onSuccess(result);
          }

          @Override
          public void onError(int code, String message, String originalMessage) {
            callback.onError(code, message, originalMessage);
          }
        });
  }
}
