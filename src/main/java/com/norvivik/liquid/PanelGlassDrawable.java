/*
 * A drawable that paints frosted glass in its bounds, minus top and bottom insets. draw captures
 * and blurs the backdrop behind that area through Backdrop.capture, keeps the bitmap until it is
 * marked stale, and paints it through paintGlass, which LiquidGlassPanel also uses. Changing the
 * rect, the content or the insets marks the capture stale, while radii and theme only repaint.
 * Alpha is kept in a field and put on the shared paint at each draw.
 */
package com.norvivik.liquid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.norvivik.Backdrop;

/**
 * 面板背景玻璃：采集 blurBase（及壁纸）在采集区域后的内容，模糊后按上下圆角与日/夜色调绘制。
 * The capture rect is in screen pixels; without one the host's own screen bounds below the top
 * inset are used. The capture is kept until invalidateCapture or a new rect.
 */
final class PanelGlassDrawable extends Drawable {
    /**
     * Downscale factor of captures, also used by LiquidGlassPanel.
     */
    static final int SCALE = 4;

    /**
     * Its window attachment decides whether a capture is kept, and its screen position places the
     * capture when no rect was set.
     */
    private final View lifecycleHost;
    private final ViewGroup blurBase;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF glassRect = new RectF();
    /**
     * Left, top, width and height, in screen pixels.
     */
    private final int[] captureRect = new int[4];
    private boolean hasCaptureRect;
    private boolean night;
    private float topCorner;
    private float bottomCorner;
    private float insetTop;
    private float insetBottom;
    private View content;
    private Bitmap capture;
    /**
     * Starts stale so the first draw captures.
     */
    private boolean stale = true;
    private int alpha = 255;

    PanelGlassDrawable(View lifecycleHost, ViewGroup blurBase, float density, boolean theme,
                       float topCorner, float bottomCorner) {
        this.lifecycleHost = lifecycleHost;
        this.blurBase = blurBase;
        this.density = density;
        this.night = theme;
        this.topCorner = topCorner;
        this.bottomCorner = bottomCorner;
    }

    void setRadii(float top, float bottom) {
        if (top == topCorner && bottom == bottomCorner) return;
        topCorner = top;
        bottomCorner = bottom;
        invalidateSelf();
    }

    void setTheme(boolean theme) {
        if (theme == night) return;
        night = theme;
        invalidateSelf();
    }

    void setCaptureRect(int left, int top, int width, int height) {
        int[] r = {left, top, width, height};
        // Setting the same rect again keeps the current capture; only a new rect forces a
        // recapture.
        if (hasCaptureRect && java.util.Arrays.equals(r, captureRect)) return;
        System.arraycopy(r, 0, captureRect, 0, 4);
        hasCaptureRect = true;
        invalidateCapture();
    }

    void setContent(View view) {
        if (content == view) return;
        content = view;
        invalidateCapture();
    }

    void setInsets(float top, float bottom) {
        if (top == insetTop && bottom == insetBottom) return;
        insetTop = top;
        insetBottom = bottom;
        invalidateCapture();
    }

    void invalidateCapture() {
        stale = true;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (Backdrop.isCapturing()) return;
        Rect b = getBounds();
        // E.g. bounds 0 to 200 high, insetTop 24 and insetBottom 10 give glass from 24 to 190.
        glassRect.set(b.left, b.top + insetTop, b.right, b.bottom - insetBottom);
        if (glassRect.width() <= 0 || glassRect.height() <= 0) return;
        // Off the window the bitmap is freed and nothing is drawn; the next attached draw captures
        // again because capture is then null.
        if (!lifecycleHost.isAttachedToWindow()) {
            drop();
            return;
        }
        if (stale || capture == null) {
            int[] r = captureRect;
            if (!hasCaptureRect) {
                int[] at = new int[2];
                lifecycleHost.getLocationOnScreen(at);
                // Host screen position plus the glass offset inside the bounds, e.g. host at (0,
                // 100), glass top 24: capture from (0, 124).
                r = new int[] {at[0] + b.left, at[1] + Math.round(glassRect.top),
                        Math.round(glassRect.width()), Math.round(glassRect.height())};
            }
            Bitmap next = Backdrop.capture(blurBase, content, r[0], r[1], r[2], r[3], SCALE,
                    Math.max(1, Math.round(3 * density)));
            // On failure the old capture stays and stale stays true, so the next draw retries.
            if (next != null) {
                drop();
                capture = next;
                stale = false;
                LiquidGlassModule.logPanelCapture(r[2], r[3], r[0], r[1]);
            }
        }
        // Applied here rather than in setAlpha because paintGlass changes the paint's alpha while
        // drawing the tint.
        paint.setAlpha(alpha);
        paintGlass(canvas, capture, glassRect, topCorner, bottomCorner, night, paint);
    }

    private void drop() {
        if (capture != null) capture.recycle();
        capture = null;
    }

    /** Blurred capture (if any) clipped to the rounded rect, then the light or dark tint. */
    static void paintGlass(Canvas canvas, Bitmap capture, RectF rect, float top, float bottom,
                           boolean dark, Paint paint) {
        Path path = new Path();
        // The radii array lists top-left and top-right pairs, then bottom-right and bottom-left.
        path.addRoundRect(rect, new float[] {top, top, top, top, bottom, bottom, bottom, bottom},
                Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(path);
        int a = paint.getAlpha();
        if (capture != null && !capture.isRecycled()) {
            canvas.drawBitmap(capture, null, rect, paint);
        }
        // setColor resets the alpha to the tint's own; the next line scales it by the caller's
        // alpha, e.g. 0x73 = 115 at alpha 128 becomes 115 * 128 / 255 = 57.
        paint.setColor(dark ? 0x8C1C1C1E : 0x73FFFFFF);
        paint.setAlpha(paint.getAlpha() * a / 255);
        canvas.drawRect(rect, paint);
        // Restores the caller's alpha so the paint is ready for the next bitmap draw.
        paint.setAlpha(a);
        canvas.restoreToCount(save);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // The filter is on the shared paint, so it affects both the captured bitmap and the tint.
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
