/*
 * Adapts an RxJava Disposable to the request-cancel interface, so cancelling disposes the wrapped
 * subscription.
 */
package com.fenreria.sdk;

import io.reactivex.disposables.Disposable;

class DisposableCancelable implements RequestCancelable {

    private Disposable disposable;

    public DisposableCancelable(Disposable disposable) {
        this.disposable = disposable;
    }

    @Override
    public void cancel() {
        disposable.dispose();
    }
}
