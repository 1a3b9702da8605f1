/*
 * Relays messages to an AnimatedDrawable on the main thread. A message with what == -1 makes the
 * drawable redraw itself, and any other value goes to each of its progress listeners as a progress
 * number.
 */
package com.fenreria.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

class DrawableHandler extends Handler {

    private final WeakReference<AnimatedDrawable> mHandlerDrawable;

    DrawableHandler(AnimatedDrawable drawable) {
        super(Looper.getMainLooper());
        mHandlerDrawable = new WeakReference<>(drawable);
    }

    @Override
    public void handleMessage(Message msg) {
        // The drawable is held weakly so it can be collected, and messages that arrive after that
        // are dropped.
        AnimatedDrawable drawable = mHandlerDrawable.get();
        if (drawable == null) {
            return;
        }
        if(msg.what == -1) {
            drawable.invalidateSelf();
        } else {
            for (ProgressListener listener : drawable.progressListeners) {
                listener.onProgress(msg.what);
            }
        }
    }
}
