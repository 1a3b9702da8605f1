package com.fenreria.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsClient;

import java.util.ArrayList;
import java.util.List;

class CustomTabsPackageHelper {

  /**
   * The package of the default browser when it supports custom tabs, else of another one that
   * does; null when there is none.
   */
  public static String getPackageNameToUse(Context context) {
    List<String> browsers = new ArrayList<>();
    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
    for (ResolveInfo info : context.getPackageManager().queryIntentActivities(view, 0)) {
      browsers.add(info.activityInfo.packageName);
    }
    return CustomTabsClient.getPackageName(context, browsers);
  }
}
