/*
 * Turns the outcome of an API call into ErrorCallback calls. onFailure maps transport failures and
 * HTTP status ranges to negative error codes. onResponse parses a JSON body, reads its result
 * code, and either hands data mapped by the JsonMapper to onSuccess when the code is 0 or reports
 * the server's message through onError. Both methods report nothing when the callback is null.
 */
package com.fenreria.sdk;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

class ApiResponseHandler<T> {
    private final JsonMapper<T> parser;
    private final ErrorCallback<T> callback;

    public ApiResponseHandler(JsonMapper<T> mapper, ErrorCallback<T> callback) {
        this.parser = mapper;
        this.callback = callback;
    }

    public void onFailure(HttpRequest.HttpResponse<String> response, Throwable e) {
        if (callback != null) {
            // A null response gives status -1, which falls through to the last branch.
            int statusCode = response != null ? response.statusCode : -1;
            String serverData = response != null ? response.body : null;
            int errorCode = -1001;
            String errorMessage = "";
            // Status 4xx maps to -1005 and 5xx to -1002, both with an empty message; for example,
            // status 404 gives onError(-1005, "", body).
            if (statusCode >= 400 && statusCode < 500) {
                errorCode = -1005;
            } else if (statusCode >= 500 && statusCode < 600) {
                errorCode = -1002;
            } else {
                // Any other status, including -1 and 2xx or 3xx, looks at the exception. A message
                // containing "timeout" in any letter case yields -1003 with an empty message.
                // Otherwise the code is -1001 with the exception's message, which is null when e
                // has no message.
                if (e != null && e.getMessage() != null && e.getMessage().toLowerCase().contains("timeout")) {
                    callback.onError(-1003, "", serverData);
                    return;
                }
                errorMessage = e != null ? e.getMessage() : "";
            }

            callback.onError(errorCode, errorMessage, serverData);
        }
    }

    public void onResponse(String response) {
        boolean delivered = false;
        try {
            JsonElement rootElement = new JsonParser().parse(response);
            JsonObject rootObject = rootElement.getAsJsonObject();

            int code;
            // "code" takes precedence over "ret", and with neither the code becomes -1000 and the
            // body is reported as an error. getAsInt throws on a non-numeric value, which reaches
            // the outer catch.
            if (rootObject.has("code")) {
                code = rootObject.get("code").getAsInt();
            } else if (rootObject.has("ret")) {
                code = rootObject.get("ret").getAsInt();
            } else {
                code = -1000;
            }

            if (code == 0) {
                if (callback != null) {
                    // A mapper exception goes to the outer catch and becomes error -1000.
                    // delivered is set only after parsing succeeds, so an exception thrown by
                    // onSuccess itself does not trigger a second, error callback.
                    T data = parser.parse(rootElement);
                    delivered = true;
                    callback.onSuccess(data);
                }
            } else {
                String errorMessage = null;
                try {
                    // Fields are tried in the order user_msg, message, msg, error, and the first
                    // non-empty primitive wins. A missing field is null and fails instanceof. An
                    // exception keeps whatever message was found so far, possibly null.
                    if (rootObject.get("user_msg") instanceof JsonPrimitive) {
                        errorMessage = rootObject.get("user_msg").getAsString();
                    }
                    if (TextUtils.isEmpty(errorMessage) && rootObject.get("message") instanceof JsonPrimitive) {
                        errorMessage = rootObject.get("message").getAsString();
                    }
                    if (TextUtils.isEmpty(errorMessage) && rootObject.get("msg") instanceof JsonPrimitive) {
                        errorMessage = rootObject.get("msg").getAsString();
                    }
                    if (TextUtils.isEmpty(errorMessage) && rootObject.get("error") instanceof JsonPrimitive) {
                        errorMessage = rootObject.get("error").getAsString();
                    }
                } catch (Exception e) {
                }
                if (callback != null) {
                    callback.onError(code, errorMessage, response);
                }
            }
        } catch (Exception e) {
            if (callback != null && !delivered) {
                // This is reached for a non-JSON body, a non-object root or a mapper failure. It
                // reports -1000 with a fixed message and the raw body.
                callback.onError(-1000, "Gửi yêu cầu thất bại", response);
            }
        }

    }
}
