/*
 * Callback that receives an integer progress value as work advances.
 */
package com.fenreria.sdk;

public interface ProgressListener {

    void onProgress(int progress);

}
