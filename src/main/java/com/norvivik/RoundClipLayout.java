/*
 * Clips a FrameLayout's children to a rounded rectangle whose four corners each have their own
 * radius. setRadii stores the radii and asks for a redraw, and each dispatchDraw clamps them to
 * the current size before drawing the children inside that clip.
 */
package com.norvivik;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.widget.FrameLayout;

/** 局部圆角裁切：按四角独立半径裁剪子视图。 */
final class RoundClipLayout extends FrameLayout {
    private final Path path = new Path();
    /**
     * Holds an x and a y radius for each corner, in the order Path.addRoundRect reads them:
     * top-left, top-right, bottom-right, bottom-left. setRadii gives both values of a pair the
     * same radius.
     */
    private final float[] radii = new float[8];

    RoundClipLayout(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    void setRadii(float tl, float tr, float br, float bl) {
        radii[0] = tl; radii[1] = tl;
        radii[2] = tr; radii[3] = tr;
        radii[4] = br; radii[5] = br;
        radii[6] = bl; radii[7] = bl;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // No radius may exceed half the shorter side. At 200x80 the cap is 40, so a radius of 60
        // draws as 40.
        float max = Math.min(w, h) / 2f;
        float[] r = new float[8];
        for (int i = 0; i < 8; i++) {
            r[i] = Math.min(radii[i], max);
        }
        path.reset();
        path.addRoundRect(0, 0, w, h, r, Path.Direction.CW);
        // Saving and restoring around the children keeps the clip from applying to later drawing
        // on this canvas.
        int save = canvas.save();
        canvas.clipPath(path);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }
}
