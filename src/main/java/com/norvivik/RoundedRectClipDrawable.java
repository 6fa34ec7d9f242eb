/*
 * Draws another drawable clipped to a rounded rectangle of its bounds (round stickers). The
 * DrawableWrapper base hands bounds, intrinsic size, state, level and callbacks to the wrapped
 * drawable, so an animated one keeps invalidating the view that shows it.
 */
package com.norvivik;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

final class RoundedRectClipDrawable extends DrawableWrapper {
    private final float radius;
    private final Path clip = new Path();
    private final RectF rect = new RectF();

    RoundedRectClipDrawable(Drawable wrapped, float radius) {
        super(wrapped);
        this.radius = radius;
    }

    /** The drawable that is clipped. */
    Drawable getWrappedDrawable() { return getDrawable(); }

    /** True when this wrapper clips with the given corner radius. */
    boolean hasRadius(float value) { return radius == value; }

    @Override
    public void draw(Canvas canvas) {
        rect.set(getBounds());
        clip.reset();
        clip.addRoundRect(rect, radius, radius, Path.Direction.CW);
        drawClipped(canvas, clip, getDrawable());
    }

    /** Draws the drawable, when there is one, inside the clip path. */
    static void drawClipped(Canvas canvas, Path clip, Drawable drawable) {
        if (drawable == null) return;
        int save = canvas.save();
        canvas.clipPath(clip);
        drawable.draw(canvas);
        canvas.restoreToCount(save);
    }

    @Override
    public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
