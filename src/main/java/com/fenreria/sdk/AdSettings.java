/*
 * Holds ad display settings, with the JSON key "wid" mapped to widgetId. Counts default to zero
 * and enabled to true. The three-argument constructor sets counts and delay but leaves widgetId
 * null and enabled true.
 */
package com.fenreria.sdk;

import com.google.gson.annotations.SerializedName;

public class AdSettings {

    @SerializedName("wid")
    private String widgetId;

    private int loadCount = 0;

    private int clickCount = 0;

    /**
     * No setter exists, so this stays true unless a deserializer writes the field.
     */
    private boolean enabled = true;

    private int delay;

    public AdSettings() {
    }

    public AdSettings(int loadCount, int clickCount, int delay) {
        this.loadCount = loadCount;
        this.clickCount = clickCount;
        this.delay = delay;
    }

    public int getDelay() {
        return delay;
    }

    public int getLoadCount() {
        return loadCount;
    }

    public int getClickCount() {
        return clickCount;
    }

    public String getWidgetId() {
        return widgetId;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
