package com.fenreria.sdk;

import android.content.Context;

import androidx.browser.customtabs.CustomTabsClient;

class CustomTabsPackageHelper {

  /**
   * The package of the default browser when it supports custom tabs, else of another one that
   * does; null when there is none.
   */
  public static String getPackageNameToUse(Context context) {
    return CustomTabsClient.getPackageName(context, null);
  }
}
