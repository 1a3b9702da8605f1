/*
 * Opens and prefetches web pages in a Custom Tab through a lazily created singleton. Construction
 * resolves a browser package with CustomTabsPackageHelper and binds its Custom Tabs service.
 * onConnected and onDisconnected implement CustomTabsListener to store or clear the client, and a
 * connected client is warmed up. prefetchUrl records a pending URI and hints it with mayLaunchUrl
 * once the client is connected and warmed, binding again otherwise. launchUrl opens a URL on the
 * current session, or on none.
 */
package com.fenreria.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.safedk.android.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.List;

public class CustomTabsHelper implements CustomTabsListener {

  private static final String TAG = "CustomTabsHelper";

  private CustomTabsClient customTabsClient;
  private String packageName;
  private boolean warmedUp;
  private Uri pendingUrl;
  private CustomTabsServiceConnection serviceConnection;
  private CustomTabsSession session;
  /**
   * Passed as the list of additional likely-URL bundles to mayLaunchUrl.
   */
  List<Bundle> mayLaunchExtras = null;

  private static CustomTabsHelper instance;

  private CustomTabsHelper(Context context) {
    this.resolvePackageAndBind(context);
  }

  private void bindService(Context context) {
    // An existing client or connection means a bind is done or in progress, so repeated
    // prefetchUrl calls open no further connections.
    if (this.customTabsClient != null || this.serviceConnection != null) {
      return;
    }
    // With no package name there is nothing to bind.
    if (TextUtils.isEmpty(this.packageName)) {
      return;
    }

    serviceConnection = new CustomTabsConnection(this);
    // Binding uses the application context so the connection holds no Activity. On failure the
    // connection is cleared so a later call can retry.
    boolean success = CustomTabsClient.bindCustomTabsService(
            context.getApplicationContext(), packageName, serviceConnection);
    if (!success) {
      serviceConnection = null;
    }
  }

  /**
   * The context passed on the first call resolves the package and binds, and contexts passed on
   * later calls are ignored here.
   */
  public static CustomTabsHelper getInstance(Context context) {
    if (instance == null) {
      init(context);
    }

    return instance;
  }

  private CustomTabsSession getOrCreateSession() {
    // A lost client also discards the old session, so a reconnect creates a fresh one; while
    // unconnected this returns null.
    if (customTabsClient == null) {
      session = null;
    } else if (session == null) {
      session = customTabsClient.newSession(new NavigationCallback());
      wrapSession(session);
    }
    return session;
  }

  private static void wrapSession(CustomTabsSession session) {
    // The weak reference is created but not kept anywhere.
    WeakReference<CustomTabsSession> weakSession = new WeakReference<>(session);
  }

  public static void init(Context context) {
    if (instance != null) {
      return;
    }

    instance = new CustomTabsHelper(context);
  }

  private void mayLaunchPendingUrl() {
    CustomTabsSession session = getOrCreateSession();
    if (customTabsClient != null && session != null) {
      // This is only a preload hint to the browser, sent with no extras bundle.
      session.mayLaunchUrl(pendingUrl, null, mayLaunchExtras);
    }
  }

  private void resolvePackageAndBind(Context context) {
    packageName = CustomTabsPackageHelper.getPackageNameToUse(context);
    bindService(context);
  }

  // Logs the call through SafeDK, then opens the URI in the custom tab; a null URI is ignored.
  public static void safedkLaunchUrl(CustomTabsIntent customTabsIntent, Context context, Uri uri) {
    Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/browser/customtabs/CustomTabsIntent;->launchUrl(Landroid/content/Context;Landroid/net/Uri;)V");
    if (uri == null) {
      return;
    }
    customTabsIntent.launchUrl(context, uri);
  }

  @Override public void onDisconnected() {
    customTabsClient = null;
  }

  public void launchUrl(Context context, String url) {
    try {
      CustomTabsSession session = getOrCreateSession();

      // CustomTabsIntent.Builder accepts a null session, so the page still opens when the service
      // never connected.
      CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(session).build();
      // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, or
      // Android throws.
      if (!(context instanceof Activity)) {
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }
      // A null url throws NullPointerException to the caller; only ActivityNotFoundException is
      // caught.
      safedkLaunchUrl(customTabsIntent, context, Uri.parse(url.trim()));

    } catch (ActivityNotFoundException exception) {
      Toast.makeText(context, "Sorry, we couldn't find any browser app", Toast.LENGTH_SHORT).show();
    }
  }

  @Override public void onConnected(CustomTabsClient customTabsClient) {
    this.customTabsClient = customTabsClient;
    if (customTabsClient != null) {
      // warmup's result gates prefetching, so a URL saved by an earlier prefetchUrl is hinted as
      // soon as the warm-up succeeds.
      warmedUp = customTabsClient.warmup(0);
      if (warmedUp && pendingUrl != null) {
        mayLaunchPendingUrl();
      }
    }
  }

  public void prefetchUrl(Context context, String url) {
    if (TextUtils.isEmpty(url)) {
      return;
    }

    // Only the latest URL is kept, and an earlier pending one is replaced.
    pendingUrl = Uri.parse(url.trim());
    if (customTabsClient != null && warmedUp) {
      mayLaunchPendingUrl();
    } else {
      // The package is resolved again each time, but bindService returns early while a connection
      // exists. The hint is then sent from onConnected.
      resolvePackageAndBind(context);
    }
  }

  private static class NavigationCallback extends CustomTabsCallback {

    @Override public void onNavigationEvent(int navigationEvent, Bundle extras) {
      Log.w(TAG, "onNavigationEvent: Code = " + navigationEvent);
    }
  }
}
