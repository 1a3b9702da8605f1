/*
 * Tracking event recording the outcome of SDK initialization: success flag, status, message and
 * raw response text, serialized alongside the BaseRequest device fields under fixed event and
 * module names.
 */
package com.fenreria.sdk;

import com.google.gson.annotations.SerializedName;

public class SdkInitializationRequest extends BaseRequest {
    @SerializedName("success")
    private boolean success;
    @SerializedName("status")
    private int status;
    @SerializedName("msg")
    private String message;
    @SerializedName("response")
    private String response;

    public SdkInitializationRequest(boolean success, int status, String message, String response) {
        this.success = success;
        this.status = status;
        this.message = message;
        this.response = response;
    }

    @Override
    public String getEventName() {
        return "sdkInitialization";
    }

    @Override
    public String getModuleName() {
        return "adflysdk_rewarded_video";
    }
}
