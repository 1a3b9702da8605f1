/*
 * Declares one operation that callers use to stop work they started.
 */
package com.fenreria.sdk;

public interface Cancelable {
    void cancel();
}
