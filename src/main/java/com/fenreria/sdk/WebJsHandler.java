/*
 * Handles calls from web pages through the JS bridge. Each public method marked @JsMethod is
 * exposed under its annotation name, receives a JsInvocation and answers through its responder.
 * One method lists the exposed names; the others read a 'url' parameter and open it in a custom
 * tab, as a deep link, in the app market, or through AppLauncher.openUrl. An empty URL gets error
 * -1, and an invocation without an Activity returns with no reply at all.
 */
package com.fenreria.sdk;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.fenreria.sdk.core.AppLauncher;
import com.fenreria.sdk.core.webview.jsbridge.JsHandler;
import com.fenreria.sdk.core.webview.jsbridge.JsInvocation;
import com.fenreria.sdk.core.webview.jsbridge.JsMethod;
import com.fenreria.sdk.core.webview.jsbridge.JsResult;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;

/**
 * Js bridge处理器，web中调用的方法将到达此类
 */
class WebJsHandler extends JsHandler {

    @JsMethod(name = "getSupportJsb", permission = 0L)
    public void reportSupportedJsb(JsInvocation invocation) {
        // getClass().getMethods() covers public methods of the runtime class, including subclass
        // and inherited ones, in no fixed order. The reply is their annotation names joined by
        // commas, such as 'openMarket,getSupportJsb,...'.
        JsonObject result = new JsonObject();

        StringBuilder jsbList = new StringBuilder();
        Method[] methods = getClass().getMethods();
        for (Method method : methods) {
            JsMethod annotation = method.getAnnotation(JsMethod.class);
            if (annotation != null) {
                String name = annotation.name();
                if (jsbList.length() > 0) {
                    jsbList.append(",");
                }
                jsbList.append(name);
            }
        }
        result.addProperty("jsbList", jsbList.toString());

        invocation.getResponder().send(JsResult.success(result));
    }

    @JsMethod(name = "openChromeTab", permission = 0L)
    public void handleOpenChromeTab(JsInvocation invocation) {
        Activity activity = invocation.getActivity();
        // Nothing can be launched without an Activity, and the page receives no reply in this
        // case.
        if (activity == null) {
            return;
        }

        // A missing 'url' key yields null through the default, which TextUtils.isEmpty treats like
        // an empty string.
        String url = JsonStringUtils.getStringOrDefault(invocation.getParams(), "url", null);
        if (TextUtils.isEmpty(url)) {
            invocation.getResponder().send(JsResult.error(-1, "url is empty."));
            return;
        }

        // Only http and https URLs open in a custom tab. Other schemes get error -1 'open error.'
        // and nothing is launched.
        if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
            CustomTabsHelper.getInstance(activity).launchUrl(activity, url);
            invocation.getResponder().send(JsResult.success(null));
        } else {
            invocation.getResponder().send(JsResult.error(-1, "open error."));
        }
    }

    @JsMethod(name = "openDeeplink", permission = 0L)
    public void handleOpenDeeplink(JsInvocation invocation) {
        Activity activity = invocation.getActivity();
        if (activity == null) {
            return;
        }

        String url = JsonStringUtils.getStringOrDefault(invocation.getParams(), "url", null);
        if (TextUtils.isEmpty(url)) {
            invocation.getResponder().send(JsResult.error(-1, "url is empty."));
            return;
        }

        // The URL is passed as both string arguments, and the reply reflects only the returned
        // boolean.
        boolean success = AppLauncher.openDeeplink(activity, url, url, -1);
        invocation.getResponder().send(success
                ? JsResult.success(null)
                : JsResult.error(-1, "open error."));
    }

    @JsMethod(name = "openMarket", permission = 0L)
    public void handleOpenMarket(JsInvocation invocation) {
        Activity activity = invocation.getActivity();
        if (activity == null) {
            return;
        }

        String url = JsonStringUtils.getStringOrDefault(invocation.getParams(), "url", null);
        if (TextUtils.isEmpty(url)) {
            invocation.getResponder().send(JsResult.error(-1, "url is empty."));
            return;
        }

        // No scheme check is made here, unlike openChromeTab and openUrlOutSide. The reply mirrors
        // the boolean returned by openMarket.
        boolean success = AppLauncher.openMarket(activity, url, url);
        invocation.getResponder().send(success
                ? JsResult.success(null)
                : JsResult.error(-1, "open error."));
    }

    @JsMethod(name = "openUrlOutSide", permission = 0L)
    public void handleOpenUrlOutside(JsInvocation invocation) {
        Activity activity = invocation.getActivity();
        if (activity == null) {
            return;
        }

        String url = JsonStringUtils.getStringOrDefault(invocation.getParams(), "url", null);
        if (TextUtils.isEmpty(url)) {
            invocation.getResponder().send(JsResult.error(-1, "url is empty."));
            return;
        }

        // The scheme check short-circuits, so a non-http(s) URL never reaches AppLauncher and is
        // reported as 'open error.'.
        boolean success = (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url))
                && AppLauncher.openUrl(activity, url, false);
        invocation.getResponder().send(success
                ? JsResult.success(null)
                : JsResult.error(-1, "open error."));
    }
}
