package com.fenreria.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.fenreria.sdk.core.webview.jsbridge.JsHandler;
import com.fenreria.sdk.core.webview.jsbridge.JsInvocation;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

/**
 * The web view that shows an ad page; the page and its resources go through the offline cache.
 *
 * <p>A page calls a handler added with {@link #addJsHandler} by loading
 * {@code SCHEME://METHOD?params=JSON&callback=FUNCTION} (for example
 * {@code xblocal://openMarket?params=%7B%22url%22%3A%22market%3A%2F%2Fdetails%3Fid%3Dx%22%7D&callback=onJsb}),
 * the JSON URL-encoded, both parameters optional. The answer runs in the page as
 * {@code FUNCTION({"code":0,"message":"success","data":{...}})}.
 */
public class BaseAdView extends WebView {

    protected AdViewListener listener;
    protected String source;

    private Activity activity;
    private AdWebViewClient client;
    private final Map<String, JsHandler> jsHandlers = new HashMap<>();

    public BaseAdView(Context context) {
        super(context);
    }

    /**
     * Turns JavaScript on, sets the client that caches the pages and lets the progress bar follow
     * the page's progress.
     */
    public void init(Activity activity, View rootView, final ProgressBar progressBar) {
        this.activity = activity;
        getSettings().setJavaScriptEnabled(true);
        client = new AdWebViewClient(activity, null);
        client.enableForceIntercept();
        setWebViewClient(client);
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (progressBar != null) {
                    progressBar.setProgress(newProgress);
                    progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    @Override
    public void loadUrl(String url) {
        if (client != null) {
            client.setPageUrl(url);
        }
        super.loadUrl(url);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setListener(AdViewListener listener) {
        this.listener = listener;
    }

    public void addJsHandler(String name, JsHandler handler) {
        jsHandlers.put(name, handler);
    }

    /**
     * Runs a page's call on the handler added for its scheme.
     *
     * @return whether the URL is such a call
     */
    boolean dispatchJsCall(String url) {
        Uri uri = Uri.parse(url);
        JsHandler handler = jsHandlers.get(uri.getScheme());
        if (handler == null) {
            return false;
        }
        String params = uri.getQueryParameter("params");
        final String callback = uri.getQueryParameter("callback");
        JsInvocation invocation = new JsInvocation(activity,
                params == null ? new JsonObject() : JsonParser.parseString(params).getAsJsonObject(),
                result -> {
                    if (callback != null) {
                        evaluateJavascript(callback + "(" + result + ")", null);
                    }
                });
        handler.invoke(uri.getHost(), getUrl(), invocation);
        return true;
    }

    @Override
    public void destroy() {
        if (client != null) {
            client.releaseContext();
        }
        super.destroy();
    }
}
