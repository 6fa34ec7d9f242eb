/*
 * Draws another drawable clipped to the oval of its bounds (round avatars). The DrawableWrapper
 * base hands bounds, intrinsic size, state and callbacks to the wrapped drawable.
 */
package com.norvivik;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

final class OvalClipDrawable extends DrawableWrapper {
    private final Path clip = new Path();
    private final RectF rect = new RectF();

    OvalClipDrawable(Drawable wrapped) { super(wrapped); }

    /** True when this wrapper clips the given drawable. */
    boolean wraps(Drawable drawable) { return getDrawable() == drawable; }

    @Override
    public void draw(Canvas canvas) {
        rect.set(getBounds());
        clip.reset();
        clip.addOval(rect, Path.Direction.CW);
        RoundedRectClipDrawable.drawClipped(canvas, clip, getDrawable());
    }

    @Override
    public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
