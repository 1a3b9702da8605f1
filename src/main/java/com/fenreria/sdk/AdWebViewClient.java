package com.fenreria.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.safedk.android.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.List;

class AdWebViewClient extends WebViewClient {

    private static final String TAG = AdWebViewClient.class.getSimpleName();

    /**
     * Weak so the client does not keep an Activity alive; every callback fetches it and checks for
     * null before use.
     */
    private final WeakReference<Context> contextRef;

    private String firstPageUrl;
    private String currentUrl;

    /**
     * Passed straight to WebResourceInterceptor; once enabled it is never switched back off.
     */
    private boolean forceIntercept = false;

    public AdWebViewClient(Context context, WebViewCallback callback) {
        this.contextRef = new WeakReference<>(context);
    }

    public void releaseContext() {
        contextRef.clear();
    }



    public void enableForceIntercept() {
        forceIntercept = true;
    }

    public void setPageUrl(String pageUrl) {
        if (firstPageUrl == null) {
            // The stored first page is query-stripped so later request URLs, stripped the same
            // way, can be compared with it.
            firstPageUrl = DomainUtil.stripQuery(pageUrl);
            UrlPermissionCache.getInstance().getLevel(firstPageUrl);
            this.currentUrl = pageUrl;
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        Log.i(TAG, "onPageStarted:" + url);
        // Kept current so interception is passed the page that issued each request, and so
        // shouldInterceptUrl can tell that a page has started.
        this.currentUrl = url;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        Context context = contextRef.get();
        if (context == null) {
            return super.shouldInterceptRequest(view, url);
        }
        if (shouldInterceptUrl(url)) {
            // A null response means the interceptor declined, and the request falls through to the
            // default network load.
            WebResourceResponse response = WebResourceInterceptor.shouldInterceptRequest(view, url, currentUrl, forceIntercept);
            if (response != null) {
                return response;
            }
        }
        return super.shouldInterceptRequest(view, url);
    }

    private boolean shouldInterceptUrl(String url) {
        // No page has started or been set yet, so no request is intercepted.
        if (currentUrl == null) {
            return false;
        }
        String strippedUrl = DomainUtil.stripQuery(url);
        if (DomainUtil.isSameUrl(firstPageUrl, strippedUrl)) {
            return true;
        }
        Context context = contextRef.get();
        if (context != null) {
            return UrlInterceptConfig.get(context).shouldIntercept(url);
        }
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Context context = contextRef.get();
        if (context == null) {
            return super.shouldOverrideUrlLoading(view, url);
        }
        String webUrl = view.getUrl();
        // The permission level comes from the page now shown in the WebView, and the target URL is
        // checked against it; returning true consumes the navigation so a refused URL never loads.
        long webLevel = UrlPermissionCache.getInstance().getLevel(webUrl);
        boolean permission = UrlPermissionCache.getInstance().isAllowedLocal(webLevel, url);

        if (!permission) {
            return true;
        }

        return dispatchUrl(context, view, url);
    }

    private boolean dispatchUrl(Context context, WebView view, String url) {
        if (tryHandleSpecialUrl(context, view, url)) {
            return true;
        }
        // Returning false lets the WebView load http and https URLs itself.
        if (URLUtil.isNetworkUrl(url)) {
            return false;
        }
        if (handleIntentUrl(context, view, url)) {
            return true;
        }
        // Any other scheme is offered to the system as a browsable ACTION_VIEW; if no app accepts
        // it the exception is logged and false returns, leaving the URL to the WebView.
        try {
            startActivityLogged(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
            return true;
        } catch (Exception e) {
            Log.e("AppWebViewClient", "aycisowxd", e);
        }
        return false;
    }

    private boolean tryHandleSpecialUrl(Context context, WebView view, String url) {
        return view instanceof BaseAdView && ((BaseAdView) view).dispatchJsCall(url);
    }

    private boolean handleIntentUrl(Context context, WebView view, String url) {
        if (!url.startsWith("intent://")) {
            return false;
        }
        try {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            String fallbackUrl = intent.getStringExtra("browser_fallback_url");
            // Adding BROWSABLE and clearing the component and selector limits the parsed intent to
            // activities that accept implicit browsable intents, so the page cannot name a
            // specific component.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                intent.setSelector(null);
            }
            List<ResolveInfo> resolves =
                    context.getPackageManager().queryIntentActivities(intent, 0);
            // When any activity resolves, it is launched (with request code -1 from an Activity,
            // so no result is delivered); otherwise a non-empty browser_fallback_url is used, and
            // with neither, false is returned.
            if (resolves.size() > 0) {
                if (context instanceof Activity) {
                    startActivityIfNeededLogged((Activity) context, intent, -1);
                } else {
                    startActivityLogged(context, intent);
                }
                return true;
            } else if (!TextUtils.isEmpty(fallbackUrl)) {
                // Take action specified by fallback URL
                if (URLUtil.isNetworkUrl(fallbackUrl)) {
                    // A network fallback stays inside the same WebView instead of leaving the app.
                    view.loadUrl(fallbackUrl);
                } else {
                    Intent fallback = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl))
                            .addCategory(Intent.CATEGORY_BROWSABLE);
                    if (context instanceof Activity) {
                        startActivityIfNeededLogged((Activity) context, fallback, -1);
                    } else {
                        startActivityLogged(context, fallback);
                    }
                }
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Can't resolve intent://", e);
        }
        return false;
    }

    /**
     * Logs the call through Logger before launching; a null intent returns false without
     * launching.
     */
    public static boolean startActivityIfNeededLogged(Activity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityIfNeeded(Landroid/content/Intent;I)Z");
        if (intent == null) {
            return false;
        }
        return activity.startActivityIfNeeded(intent, requestCode);
    }

    /**
     * Same logging wrapper for Context.startActivity; a null intent is silently ignored.
     */
    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    public interface WebViewCallback {
    }
}
