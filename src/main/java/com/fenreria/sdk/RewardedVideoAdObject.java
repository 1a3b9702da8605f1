/*
 * Holds the assets of a rewarded video ad, each field tagged with an AdAssetId number, and exposes
 * them through getters. It does not override isValid, so unlike FlowVideoAdObject it adds no video
 * URL requirement to AdObject's checks.
 */
package com.fenreria.sdk;

import android.os.Parcelable;

import com.fenreria.sdk.AdAsset.Button;
import com.fenreria.sdk.AdAsset.Icon;
import com.fenreria.sdk.AdAsset.Text;
import com.fenreria.sdk.AdAsset.TimeCount;
import com.fenreria.sdk.AdAsset.Video;
import com.fenreria.sdk.core.annotation.AdAssetId;

/**
 * 其余字段含义参照{@link AdObject}
 */
public class RewardedVideoAdObject extends AdObject implements Parcelable {

    /**
     * Title, button, video and desc use the same ids as in FlowVideoAdObject (1, 3, 6, 8); ids 22
     * and 17 don't appear there.
     */
    @AdAssetId(id = 1)
    private Text title;

    /**
     * 按钮
     */
    @AdAssetId(id = 3)
    private Button button;

    /**
     * 描述
     */
    @AdAssetId(id = 8)
    private Text desc;

    /**
     * 视频
     */
    @AdAssetId(id = 6)
    private Video video;

    /**
     * 倒计时
     */
    @AdAssetId(id = 22)
    private TimeCount timeCount;

    @AdAssetId(id = 17)
    private Icon adAvatar;

    public Icon getAdAvatar() {
        return adAvatar;
    }

    public Button getButton() {
        return button;
    }

    public Text getDesc() {
        return desc;
    }

    public TimeCount getTimeCount() {
        return timeCount;
    }

    public Text getTitle() {
        return title;
    }

    public Video getVideo() {
        return video;
    }

    @Override
    public String toString() {
        // The label reads RewardedVideo1AdObject, not the class name, so search logs for that
        // string.
        return "RewardedVideo1AdObject(" +
                "title=" + getTitle() +
                ", button=" + getButton() +
                ", desc=" + getDesc() +
                ", video=" + getVideo() +
                ", timeCount=" + getTimeCount() +
                ", adAvatar=" + getAdAvatar() +
                ')';
    }
}
