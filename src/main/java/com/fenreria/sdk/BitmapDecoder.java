package com.fenreria.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an image with BitmapFactory, sampled down towards the size asked for.
 */
final class BitmapDecoder {

    private BitmapDecoder() {
    }

    /**
     * @param width  wanted width, 0 for no limit
     * @param height wanted height, 0 for no limit
     * @return the bitmap, or null when the image can't be read or decoded
     */
    static Bitmap decode(Context context, Uri uri, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            if (width > 0 || height > 0) {
                options.inJustDecodeBounds = true;
                decodeStream(context, uri, options);
                int sampleSize = 1;
                while (options.outWidth / (sampleSize * 2) >= width
                        && options.outHeight / (sampleSize * 2) >= height) {
                    sampleSize *= 2;
                }
                options.inSampleSize = sampleSize;
                options.inJustDecodeBounds = false;
            }
            return decodeStream(context, uri, options);
        } catch (IOException e) {
            Log.w("FenreRia", "decode bitmap failed: " + uri, e);
            return null;
        }
    }

    private static Bitmap decodeStream(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(stream, null, options);
        }
    }
}
