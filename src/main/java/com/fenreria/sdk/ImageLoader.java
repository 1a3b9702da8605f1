/*
 * Starts image loads. Each call returns a new ImageRequestBuilder for Bitmap or Drawable output,
 * seeded with this loader's context and size fields. load(url) is asDrawable with the URL already
 * set.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public class ImageLoader {

    private Context context;
    private int width;
    private int height;

    public ImageLoader(Context context) {
        this.context = context;
    }

    public ImageRequestBuilder<Bitmap> asBitmap() {
        return new ImageRequestBuilder<>(context, Bitmap.class)
                .setWidth(width)
                .setHeight(height);
    }

    public ImageRequestBuilder<Drawable> load(String url) {
        return asDrawable().setUrl(url);
    }

    public ImageRequestBuilder<Drawable> asDrawable() {
        return new ImageRequestBuilder<>(context, Drawable.class)
                .setWidth(width)
                .setHeight(height);
    }
}
