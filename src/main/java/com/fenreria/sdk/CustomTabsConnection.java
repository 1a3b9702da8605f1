/*
 * Forwards Custom Tabs service connect and disconnect callbacks to a CustomTabsListener. The
 * listener is held only through a weak reference, so the binding does not keep it alive. Once the
 * listener has been collected, both callbacks are dropped without effect.
 */
package com.fenreria.sdk;

import android.content.ComponentName;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;

import java.lang.ref.WeakReference;

class CustomTabsConnection extends CustomTabsServiceConnection {

  private WeakReference<CustomTabsListener> weakListener;

  public CustomTabsConnection(CustomTabsListener listener) {
    this.weakListener = new WeakReference<>(listener);
  }

  @Override public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
    // Each callback reads the reference again because the listener may have been collected since
    // the last call.
    CustomTabsListener listener = this.weakListener.get();
    if (listener != null) {
      listener.onConnected(customTabsClient);
    }
  }

  @Override public void onServiceDisconnected(ComponentName componentName) {
    CustomTabsListener listener = this.weakListener.get();
    if (listener != null) {
      listener.onDisconnected();
    }
  }
}
