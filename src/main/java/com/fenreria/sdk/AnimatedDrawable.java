package com.fenreria.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Drawable of an animated GIF. Frames are decoded by {@link ImageDecoder} into one Bitmap on
 * {@link ScheduledExecutor}, each after the delay of the one before, for the GIF's loop count
 * (0 is forever); the drawable is then invalidated on the main thread and the progress listeners
 * are told the frame index.
 */
public class AnimatedDrawable extends Drawable {

    final List<ProgressListener> progressListeners = new CopyOnWriteArrayList<>();

    private final ImageDecoder decoder;
    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final DrawableHandler handler = new DrawableHandler(this);
    private boolean running;
    private int frame;
    private int loop;

    public AnimatedDrawable(File file) throws IOException {
        decoder = new ImageDecoder(file.getPath());
        bitmap = Bitmap.createBitmap(decoder.getWidth(), decoder.getHeight(), Bitmap.Config.ARGB_8888);
        decoder.setFrame(0, bitmap);
    }

    public synchronized void start() {
        if (running || !decoder.isAnimated()) {
            return;
        }
        running = true;
        ScheduledExecutor.getInstance().schedule(this::nextFrame, decoder.getFrameDelay(), TimeUnit.MILLISECONDS);
    }

    private synchronized void nextFrame() {
        frame = (frame + 1) % decoder.getFrameCount();
        if (frame == 0 && ++loop == decoder.getLoopCount()) {
            running = false;
            return;
        }
        decoder.setFrame(frame, bitmap);
        handler.sendEmptyMessage(-1);
        handler.sendEmptyMessage(frame);
        ScheduledExecutor.getInstance().schedule(this::nextFrame, decoder.getFrameDelay(), TimeUnit.MILLISECONDS);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(bitmap, null, getBounds(), paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
