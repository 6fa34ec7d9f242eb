/*
 * The red-packet card icon drawn in one colour: an envelope with its flap as a curve and a round
 * seal below the flap, scaled to the bounds. It has no intrinsic size, so it fills the icon view.
 */
package com.norvivik;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

final class ThemedIconDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path flap = new Path();
    private final RectF rect = new RectF();

    ThemedIconDrawable(int color) {
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float size = Math.min(b.width(), b.height());
        if (size <= 0) return;
        float cx = b.exactCenterX(), cy = b.exactCenterY();
        float w = size * 0.62f, h = size * 0.8f, stroke = size * 0.07f;
        rect.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        canvas.drawRoundRect(rect, size * 0.08f, size * 0.08f, paint);
        float flapY = rect.top + h * 0.3f;
        flap.reset();
        flap.moveTo(rect.left, flapY);
        flap.quadTo(cx, flapY + h * 0.22f, rect.right, flapY);
        canvas.drawPath(flap, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, flapY + h * 0.11f, size * 0.09f, paint);
    }

    @Override
    public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }

    @Override
    public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }

    @Override
    public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
