/*
 * Collects URL, size and callback through chained setters. Each load() or into() then builds a
 * fresh ImageRequest from the current values and starts it, returning that request's own
 * Cancelable. into() also attaches an ImageView, while load() only notifies the callback, so one
 * builder can start several independent requests.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.widget.ImageView;

public class ImageRequestBuilder<T> {

    private final Context context;
    private final Class<T> targetClass;

    private String url;
    private int width;
    private int height;
    /**
     * Held strongly here but only weakly by each ImageRequest.
     */
    private ResultCallback<T> callback;

    public ImageRequestBuilder(Context context, Class<T> targetClass) {
        this.context = context;
        this.targetClass = targetClass;
    }

    public Cancelable load() {
        ImageRequest<T> holder = new ImageRequest<>(context, url, width, height, targetClass);
        holder.setCallback(callback);
        return holder.start();
    }

    public Cancelable into(ImageView img) {
        ImageRequest<T> holder = new ImageRequest<>(context, url, width, height, targetClass);
        holder.setImageView(img);
        holder.setCallback(callback);
        return holder.start();
    }

    public ImageRequestBuilder<T> setHeight(int height) {
        this.height = height;
        return this;
    }

    public ImageRequestBuilder<T> setCallback(ResultCallback<T> callback) {
        this.callback = callback;
        return this;
    }

    public ImageRequestBuilder<T> setUrl(String url) {
        this.url = url;
        return this;
    }

    public ImageRequestBuilder<T> setWidth(int width) {
        this.width = width;
        return this;
    }
}
