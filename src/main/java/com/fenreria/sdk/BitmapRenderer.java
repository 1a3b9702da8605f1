package com.fenreria.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Bitmap draw 处理类
 */
public interface BitmapRenderer {

    /**
     * Bitmap draw 处理
     * @param canvas 画布
     * @param paint Paint
     * @param bitmap 图片
     */
    void draw(Canvas canvas, Paint paint, Bitmap bitmap);

    /**
     * 边界更新
     * @param bounds 边界
     */
    void updateBounds(Rect bounds);
}
