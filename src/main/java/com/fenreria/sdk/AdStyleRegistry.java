package com.fenreria.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * The AdObject class of each ad style id.
 */
public class AdStyleRegistry {
    private static final Map<String, Class<? extends AdObject>> STYLES = new HashMap<>();

    static {
        STYLES.put("1", FlowImgSThreeAdObject.class);
        STYLES.put("2", FlowVideoAdObject.class);
        STYLES.put("3", RewardedVideoAdObject.class);
        STYLES.put("4", RewardedVideo2AdObject.class);
        STYLES.put("5", RewardedVideo3AdObject.class);
    }

    /**
     * @return the AdObject class of the style, or null for an unknown style
     */
    public static Class<? extends AdObject> getStructureClass(String styleId) {
        return styleId == null ? null : STYLES.get(styleId);
    }
}
