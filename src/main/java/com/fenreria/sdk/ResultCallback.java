/*
 * Generic callback: a typed result on success, or a bare failure with no details.
 */
package com.fenreria.sdk;

public interface ResultCallback<T> {
    void onSuccess(T result);
    void onFailure();
}
