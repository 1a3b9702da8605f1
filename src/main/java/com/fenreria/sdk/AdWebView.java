/*
 * Web-based ad view built on BaseAdView that gives the loaded page one JavaScript bridge method,
 * "close". init runs the base setup and then registers the bridge under the "xblocal" namespace,
 * so the page can only call close after init. A close call answers the page with a success result
 * holding an empty JSON object, then fires the listener's onClose. setSource forwards to the base
 * class and also stores the value in the inherited source field.
 */
package com.fenreria.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import com.fenreria.sdk.core.webview.jsbridge.JsHandler;
import com.fenreria.sdk.core.webview.jsbridge.JsInvocation;
import com.fenreria.sdk.core.webview.jsbridge.JsMethod;
import com.fenreria.sdk.core.webview.jsbridge.JsResult;
import com.google.gson.JsonObject;

public class AdWebView extends BaseAdView {

    public static abstract class AdWebViewListener implements AdViewListener {
    }

    // Answers the page's "close" call with an empty result and notifies the listener.
    private final JsHandler bridge = new WebJsHandler() {
        @JsMethod(name = "close", permission = 0L)
        public void handleClose(JsInvocation invocation) {
            // With no listener set, the page's close call gets no response at all.
            if (AdWebView.this.listener != null) {
                JsResult result = JsResult.success(new JsonObject());
                // The reply is sent before onClose, so the page gets its answer before the
                // listener reacts to the close.
                invocation.getResponder().send(result);
                AdWebView.this.listener.onClose();
            }
        }
    };

    public AdWebView(Context context) {
        super(context);
    }

    /**
     * Handle activity result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Initialize the view and register the JS handler.
     */
    @Override
    public void init(Activity activity, View rootView, ProgressBar progressBar) {
        super.init(activity, rootView, progressBar);
        addJsHandler("xblocal", bridge);
    }

    @Override
    public void setSource(String source) {
        super.setSource(source);
        this.source = source;
    }

    /**
     * Destroy the webview
     */
    @Override
    public void destroy() {
        super.destroy();
    }
}
