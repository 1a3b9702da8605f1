/*
 * A "play" event request under a fixed module name. It carries a cached flag, source, place and
 * session id, serialized under the keys cached, source, place and sid.
 */
package com.fenreria.sdk;

import com.google.gson.annotations.SerializedName;

public class PlayEvent extends BaseRequest {

    @Override
    public String getEventName() {
        return "play";
    }

    @Override
    public String getModuleName() {
        return "adflysdk_interstitial";
    }

    /**
     * The only way to set the four fields; none has a setter.
     */
    public PlayEvent(boolean cached, String source, String place, String sessionId) {
        this.cached = cached;
        this.source = source;
        this.place = place;
        this.sessionId = sessionId;
    }

    @SerializedName("cached")
    private boolean cached;

    @SerializedName("source")
    private String source;

    @SerializedName("place")
    private String place;

    @SerializedName("sid")
    private String sessionId;
}
