/*
 * Builds RxJava SingleOnSubscribe sources, each making one HTTP call when subscribed: a body post,
 * a form post of key/value params, and a stream download. Each source builds its request with
 * HttpRequest.Builder and adds a User-Agent header when the SDK context is set and UserAgentHelper
 * returns one. It then registers the request's cancel as the emitter's Cancellable and runs the
 * call blocking on the subscribing thread. Results and errors reach the emitter only while it is
 * not disposed, so a subscriber that disposed early receives nothing.
 */
package com.fenreria.sdk;

import android.content.Context;

import com.fenreria.sdk.core.FenreRiaSdk;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Cancellable;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public class AdRequestFactory {

    /**
     * Nothing runs until subscription, and each subscription builds and sends its own request.
     */
    public static SingleOnSubscribe<HttpRequest.HttpResponse<String>> createRequest(String url, String body) {
        return new SingleOnSubscribe<HttpRequest.HttpResponse<String>>() {
            @Override
            public void subscribe(SingleEmitter<HttpRequest.HttpResponse<String>> emitter) {
                // getBytes() uses the platform default charset. A null body throws
                // NullPointerException here; because it escapes subscribe, RxJava's Single.create
                // reports it through onError.
                HttpRequest.Builder builder = new HttpRequest.Builder(url).body(body.getBytes());
                Context context = FenreRiaSdk.getInstance().getContext();
                if (context != null) {
                    String userAgent = UserAgentHelper.getUserAgent(context);
                    if (userAgent != null) {
                        // This is skipped when the context is not yet set or no user agent is
                        // found, and the request then goes out without a User-Agent set here.
                        builder.header("User-Agent", sanitizeHeader(userAgent));
                    }
                }
                HttpRequest request = builder.build();
                // The cancellable is set after build() because it needs the built request, and
                // before execute() so that disposing the Single during the blocking call runs
                // request.cancel().
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        request.cancel();
                    }
                });
                try {
                    HttpRequest.HttpResponse<String> response = request.execute();
                    // The subscriber may have disposed during the blocking call, and a disposed
                    // emitter drops the response.
                    if (!emitter.isDisposed()) {
                        emitter.onSuccess(response);
                    }
                } catch (Exception e) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    } else {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    public static SingleOnSubscribe<HttpRequest.HttpResponse<String>> createFormRequest(String url, Map<String, String> params) {
        return new SingleOnSubscribe<HttpRequest.HttpResponse<String>>() {
            @Override
            public void subscribe(SingleEmitter<HttpRequest.HttpResponse<String>> emitter) throws UnsupportedEncodingException {
                HttpRequest.Builder builder = new HttpRequest.Builder(url);
                if (params != null) {
                    // The map is flattened into alternating key and value slots of length 2 ×
                    // size, in the map's iteration order: {a=1, b=2} becomes [a, 1, b, 2].
                    String[] postParams = new String[params.size() * 2];
                    int i = 0;
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        postParams[i] = entry.getKey();
                        i++;
                        postParams[i] = entry.getValue();
                        i++;
                    }
                    builder.setParams(postParams);
                }
                // With a null map no params are set, but the header step and the call still run.
                Context context = FenreRiaSdk.getInstance().getContext();
                if (context != null) {
                    String userAgent = UserAgentHelper.getUserAgent(context);
                    if (userAgent != null) {
                        builder.header("User-Agent", sanitizeHeader(userAgent));
                    }
                }
                HttpRequest request = builder.build();
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        request.cancel();
                    }
                });
                try {
                    // This call goes through executeForm, unlike createRequest, which calls
                    // execute.
                    HttpRequest.HttpResponse<String> response = request.executeForm();
                    if (!emitter.isDisposed()) {
                        emitter.onSuccess(response);
                    }
                } catch (Exception e) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    } else {
                        e.printStackTrace();
                    }
                }

            }
        };
    }

    public static SingleOnSubscribe<HttpRequest.HttpResponse<InputStream>> createStreamRequest(String url) {
        return new SingleOnSubscribe<HttpRequest.HttpResponse<InputStream>>() {
            @Override
            public void subscribe(SingleEmitter<HttpRequest.HttpResponse<InputStream>> emitter) {
                // Only this factory sets a timeout on the builder, with the value 601000.
                HttpRequest.Builder builder = new HttpRequest.Builder(url).timeout(601000);
                Context context = FenreRiaSdk.getInstance().getContext();
                if (context != null) {
                    String userAgent = UserAgentHelper.getUserAgent(context);
                    if (userAgent != null) {
                        builder.header("User-Agent", sanitizeHeader(userAgent));
                    }
                }
                HttpRequest request = builder.build();

                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        request.cancel();
                    }
                });
                try {
                    HttpRequest.HttpResponse<InputStream> response = request.executeStream();
                    if (!emitter.isDisposed()) {
                        emitter.onSuccess(response);
                    } else if (response.body != null) {
                        response.body.close();
                    }
                } catch (Exception e) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    } else {
                        e.printStackTrace();
                    }
                }

            }
        };
    }

    // Replaces every non-ASCII character with '?', so the value can be sent as a header.
    private static String sanitizeHeader(String header) {
        if (header == null) {
            return null;
        }
        // For example "café" becomes "caf?".
        return header.replaceAll("[^\\x00-\\x7F]", "?");
    }
}
