/*
 * Gson-serialized report of a click test in the rewarded video. It records whether the outcome was
 * expected, together with source, seconds and ids, under constant event and module names.
 */
package com.fenreria.sdk;

import com.google.gson.annotations.SerializedName;

public class RewardVideoClickTestEvent extends BaseRequest {
    @SerializedName("area")
    private String area;
    @SerializedName("source")
    private String source;
    @SerializedName("seconds")
    private long seconds;
    @SerializedName("cri")
    private String cri;

    @SerializedName("place")
    private String place;

    @SerializedName("sid")
    private String sid;



    public RewardVideoClickTestEvent(ExpectedState area, String source, long seconds, String cri, String sid) {
        // Stores the enum's string, so NON_EXPECTED is sent as 'non-expected'.
        this.area = area.value;
        this.source = source;
        this.seconds = seconds;
        this.cri = cri;
        this.sid = sid;
    }

    @Override
    public String getEventName() {
        return "rewardVideoClickTest";
    }

    @Override
    public String getModuleName() {
        return "adflysdk_rewarded_video";
    }

    public enum ExpectedState {
        EXPECTED("expected"),
        NON_EXPECTED("non-expected");

        private ExpectedState(String value) {
            this.value = value;
        }

        private String value;
    }

}
