/*
 * Gson-serialized report of a click in the rewarded video. It carries the clicked area, source,
 * playtime, place and ids, and supplies constant event and module names through the overridden
 * BaseRequest methods.
 */
package com.fenreria.sdk;

import com.google.gson.annotations.SerializedName;

public class RewardVideoClickEvent extends BaseRequest {
    @SerializedName("area")
    private String area;
    @SerializedName("source")
    private String source;
    @SerializedName("playtime")
    private long playtime;
    @SerializedName("cri")
    private String cri;

    @SerializedName("place")
    private String place;

    @SerializedName("sid")
    private String sid;



    public RewardVideoClickEvent(Area area, String source, long playtime, String cri, String place, String sid) {
        // Stores the enum's wire string, not its name, so FBBANNER is sent as 'fbBanner'.
        this.area = area.value;
        this.source = source;
        this.playtime = playtime;
        this.cri = cri;
        this.place = place;
        this.sid = sid;
    }

    @Override
    public String getEventName() {
        return "rewardVideoClick";
    }

    @Override
    public String getModuleName() {
        return "adflysdk_rewarded_video";
    }

    /**
     * Each constant maps to the exact string placed in the 'area' field, with the mixed
     * capitalisation shown.
     */
    public enum Area {
        ALL("all"),
        BBANNER("Bbanner"),
        BBANNERBUTTON("bBannerButton"),
        FBBANNER("fbBanner"),
        FBBANNERBUTTON("fbBannerButton"),
        FINISHBANNER("finishBanner"),
        FINISHBANNERBUTTON("finishBannerButton");

        private Area(String value) {
            this.value = value;
        }

        private String value;
    }

}
