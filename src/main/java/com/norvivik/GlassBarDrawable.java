/*
 * Draws a translucent glass bar by passing its size, corner radii and colors to a GlassRenderer,
 * and draws nothing while that renderer reports capturing. The setters store new radii or insets
 * and request a redraw only when a value changes.
 */
package com.norvivik;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

final class GlassBarDrawable extends Drawable {
    private final GlassRenderer renderer;
    private final View target;
    private int bottomInset;
    private final int tintColor, borderColor;
    private float topRadius, bottomRadius;

    GlassBarDrawable(GlassRenderer renderer, View target, float radius, int tintColor, int borderColor, int bottomInset) {
        this.renderer = renderer;
        this.target = target;
        this.topRadius = radius;
        this.bottomRadius = radius;
        this.tintColor = tintColor;
        this.borderColor = borderColor;
        this.bottomInset = bottomInset;
    }

    void setRadii(float top, float bottom) {
        // Unchanged values return early, so repeated calls cause no redraw.
        if (topRadius == top && bottomRadius == bottom) return;
        topRadius = top;
        bottomRadius = bottom;
        invalidateSelf();
    }

    int getBottomInset() { return bottomInset; }

    void setBottomInset(int inset) {
        if (bottomInset == inset) return;
        bottomInset = inset;
        invalidateSelf();
    }

    /**
     * Alpha and color filters are ignored.
     */
    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter colorFilter) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

    @Override public void draw(Canvas canvas) {
        if (renderer.isCapturing()) return;
        Rect b = getBounds();
        // The inset is removed from the bottom: bounds 120 tall with inset 40 give glass 80 tall,
        // drawn from 0,0 rather than from the bounds' left and top.
        int h = b.height() - bottomInset;
        // An inset at or above the full height leaves nothing to draw.
        if (h <= 0) return;
        renderer.drawGlass(canvas, target, 0, 0, b.width(), h, topRadius, bottomRadius, tintColor, borderColor);
    }
}
