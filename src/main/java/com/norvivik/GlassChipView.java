/*
 * Draws a small, non-interactive round chip. Its background comes either from the shared
 * GlassRenderer's glass drawing or from a flat tint and border, followed by a day/night dye, a
 * centred icon and a centred label. Setters store state and invalidate, and onDraw reads all of it
 * on the next frame. While the renderer reports it is capturing, the background and dye are
 * skipped and only the icon and label are painted.
 */
package com.norvivik;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Round glass chip. Renders its own region via GlassRenderer (blur + tint +
 * border), with an optional centred icon and label drawn on top.
 */
final class GlassChipView extends View {
    private final GlassRenderer renderer;
    /**
     * When false the chip skips the live {@link GlassRenderer#drawGlass} blur
     * and paints just a solid tint plus border — a flat stand-in.
     */
    private boolean useBlur = true;
    private float radius;
    private int tintColor;
    private int borderColor;
    private Drawable icon;
    private String label;
    private int labelColor;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Solid fill reused for the non-blur fallback fill. */
    private final Paint flatPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Solid border reused for the non-blur fallback stroke. */
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Translucent day/night dye drawn over the chip background. */
    private final Paint dyePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    GlassChipView(Context ctx, GlassRenderer renderer, float radius, int tintColor, int borderColor) {
        super(ctx);
        this.renderer = renderer;
        this.radius = radius;
        this.tintColor = tintColor;
        this.borderColor = borderColor;
        setWillNotDraw(false);
        // The chip is decoration only: it takes no clicks or focus and is hidden from
        // accessibility services.
        setClickable(false);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /** Re-skin the chip when the active glass preset changes. */
    void setGlass(float radius, int tintColor, int borderColor) {
        this.radius = radius;
        this.tintColor = tintColor;
        this.borderColor = borderColor;
        invalidate();
    }

    /**
     * Toggle the live GPU blur for this chip. On (default) the chip draws via
     * {@link GlassRenderer#drawGlass}; off it paints a flat tint + border.
     */
    void setBlurBackground(boolean blur) {
        useBlur = blur;
        invalidate();
    }

    void setIcon(Drawable icon, int sizePx) {
        this.icon = icon;
        // Bounds are centred on the origin so onDraw can place the icon by translating to the view
        // centre; for example, sizePx 24 gives bounds from -12,-12 to 12,12. Bounds are set only
        // when the icon is non-null.
        if (icon != null) icon.setBounds(-sizePx / 2, -sizePx / 2, sizePx / 2, sizePx / 2);
        invalidate();
    }

    /** Single small text label. */
    void setLabel(String label, int color, float textSizePx) {
        this.label = label;
        this.labelColor = color;
        textPaint.setTextSize(textSizePx);
        textPaint.setFakeBoldText(false);
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The glass path needs blur enabled, a renderer, and no capture in progress. With blur off
        // or no renderer, the flat fallback below runs instead, unless a renderer is capturing.
        if (useBlur && renderer != null && !renderer.isCapturing()) {
            renderer.drawGlass(canvas, this, 0f, 0f, getWidth(), getHeight(),
                    radius, tintColor, borderColor);
        } else if (renderer == null || !renderer.isCapturing()) {
            // Non-blur fallback: a flat tinted rounded rect with a thin border,
            // skipped while the renderer is capturing.
            flatPaint.setColor(tintColor);
            canvas.drawRoundRect(0f, 0f, getWidth(), getHeight(), radius, radius, flatPaint);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(1.2f);
            strokePaint.setColor(borderColor);
            // The rectangle is inset by half of the 1.2px stroke width, so the stroke sits fully
            // inside the view and is not clipped at the edges.
            canvas.drawRoundRect(0.6f, 0.6f, getWidth() - 0.6f, getHeight() - 0.6f,
                    radius, radius, strokePaint);
        }
        // Day/night dye mask, translucent black at night and white by day,
        // skipped while the renderer is capturing.
        if (renderer == null || !renderer.isCapturing()) {
            dyePaint.setColor(Ui.isNight(getContext()) ? 0x33000000 : 0x33FFFFFF);
            canvas.drawRoundRect(0f, 0f, getWidth(), getHeight(), radius, radius, dyePaint);
        }
        if (icon != null) {
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            // Save and restore keep the translation from affecting the label drawing that follows.
            int save = canvas.save();
            canvas.translate(cx, cy);
            icon.draw(canvas);
            canvas.restoreToCount(save);
        }
        if (label != null && label.length() > 0) {
            textPaint.setColor(labelColor);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // Centres the text's ascent-to-descent box vertically. With height 100, ascent -30 and
            // descent 8, baseline = 50 - (-22 / 2) = 61.
            float baseline = getHeight() / 2f - (fm.ascent + fm.descent) / 2f;
            // Horizontal centring uses the measured width of the label at the current text size.
            float w = textPaint.measureText(label);
            canvas.drawText(label, (getWidth() - w) / 2f, baseline, textPaint);
        }
    }

}
