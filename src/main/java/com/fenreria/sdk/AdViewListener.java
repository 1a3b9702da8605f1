package com.fenreria.sdk;

/**
 * Told by an ad web view when its page asks to close.
 */
public interface AdViewListener {
    void onClose();
}
