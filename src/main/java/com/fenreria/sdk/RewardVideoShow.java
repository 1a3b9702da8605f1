/*
 * Request payload reporting the result of showing a rewarded video for one widget, serialized by
 * Gson under the short field names, with fixed event and module names for BaseRequest.
 */
package com.fenreria.sdk;

import com.google.gson.annotations.SerializedName;

public class RewardVideoShow extends BaseRequest {
    @SerializedName("wid")
    private String widgetId;

    @SerializedName("result")
    private Result result;

    public RewardVideoShow(String widgetId, Result result) {
        this.widgetId = widgetId;
        this.result = result;
    }

    @Override
    public String getEventName() {
        return "rewardVideoShow";
    }

    @Override
    public String getModuleName() {
        return "adflysdk_rewarded_video";
    }

    /**
     * Outcome of one show: success flag, error code, message and duration in seconds.
     */
    public static class Result {
        @SerializedName("success")
        private boolean success;
        @SerializedName("error")
        private int error;
        @SerializedName("msg")
        private String message;

        @SerializedName("duration")
        private float duration;

        public Result() {
        }

        public Result(boolean success, int error, String message, long duration) {
            this.success = success;
            this.error = error;
            this.message = message;
            // Converts milliseconds to seconds in double before narrowing to float, so 2500 ms
            // becomes 2.5 rather than the 2 that integer division would give.
            this.duration = (float) (duration / 1000.0);
        }
    }
}
