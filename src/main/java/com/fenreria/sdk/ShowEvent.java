/*
 * A "show" event request under a fixed module name. It carries the widget id as "wid" and a nested
 * result with success flag, error code, message and duration.
 */
package com.fenreria.sdk;

import com.google.gson.annotations.SerializedName;

public class ShowEvent extends BaseRequest {

    public ShowEvent(String widgetId, ShowResult result) {
        this.widgetId = widgetId;
        this.result = result;
    }

    @Override
    public String getEventName() {
        return "show";
    }

    @Override
    public String getModuleName() {
        return "adflysdk_interstitial";
    }

    @SerializedName("result")
    private ShowResult result;

    @SerializedName("wid")
    private String widgetId;

    public static class ShowResult {
        @SerializedName("success")
        private boolean success;

        @SerializedName("error")
        private int error;

        @SerializedName("msg")
        private String message;

        @SerializedName("duration")
        private float duration;

        /**
         * Leaves success false, error 0, message null and duration 0.
         */
        public ShowResult() {
        }

        public ShowResult(boolean success, int error, String message, long duration) {
            this.success = success;
            this.error = error;
            this.message = message;
            // Milliseconds become seconds as a float; 1500 gives 1.5 and 250 gives 0.25.
            this.duration = (float)(duration / 1000.0);
        }
    }
}
