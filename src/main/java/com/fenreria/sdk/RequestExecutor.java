/*
 * Runs ad HTTP requests as RxJava Singles and reports the outcome to an ApiResponseHandler on the
 * Android main thread. All three entry points follow the same rule. Status 200 passes the body to
 * onResponse, and any other status passes the response to onFailure. A thrown error passes the
 * throwable to onFailure with a null response. The signed variant first computes a signature on
 * the computation scheduler, adds it to the parameters, and only then sends the form request. Each
 * entry point returns a cancelable that wraps the subscription, so disposing it stops delivery.
 */
package com.fenreria.sdk;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.security.DigestException;
import java.util.HashMap;
import java.util.Map;

public class RequestExecutor {

  public static <T> RequestCancelable execute(String url, String body, JsonMapper<T> parser,
      ErrorCallback<T> callback) {
    final ApiResponseHandler<T> responseHandler = new ApiResponseHandler<>(parser, callback);
    // The request work runs on SchedulerProvider's scheduler while results are observed on the
    // main thread, so handlers can update UI.
    Disposable disposable = Single.create(AdRequestFactory.createRequest(url, body))
        .subscribeOn(SchedulerProvider.getScheduler())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(response -> {
          if (response.statusCode == 200) {
            responseHandler.onResponse(response.body);
          } else {
            responseHandler.onFailure(response, null);
          }
        }, e -> notifyGetFailure(responseHandler, e));

    return new DisposableCancelable(disposable);
  }

  public static <T> RequestCancelable executeForm(String url, Map<String, String> params, JsonMapper<T> parser,
      ErrorCallback<T> callback) {
    final ApiResponseHandler<T> responseHandler = new ApiResponseHandler<>(parser, callback);
    Disposable disposable = Single.create(AdRequestFactory.createFormRequest(url, params))
        .subscribeOn(SchedulerProvider.getScheduler())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(response -> {
          if (response.statusCode == 200) {
            responseHandler.onResponse(response.body);
          } else {
            responseHandler.onFailure(response, null);
          }
        }, e -> notifyFormFailure(responseHandler, e));

    return new DisposableCancelable(disposable);
  }

  public static <T> RequestCancelable executeSigned(String url, Map<String, String> params, String appSecret,
      JsonMapper<T> jsonMapper, ErrorCallback<T> callback) {
    ApiResponseHandler<T> responseHandler = new ApiResponseHandler<>(jsonMapper, callback);
    // Signing and sending are chained, so the form request is created only after a signature is
    // emitted. A signing failure therefore skips the network call entirely.
    Disposable disposable = createSignedSingle(params, appSecret)
        .subscribeOn(Schedulers.computation())
        .observeOn(SchedulerProvider.getScheduler())
        .flatMap(signature -> signRequest(params, url, signature))
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(response -> {
          if (response.statusCode == 200) {
            responseHandler.onResponse(response.body);
          } else {
            responseHandler.onFailure(response, null);
          }
        }, e -> notifySignedFailure(responseHandler, e));

    return new DisposableCancelable(disposable);
  }

  private static Single<String> createSignedSingle(Map<String, String> params, String appSecret) {
    return Single.create(emitter -> signAndEmit(params, appSecret, emitter));
  }

  private static SingleSource<HttpRequest.HttpResponse<String>> signRequest(Map params, String url, String signature) {
    // Writes the signature into the caller's own params map, so the map passed to executeSigned is
    // changed by this call.
    params.put("signature", signature);
    return Single.create(AdRequestFactory.createFormRequest(url, params));
  }

  private static void notifySignedFailure(ApiResponseHandler responseHandler, Throwable e) {
    responseHandler.onFailure(null, e);
  }

  private static void signAndEmit(Map params, String appSecret, SingleEmitter emitter) throws Exception {
    try {
      // Signs a copy, so appSecret takes part in the signature but is never added to the params
      // that are sent.
      Map signParams = new HashMap();
      for (Object key : params.keySet()) {
        signParams.put(key, params.get(key));
      }
      signParams.put("appSecret", appSecret);
      String signature = SignatureUtils.sign(signParams);
      emitter.onSuccess(signature);
    } catch (DigestException e) {
      // An exception thrown here is caught by Single.create and routed to the error consumer, so
      // it reaches onFailure with a null response.
      throw new Exception("signature error");
    }
  }

  private static void notifyFormFailure(ApiResponseHandler responseHandler, Throwable e) {
    responseHandler.onFailure(null, e);
  }

  private static void notifyGetFailure(ApiResponseHandler responseHandler, Throwable e) {
    responseHandler.onFailure(null, e);
  }
}
