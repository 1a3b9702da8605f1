/*
 * Builds the JSON answer a page receives for a bridge call, where code 0 means success.
 */
package com.fenreria.sdk.core.webview.jsbridge;

import com.google.gson.JsonObject;

/**
 * The answer to a page's call: {@code {"code":0,"message":"success","data":{...}}}, or an error
 * code and message.
 */
public class JsResult {

    private final int code;
    private final String message;
    private final JsonObject data;

    private JsResult(int code, String message, JsonObject data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static JsResult success(JsonObject data) {
        return new JsResult(0, "success", data);
    }

    public static JsResult error(int code, String message) {
        // Errors carry no data, which toString writes as null.
        return new JsResult(code, message, null);
    }

    @Override
    public String toString() {
        JsonObject json = new JsonObject();
        json.addProperty("code", code);
        json.addProperty("message", message);
        // Gson stores a null data as JSON null, so the key is always present, as in
        // {"code":-1,"message":"open error.","data":null}.
        json.add("data", data);
        return json.toString();
    }
}
