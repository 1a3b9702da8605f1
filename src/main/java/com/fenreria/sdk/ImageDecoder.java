/*
 * Wraps a NativeDecoder loaded from a file path and forwards frame metadata queries and frame
 * operations to it under the instance lock, so calls from several threads run one at a time.
 * release frees the native decoder once and nulls the field, after which only release and
 * isReleased can be called without a NullPointerException; finalize calls release as a fallback.
 */
package com.fenreria.sdk;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

final class ImageDecoder {

    private NativeDecoder decoder  = new NativeDecoder();

    ImageDecoder(String filename) throws DecodeException {
        File file = new File(filename);
        try {
            FileInputStream stream  = new FileInputStream(file);
            int len = (int)file.length();
            // A load result of 2 becomes DecodeException code 2 with the detail "open error",
            // while a missing file surfaces below as code 1 carrying the system message.
            int result = decoder.load(stream, len);
            if (result == 2) {
                throw new DecodeException(2, "open error");
            }
        } catch (FileNotFoundException e) {
            throw new DecodeException(1, e.getMessage());
        }
    }

    synchronized int getFrameCount() {
        return decoder.getFrameCount();
    }

    synchronized long addFrame(Bitmap bitmap) {
        decoder.appendBitmap(bitmap);
        decoder.finishFrame();
        // The timestamp is read at the index equal to the updated frame count, e.g. index 1 right
        // after the first frame is finished.
        return decoder.getFrameTimestamp(decoder.getFrameCount());
    }

    synchronized void setFrame(int index, Bitmap bitmap) {
        // Order matters here: the frame index is set first, then the bitmap is appended.
        decoder.setFrameIndex(index);
        decoder.appendBitmap(bitmap);
    }

    synchronized int getWidth() {
        return decoder.getWidth();
    }

    synchronized int getFrameIndex() {
        return decoder.getFrameIndex();
    }

    synchronized int getHeight() {
        return decoder.getHeight();
    }

    synchronized int getLoopCount() {
        return decoder.getLoopCount();
    }

    synchronized int getFrameDelay() {
        return decoder.getFrameDelay();
    }

    synchronized int getDuration() {
        return decoder.getDuration();
    }

    synchronized int getFrameLimit() {
        return decoder.getFrameLimit();
    }

    synchronized boolean isAnimated() {
        return decoder.isAnimated();
    }

    synchronized boolean isReleased() {
        return decoder == null;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
    }

    synchronized void clear() {

    }

    synchronized boolean advance() {
        // Always reports true; whatever the native advance does is not checked.
        decoder.advance();
        return true;
    }

    synchronized void release() {
        // The null check turns every release after the first, including the one from finalize,
        // into a no-op.
        if (decoder != null) {
            decoder.release();
            decoder = null;
        }
    }

    synchronized long getTimestamp() {
        return 0;
    }
}
