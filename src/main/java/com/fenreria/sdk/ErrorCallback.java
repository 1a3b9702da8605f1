/*
 * Generic callback that delivers a typed result, or an error code with two messages.
 */
package com.fenreria.sdk;

public interface ErrorCallback<T> {
    void onSuccess(T result);

    void onError(int code, String message, String originalMessage);
}
