/*
 * Receives the Custom Tabs client when the service binds, and is told when it disconnects.
 */
package com.fenreria.sdk;

import androidx.browser.customtabs.CustomTabsClient;

interface CustomTabsListener {

  void onConnected(CustomTabsClient customTabsClient);

  void onDisconnected();
}
