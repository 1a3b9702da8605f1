/*
 * Gson-serialized report that rewarded video playback finished, with source, ids, place and played
 * seconds, under constant event and module names.
 */
package com.fenreria.sdk;

import com.google.gson.annotations.SerializedName;

public class RewardVideoFinishEvent extends BaseRequest {
    @SerializedName("source")
    private String source;
    @SerializedName("cri")
    private String cri;
    /**
     * Serialized under 'play_seconds', unlike the 'playtime' and 'seconds' keys of the click
     * events.
     */
    @SerializedName("play_seconds")
    private long playSeconds;

    @SerializedName("place")
    private String place;

    @SerializedName("sid")
    private String sid;



    public RewardVideoFinishEvent(String source, String cri, long playSeconds, String place, String sid) {
        this.source = source;
        this.cri = cri;
        this.playSeconds = playSeconds;
        this.place = place;
        this.sid = sid;
    }

    @Override
    public String getEventName() {
        return "rewardVideoFinish";
    }

    @Override
    public String getModuleName() {
        return "adflysdk_rewarded_video";
    }

}
