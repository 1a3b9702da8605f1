/*
 * Adapts an RxJava Disposable to the Cancelable interface, so cancel() disposes the wrapped
 * subscription.
 */
package com.fenreria.sdk;

import io.reactivex.disposables.Disposable;

class RxCancelable implements Cancelable {
    private final Disposable disposable;

    public RxCancelable(Disposable disposable) {
        this.disposable = disposable;
    }

    @Override
    public void cancel() {
        disposable.dispose();
    }
}
