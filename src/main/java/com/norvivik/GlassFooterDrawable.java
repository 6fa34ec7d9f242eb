/*
 * Paints a blurred copy of whatever lies behind a region of the screen onto a footer view. On each
 * draw it measures the anchor's size and screen position and records the backdrop for that region
 * into a reused RenderNode through Backdrop.draw. It then applies a blur whose strength comes from
 * HookConfig, clips to a rounded rectangle, shifts into the footer's frame, and draws the node
 * plus a translucent dye. setBackdrop and setRadii invalidate only when their value changes.
 * Nothing is drawn before API 31, without a backdrop, or when the anchor has no size.
 */
package com.norvivik;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RecordingCanvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

/**
 * Live-blur backdrop for a footer view.
 *
 * The drawable captures the backdrop region under the anchor into a
 * {@link RenderNode} with a configurable blur, clips it to a rounded shape,
 * translates it from the anchor's screen position into the footer's
 * coordinate frame, and draws it with a translucent day/night dye.
 */
final class GlassFooterDrawable extends Drawable {
    /**
     * Can be swapped through setBackdrop; a null backdrop makes draw return without painting
     * anything.
     */
    private ViewGroup backdrop;
    /** View whose size and screen position define the captured region. */
    private final View anchor;
    /** The view this drawable is painted on. */
    private final View footer;
    private RenderNode node;
    private RenderEffect effect;
    private int lastBlur = -1;
    private final Path shape = new Path();
    private final Paint tintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float[] radii = new float[8];
    /**
     * A negative value means unset, and draw then uses half the capture height for that pair of
     * corners.
     */
    private float radiusTop = -1f;
    private float radiusBottom = -1f;

    GlassFooterDrawable(View footer, View anchor, ViewGroup backdrop) {
        this.footer = footer;
        this.anchor = anchor;
        this.backdrop = backdrop;
    }
    void setBackdrop(ViewGroup v) {
        if (backdrop == v) return;
        backdrop = v;
        invalidateSelf();
    }
    void setRadii(float top, float bottom) {
        if (radiusTop == top && radiusBottom == bottom) return;
        radiusTop = top;
        radiusBottom = bottom;
        invalidateSelf();
    }

    @Override public void draw(Canvas canvas) {
        int[] footerAt = new int[2];
        footer.getLocationOnScreen(footerAt);
        Log.i("NorviVik", "GF draw anchor=" + anchor.getClass().getSimpleName()
                + " a=" + anchor.getWidth() + "x" + anchor.getHeight()
                + " footerAt=" + footerAt[0] + "," + footerAt[1]);
        int cw = anchor.getWidth();
        int screenH = footer.getResources().getDisplayMetrics().heightPixels;
        // Capture height is the anchor's height, cut off at the bottom of the screen.
        int[] tmp = new int[2];
        anchor.getLocationOnScreen(tmp);
        // Example: an anchor 200px tall whose top is 120px above the screen bottom gives ch = 120;
        // an anchor that starts at or below the bottom still gets at least 1.
        int ch = Math.min(anchor.getHeight(), Math.max(1, screenH - tmp[1]));
        // RenderEffect needs API 31, so older devices draw nothing here.
        if (Build.VERSION.SDK_INT < 31 || backdrop == null || cw <= 0 || ch <= 0) return;
        Log.i("NorviVik", "footer drawable called anchor=" + anchor.getClass().getSimpleName()
                + " w=" + cw + " h=" + ch);
        // Screen positions of footer and anchor: the backdrop is recorded at
        // the anchor's position and translated back into the footer's frame.
        int[] footerPos = new int[2];
        footer.getLocationOnScreen(footerPos);
        int[] arc = new int[2];
        anchor.getLocationOnScreen(arc);
        if (node == null) node = new RenderNode("wxGlassFooter");
        node.setPosition(0, 0, cw, ch);
        // The backdrop is re-recorded on every draw, so the blur follows whatever is currently
        // behind the anchor.
        RecordingCanvas cap = node.beginRecording(cw, ch);
        cap.drawColor(Color.TRANSPARENT);
        Backdrop.draw(cap, backdrop, arc[0], arc[1], cw, ch);
        node.endRecording();
        Log.i("NorviVik", "GF cap hasList=" + node.hasDisplayList() + " " + cw + "x" + ch);
        // The blur effect is rebuilt only when the configured blur value changes. The value is
        // scaled by screen density, so 20 at density 2.75 gives a 55px blur radius.
        if (effect == null || lastBlur != HookConfig.glassBlur(footer.getContext())) {
            lastBlur = HookConfig.glassBlur(footer.getContext());
            float blurPx = lastBlur * footer.getResources().getDisplayMetrics().density;
            effect = RenderEffect.createBlurEffect(blurPx, blurPx,
                    Shader.TileMode.CLAMP);
        }
        node.setRenderEffect(effect);
        // Rounded shape with separate top and bottom corner radii; unset
        // radii default to half the capture height.
        float rt = ch * 0.5f, rb = ch * 0.5f;
        if (radiusTop >= 0f) rt = radiusTop;
        if (radiusBottom >= 0f) rb = radiusBottom;
        // Path radii come in x,y pairs clockwise from top-left, so each corner gets equal x and y
        // radii and only the top and bottom pairs differ.
        radii[0] = radii[1] = rt;   // top-left
        radii[2] = radii[3] = rt;   // top-right
        radii[4] = radii[5] = rb;   // bottom-right
        radii[6] = radii[7] = rb;   // bottom-left
        shape.reset();
        rect.set(0f, 0f, cw, ch);
        shape.addRoundRect(rect, radii, Path.Direction.CW);

        // Diagnostic: where are we drawing relative to the recording rect?
        Rect clip = new Rect();
        canvas.getClipBounds(clip);
        Log.i("NorviVik", "draw diag anchor=" + anchor.getClass().getSimpleName()
                + " aLoc=" + arc[0] + "," + arc[1]
                + " hw=" + cw + "x" + ch
                + " clip=" + clip
                + " host=" + footer.getClass().getSimpleName());
        // Translate so the RenderNode (captured at the anchor's screen
        // position) lands at the anchor's position inside the footer's frame.
        int save = canvas.save();
        // Example: an anchor at screen (0, 1800) and a footer at (0, 1750) shift the drawing by
        // (0, 50) inside the footer.
        canvas.translate(arc[0] - footerPos[0], arc[1] - footerPos[1]);
        // Clipping before drawing the node keeps the blur inside the rounded shape, and the dye
        // below fills the same path.
        canvas.clipPath(shape);
        canvas.drawRenderNode(node);
        // Flat day/night dye over the blur.
        tintPaint.setStyle(Paint.Style.FILL);
        tintPaint.setColor(Ui.isNight(footer.getContext()) ? 0x33000000 : 0x33FFFFFF);
        canvas.drawPath(shape, tintPaint);
        tintPaint.setStyle(Paint.Style.FILL);
        canvas.restoreToCount(save);
    }
    /**
     * Alpha and colour filters are ignored. Opacity is always reported as translucent, since the
     * rounded clip and the dye leave parts see-through.
     */
    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter cf) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
