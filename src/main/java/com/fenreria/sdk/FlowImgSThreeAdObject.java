/*
 * Ad object for a flow layout with three images. Its assets are mapped by numeric AdAssetId ids,
 * and it counts as valid only when it has at least three images, each with a non-empty URL, after
 * which the parent's checks also apply.
 */
package com.fenreria.sdk;

import android.text.TextUtils;

import com.fenreria.sdk.core.annotation.AdAssetId;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class FlowImgSThreeAdObject extends AdObject {

    @AdAssetId(id = 1)
    private AdAsset.Text title;
    @AdAssetId(id = 2)
    private AdAsset.Tag tag;
    @AdAssetId(id = 3)
    private AdAsset.Button button;
    @AdAssetId(id = 4)
    private AdAsset.Images images;
    @AdAssetId(id = 8)
    private AdAsset.Text desc;
    @AdAssetId(id = 21)
    private AdAsset.AdChoices adchoices;
    @AdAssetId(id = 23)
    private AdAsset.Sponsor sponsor;

    @Override
    public boolean isValid() {
        // A missing images asset, a null array, or fewer than three entries fails at once. Extra
        // images beyond three are allowed, but each must have a URL.
        if (images != null && images.getImages() != null && images.getImages().length >= 3) {
            AdAsset.Image[] imageList = images.getImages();
            for (AdAsset.Image image : imageList) {
                if (TextUtils.isEmpty(image.getUrl())) {
                    return false;
                }
            }
            return super.isValid();
        }
        return false;
    }
}
