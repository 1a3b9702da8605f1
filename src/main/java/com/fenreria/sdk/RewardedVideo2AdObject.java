/*
 * Ad model for one rewarded video layout, holding a title, button, description, video, countdown
 * and avatar asset. Each field is tagged with an AdAssetId number. The class only exposes these
 * assets through getters and has no setters of its own.
 */
package com.fenreria.sdk;

import android.os.Parcelable;

import com.fenreria.sdk.core.annotation.AdAssetId;

public class RewardedVideo2AdObject extends AdObject implements Parcelable {

    @AdAssetId(id = 1)
    private AdAsset.Text title;
    @AdAssetId(id = 3)
    private AdAsset.Button button;
    @AdAssetId(id = 8)
    private AdAsset.Text desc;
    @AdAssetId(id = 6)
    private AdAsset.Video video;
    @AdAssetId(id = 22)
    private AdAsset.TimeCount timeCount;
    @AdAssetId(id = 17)
    private AdAsset.Icon adAvatar;

    public AdAsset.Icon getAdAvatar() {
        return this.adAvatar;
    }

    public AdAsset.Button getButton() {
        return this.button;
    }

    public AdAsset.Text getDesc() {
        return this.desc;
    }

    public AdAsset.TimeCount getTimeCount() {
        return this.timeCount;
    }

    public AdAsset.Text getTitle() {
        return this.title;
    }

    public AdAsset.Video getVideo() {
        return this.video;
    }

    @Override
    public String toString() {
        // Each asset is printed through its getter, so an asset that was never set appears as
        // "null".
        return "RewardedVideo2AdObject(title=" + getTitle() + ", button=" + getButton() + ", desc=" + getDesc() + ", video=" + getVideo() + ", timeCount=" + getTimeCount() + ", adAvatar=" + getAdAvatar() + ")";
    }
}
