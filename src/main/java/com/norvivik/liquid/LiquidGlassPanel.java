/*
 * Paints frosted glass over the view's own area. On each draw it reads its screen position, asks
 * Backdrop to capture and blur what lies behind it, and keeps that bitmap. It then hands the
 * bitmap, the corner radius and the theme to PanelGlassDrawable.paintGlass. setCornerRadius and
 * setTheme only repaint with the kept bitmap. The first draw also logs device and canvas state
 * once.
 */
package com.norvivik.liquid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.norvivik.Backdrop;

/**
 * 面板玻璃视图：采集 blurBase（及壁纸）在自身屏幕位置后的内容，模糊后按圆角与日/夜色调绘制。
 * A capture is redone after forceRecapture or when the view moves or changes size.
 */
final class LiquidGlassPanel extends View {
    private final ViewGroup blurBase;
    private final float blurRadiusPx;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF rect = new RectF();
    private final int[] at = new int[2];
    /**
     * Screen x, y, width and height of the kept capture; forceRecapture writes MIN_VALUE into x so
     * the next onDraw comparison fails.
     */
    private final int[] last = {Integer.MIN_VALUE, 0, 0, 0};
    private boolean dark;
    private float corner;
    private Bitmap capture;
    private boolean logged;

    LiquidGlassPanel(Context context, ViewGroup blurBase, float blurRadiusPx, boolean dark) {
        super(context);
        this.blurBase = blurBase;
        this.blurRadiusPx = blurRadiusPx;
        this.dark = dark;
        setWillNotDraw(false);
    }

    void setCornerRadius(float radius) {
        corner = radius;
        invalidate();
    }

    void forceRecapture() {
        last[0] = Integer.MIN_VALUE;
        invalidate();
    }

    void setTheme(boolean theme) {
        dark = theme;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing nothing while Backdrop is capturing keeps this glass out of the image it
        // captures.
        if (Backdrop.isCapturing()) return;
        int w = getWidth(), h = getHeight();
        getLocationOnScreen(at);
        if (!logged) {
            logged = true;
            LiquidGlassModule.logPanelDraw(true, Build.VERSION.SDK_INT >= 31, blurBase,
                    Build.VERSION.SDK_INT, canvas.isHardwareAccelerated(), w, h,
                    Backdrop.sWallpaper != null);
            float[] m = new float[9];
            Matrix matrix = canvas.getMatrix();
            matrix.getValues(m);
            LiquidGlassModule.logPanelCanvas(at[0], at[1], getLeft(), getTop(), getTranslationY(),
                    m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y]);
        }
        // Placed after the one-time log so that a zero-size first draw is still logged.
        if (w <= 0 || h <= 0) return;
        if (capture == null || last[0] != at[0] || last[1] != at[1] || last[2] != w
                || last[3] != h) {
            Bitmap next = Backdrop.capture(blurBase, null, at[0], at[1], w, h,
                    PanelGlassDrawable.SCALE,
                    Math.max(1, Math.round(blurRadiusPx / PanelGlassDrawable.SCALE)));
            // A failed capture leaves the old bitmap and the old last values, so the next draw
            // tries again.
            if (next != null) {
                if (capture != null) capture.recycle();
                capture = next;
                last[0] = at[0];
                last[1] = at[1];
                last[2] = w;
                last[3] = h;
                LiquidGlassModule.logPanelCapture(w, h, at[0], at[1]);
            }
        }
        rect.set(0, 0, w, h);
        // The capture may be null here; paintGlass then draws only the tint.
        PanelGlassDrawable.paintGlass(canvas, capture, rect, corner, corner, dark, paint);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Freed on detach; with capture null, a view that is attached again captures anew.
        if (capture != null) capture.recycle();
        capture = null;
    }
}
