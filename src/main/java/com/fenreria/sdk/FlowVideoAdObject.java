/*
 * Holds the assets of a feed video ad, each field tagged with an AdAssetId number, and exposes
 * them through plain getters. Validity adds one rule on top of AdObject: the ad must carry a video
 * with a non-empty URL.
 */
package com.fenreria.sdk;

import android.text.TextUtils;

import com.fenreria.sdk.AdAsset.AdChoices;
import com.fenreria.sdk.AdAsset.Button;
import com.fenreria.sdk.AdAsset.Sponsor;
import com.fenreria.sdk.AdAsset.Tag;
import com.fenreria.sdk.AdAsset.Text;
import com.fenreria.sdk.AdAsset.Video;
import com.fenreria.sdk.core.annotation.AdAssetId;

/**
 * 视频广告
 */
public class FlowVideoAdObject extends AdObject {
    /**
     * Title uses asset id 1; desc (8) and social (20) share the same Text type and differ only by
     * their id.
     */
    @AdAssetId(id = 1)
    private Text title;

    @AdAssetId(id = 2)
    private Tag tag;

    /**
     * 按钮
     */
    @AdAssetId(id = 3)
    private Button button;

    /**
     * 视频
     */
    @AdAssetId(id = 6)
    private Video video;

    /**
     * 描述
     */
    @AdAssetId(id = 8)
    private Text desc;

    /**
     * 社交信息
     */
    @AdAssetId(id = 20)
    private Text social;

    /**
     * adchoices
     */
    @AdAssetId(id = 21)
    private AdChoices adChoices;

    /**
     * sponsor
     */
    @AdAssetId(id = 23)
    private Sponsor sponsor;

    @Override
    public boolean isValid() {
        // An ad with no video, or whose video URL is null or empty, is rejected here without
        // consulting the base class; otherwise AdObject's own rules decide.
        if (video == null || TextUtils.isEmpty(video.getUrl())) {
            return false;
        }
        return super.isValid();
    }

    public AdChoices getAdChoices() {
        return adChoices;
    }

    public Button getButton() {
        return button;
    }

    public Text getDesc() {
        return desc;
    }

    public Text getSocial() {
        return social;
    }

    public Sponsor getSponsor() {
        return sponsor;
    }

    public Tag getTag() {
        return tag;
    }

    public Text getTitle() {
        return title;
    }

    public Video getVideo() {
        return video;
    }

    @Override
    public String toString() {
        // Built through the getters, so any unset asset prints as null.
        return "FlowVideoAdObject(" +
                "title=" + getTitle() +
                ", tag=" + getTag() +
                ", button=" + getButton() +
                ", video=" + getVideo() +
                ", desc=" + getDesc() +
                ", social=" + getSocial() +
                ", adchoices=" + getAdChoices() +
                ", sponsor=" + getSponsor() +
                ')';
    }
}
