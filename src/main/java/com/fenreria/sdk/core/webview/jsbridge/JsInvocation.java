package com.fenreria.sdk.core.webview.jsbridge;

import android.app.Activity;

import com.google.gson.JsonObject;

/**
 * One call of a page: the activity showing it, its parameters and the way to answer it.
 */
public class JsInvocation {

    public interface Responder {
        void send(JsResult result);
    }

    private final Activity activity;
    private final JsonObject params;
    private final Responder responder;

    public JsInvocation(Activity activity, JsonObject params, Responder responder) {
        this.activity = activity;
        this.params = params;
        this.responder = responder;
    }

    public Activity getActivity() {
        return activity;
    }

    public JsonObject getParams() {
        return params;
    }

    public Responder getResponder() {
        return responder;
    }
}
