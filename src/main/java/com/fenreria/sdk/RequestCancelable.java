/*
 * Handle that the InteractiveAdApi queries return, through which a caller can cancel the request.
 */
package com.fenreria.sdk;

public interface RequestCancelable {

    void cancel();
}
