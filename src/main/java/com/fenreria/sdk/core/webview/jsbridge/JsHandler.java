package com.fenreria.sdk.core.webview.jsbridge;

import android.util.Log;

import com.fenreria.sdk.UrlPermissionCache;

import java.lang.reflect.Method;

/**
 * Base of the handlers a web view registers for a scheme: a page's call runs the
 * {@link JsMethod} of the same name.
 */
public abstract class JsHandler {

    private static final String TAG = "JsHandler";

    /**
     * Runs the method named {@code name} when the page at {@code pageUrl} has its permission.
     *
     * @return whether a method ran
     */
    public boolean invoke(String name, String pageUrl, JsInvocation invocation) {
        for (Method method : getClass().getMethods()) {
            JsMethod jsMethod = method.getAnnotation(JsMethod.class);
            if (jsMethod == null || !jsMethod.name().equals(name)) {
                continue;
            }
            if (!UrlPermissionCache.getInstance().hasVisitPermission(pageUrl, jsMethod.permission())) {
                return false;
            }
            try {
                method.setAccessible(true);
                method.invoke(this, invocation);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "invoke " + name, e);
                return false;
            }
        }
        return false;
    }
}
