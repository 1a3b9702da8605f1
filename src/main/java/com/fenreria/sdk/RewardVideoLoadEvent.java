/*
 * Request payload that reports how a rewarded video load went. It sends a widget id plus a
 * LoadResult, serialized under the keys "wid" and "result", with fixed event and module names.
 */
package com.fenreria.sdk;

import com.google.gson.annotations.SerializedName;

public class RewardVideoLoadEvent extends BaseRequest {
    @SerializedName("wid")
    private String widgetId;
    @SerializedName("result")
    private LoadResult loadResult;

    public RewardVideoLoadEvent(String wid, LoadResult r) {
        this.widgetId = wid;
        this.loadResult = r;
    }

    @Override
    public String getEventName() {
        return "rewardVideoLoad";
    }

    @Override
    public String getModuleName() {
        return "adflysdk_rewarded_video";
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

        public LoadResult() {
        }

        public LoadResult(boolean success, int errorCode, String message, long durationMs) {
            this.success = success;
            this.errorCode = errorCode;
            this.message = message;
            // Converts milliseconds to seconds as a float: 2500 ms gives 2.5. Dividing by 1000.0
            // keeps the fraction, where integer division would yield 2.
            this.duration = (float) (durationMs / 1000.0);
        }
    }
}
