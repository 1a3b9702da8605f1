/*
 * Static entry point that builds an ImageLoader bound to the given Context.
 */
package com.fenreria.sdk;

import android.content.Context;

public class AdManagerFactory {

    public static ImageLoader create(Context context) {
        return new ImageLoader(context);
    }
}
