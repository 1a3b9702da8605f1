/*
 * Tracking event for one interstitial load: the widget id and a nested result, with success flag,
 * error code, message and duration in seconds, serialized alongside the BaseRequest device fields.
 * getEventName and getModuleName supply the fixed event and module names.
 */
package com.fenreria.sdk;

import com.google.gson.annotations.SerializedName;

public class InterstitialLoadRequest extends BaseRequest {
    @SerializedName("wid")
    private String widgetId;
    @SerializedName("result")
    private LoadResult result;

    public InterstitialLoadRequest(String widgetId, LoadResult result) {
        this.widgetId = widgetId;
        this.result = result;
    }

    @Override
    public String getEventName() {
        return "load";
    }

    @Override
    public String getModuleName() {
        return "adflysdk_interstitial";
    }

    public static class LoadResult {
        @SerializedName("success")
        private boolean success;
        @SerializedName("error")
        private int errorCode;
        @SerializedName("msg")
        private String message;
        @SerializedName("duration")
        private float duration;

        /**
         * Leaves success false, errorCode 0, message null and duration 0.
         */
        public LoadResult() {
        }

        /**
         * duration arrives in milliseconds and is divided by 1000.0 so fractions survive; for
         * example 1234 becomes 1.234f.
         */
        public LoadResult(boolean success, int errorCode, String message, long duration) {
            this.success = success;
            this.errorCode = errorCode;
            this.message = message;
            // milliseconds to seconds
            this.duration = (float) (duration / 1000.0);
        }
    }
}
