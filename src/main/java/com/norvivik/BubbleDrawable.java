/*
 * Draws a chat bubble as a rounded rectangle, optionally with a triangular tail, either in a flat
 * colour or as frosted glass over the wallpaper. draw() builds the body and tail paths from the
 * bounds, then asks drawGlassShape() to fill the body. When glass is off, unsupported or failing,
 * it falls back to the flat paint. Glass mode maps the bubble to its screen position, crops a
 * shared copy of the wallpaper into a cached RenderNode, and blurs and refracts it with render
 * effects. The setters mark that node dirty so the next draw rebuilds it.
 */
package com.norvivik;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RecordingCanvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RenderNode;
import android.graphics.RuntimeShader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import com.norvivik.liquid.LiquidPanelFactory;

final class BubbleDrawable extends Drawable {
    /**
     * Alpha for the glass tint; 102 of 255 is about 40% opacity.
     */
    private static final int TINT_ALPHA = 102;

    private final int color;
    private final float radius;
    private final float tailSize;
    private final boolean outgoing;
    private final boolean tailEnabled;
    private final float outsetX;
    private final float outsetY;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path body = new Path();
    private final Path tail = new Path();
    private final RectF rect = new RectF();
    /**
     * Corner radii in Path.addRoundRect order: x,y pairs for top-left, top-right, bottom-right,
     * bottom-left.
     */
    private final float[] radii = new float[8];
    /**
     * Set on the first draw so the bounds are logged once per instance.
     */
    private boolean drawLogged;


    /** True when glass bubbles are enabled; off keeps flat-colour drawing. */
    private boolean glass;
    /** True when the glass is additionally tinted with {@link #tintColor}. */
    private boolean glassTint;
    /** Anchor view used to map each bubble onto one gapless wallpaper layer. */
    private View anchor;
    /** GPU refraction pass applied to this exact bubble. */
    private RuntimeShader glassLens;
    /** Tint colour for translucent glass. */
    private int tintColor = HookConfig.DEFAULT_GLASS_TINT_COLOR;
    /** Cached GPU display-list for dynamic glass; rebuilt when dirty, moved or resized. */
    private RenderNode glassNode;
    /**
     * Size and screen position the cached glass node was built for; a change in any of them
     * triggers a rebuild.
     */
    private int glassW, glassH;
    private int glassX, glassY;
    private boolean glassDirty;
    /** One shared copy per wallpaper bitmap instead of a private copy per bubble. */
    private static Bitmap glassCopy;
    /**
     * The wallpaper bitmap glassCopy was made from, compared by identity to detect a new
     * wallpaper.
     */
    private static Bitmap glassCopySource;
    /**
     * Static, so the missing-wallpaper message is logged once per process rather than once per
     * bubble.
     */
    private static boolean glassFallbackLogged;

    /** Enables dynamic wallpaper glass; {@code translucent} also tints it. */
    void setGlass(boolean enabled, boolean translucent) {
        // Returns early when nothing changes, so a repeated call does not force a node rebuild.
        if (glass == enabled && glassTint == translucent) return;
        glass = enabled;
        glassTint = translucent;
        glassDirty = true;
    }

    void setAnchor(View v) {
        anchor = v;
        // The screen mapping depends on the anchor, so the cached node must be rebuilt.
        glassDirty = true;
    }

    void setGlassTintColor(int color) {
        if (tintColor != color) {
            tintColor = color;
            glassDirty = true;
            invalidateSelf();
        }
    }

    int glassTintColor() {
        return tintColor;
    }

    boolean glassMode() {
        return glass;
    }

    boolean tintMode() {
        return glassTint;
    }

    BubbleDrawable(int color, float radius, float tailSize, boolean outgoing, boolean tailEnabled) {
        this(color, radius, tailSize, outgoing, 0f, 0f, tailEnabled);
    }

    /**
     * outsetX and outsetY widen the drawn shape beyond the bounds on each side.
     */
    BubbleDrawable(int color, float radius, float tailSize, boolean outgoing,
                   float outsetX, float outsetY, boolean tailEnabled) {
        this.color = color;
        this.paint.setColor(color);
        this.radius = radius;
        this.tailSize = tailSize;
        this.outgoing = outgoing;
        this.tailEnabled = tailEnabled;
        this.outsetX = outsetX;
        this.outsetY = outsetY;
    }

    /**
     * Treats the requested outsets as zero.
     */
    boolean matches(int color, float radius, float tailSize, boolean outgoing,
                    boolean tailEnabled) {
        return matches(color, radius, tailSize, outgoing, 0f, 0f, tailEnabled);
    }

    /**
     * Compares every constructor argument, floats by exact equality, so a caller can tell whether
     * this drawable already has the requested shape and colour; glass settings are not part of the
     * comparison.
     */
    boolean matches(int color, float radius, float tailSize, boolean outgoing,
                    float outsetX, float outsetY, boolean tailEnabled) {
        return this.color == color
                && this.radius == radius
                && this.tailSize == tailSize
                && this.outgoing == outgoing
                && this.tailEnabled == tailEnabled
                && this.outsetX == outsetX
                && this.outsetY == outsetY;
    }

    int fillColor() {
        return color;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (b.isEmpty()) {
            logFirstDraw(b);
            return;
        }
        logFirstDraw(b);
        // Expands the bounds by the outsets on each side; e.g. bounds 0..200 with outsetX 4 draw
        // from -4 to 204.
        float left = b.left + 0f - this.outsetX;
        float top = b.top + 0f - this.outsetY;
        float right = b.right - 0f + this.outsetX;
        float bottom = b.bottom - 0f + this.outsetY;

        if (!tailEnabled) {
            // Without a tail, all corners share the same radius.
            rect.set(left, top, right, bottom);
            for (int i = 0; i < radii.length; i++) radii[i] = radius;

            body.reset();
            body.addRoundRect(rect, radii, Path.Direction.CW);
            if (drawGlassShape(canvas, body, rect)) return;
            canvas.drawPath(body, paint);
            return;
        }

        float y = top;
        // The tail takes tailSize off the side it sits on: the right when outgoing, the left
        // otherwise. E.g. bounds 0..200, tailSize 10, outgoing: the body spans 0..190 and the tail
        // fills 190..200.
        rect.set(left + (outgoing ? 0f : tailSize), top, right - (outgoing ? tailSize : 0f), bottom);

        // The corner beside the tail (top-right when outgoing, top-left otherwise) is square so
        // the tail joins the body flush.
        if (outgoing) {
            radii[0] = radius; radii[1] = radius;
            radii[2] = 0f; radii[3] = 0f;
            radii[4] = radius; radii[5] = radius;
            radii[6] = radius; radii[7] = radius;
        } else {
            radii[0] = 0f; radii[1] = 0f;
            radii[2] = radius; radii[3] = radius;
            radii[4] = radius; radii[5] = radius;
            radii[6] = radius; radii[7] = radius;
        }

        body.reset();
        body.addRoundRect(rect, radii, Path.Direction.CW);

        tail.reset();
        // Triangle from the body's top edge out to the outer bound and back down by tailSize; with
        // the numbers above: (190,top), (200,top), (190,top+10).
        if (outgoing) {
            tail.moveTo(rect.right, y);
            tail.lineTo(right, y);
            tail.lineTo(rect.right, y + tailSize);
        } else {
            tail.moveTo(rect.left, y);
            tail.lineTo(left, y);
            tail.lineTo(rect.left, y + tailSize);
        }
        tail.close();
        // The tail always uses the flat paint; only the body goes through the glass path.
        canvas.drawPath(tail, paint);
        if (drawGlassShape(canvas, body, rect)) return;
        canvas.drawPath(body, paint);
    }

    private boolean drawGlassShape(Canvas canvas, Path shape, RectF localRect) {
        // Returning false tells draw() to fill the shape with the flat paint instead.
        if (!glass || anchor == null || localRect.isEmpty()) {
            return false;
        }
        // RenderNode drawing on a Canvas and RenderEffect need API 31.
        if (Build.VERSION.SDK_INT < 31) {
            return false;
        }
        Bitmap wp = glassWallpaper();
        if (wp == null) {
            if (!glassFallbackLogged) {
                glassFallbackLogged = true;
                android.util.Log.i("NorviVik", "bubble glass: no wallpaper bitmap");
            }
            return false;
        }
        int saveCount = canvas.getSaveCount();
        try {
            int[] anchorScreen = new int[2];
            anchor.getLocationOnScreen(anchorScreen);
            // Screen position of the body: the anchor's on-screen origin plus the rect's offset,
            // which is what aligns the wallpaper crop under the bubble.
            int sx = anchorScreen[0] + Math.round(localRect.left);
            int sy = anchorScreen[1] + Math.round(localRect.top);
            int w = Math.round(localRect.width());
            int h = Math.round(localRect.height());
            if (w <= 0 || h <= 0) return false;
            float density = anchor.getResources().getDisplayMetrics().density;

            // Rebuilds only when settings changed or the bubble moved or resized. A scrolling
            // bubble therefore rebuilds on every frame its screen y changes, while a still one
            // reuses the node.
            if (glassNode == null || glassDirty || sx != glassX || sy != glassY
                    || w != glassW || h != glassH) {
                buildGlassNode(wp, sx, sy, w, h, density);
                glassX = sx;
                glassY = sy;
                glassW = w;
                glassH = h;
                glassDirty = false;
            }

            int save = canvas.save();
            // Clipping to the path rounds the rectangular node and keeps the tint and rim inside
            // the bubble.
            canvas.clipPath(shape);
            if (glassNode != null) {
                canvas.drawRenderNode(glassNode);
            }
            // Theme tint for translucent glass.
            if (glassTint) {
                Paint tint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // Replaces the tint colour's alpha with TINT_ALPHA (0x66), so 0xFF07C160 becomes
                // 0x6607C160.
                tint.setColor(TINT_ALPHA << 24 | (tintColor & 0x00FFFFFF));
                canvas.drawPath(shape, tint);
            }
            // Thin 1.2dp outline unless the rim is disabled.
            if (!ChatBubbleStyler.bubbleNoRim()) {
                Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
                stroke.setStyle(Paint.Style.STROKE);
                // Width is 1.2 dp in pixels; the stroke is centred on the path, so the half
                // outside the clip is cut off.
                stroke.setStrokeWidth(1.2f * density);
                stroke.setColor(0xFF9E9E9E);
                canvas.drawPath(shape, stroke);
            }
            canvas.restoreToCount(save);
            return true;
        } catch (Throwable t) {
            // The canvas goes back to its state before the save and clip; dropping the node forces
            // a rebuild attempt on the next draw.
            canvas.restoreToCount(saveCount);
            glassNode = null;
            android.util.Log.w("NorviVik", "bubble glass draw failed", t);
            return false;
        }
    }

    /**
     * Returns a shared immutable ARGB_8888 copy of the current wallpaper, made once per source
     * bitmap and reused by every bubble; null when there is no usable source or the copy fails.
     */
    private static Bitmap glassWallpaper() {
        Bitmap source = LiquidPanelFactory.wallpaperBitmap();
        if (source == null || source.isRecycled()) {
            return null;
        }
        // Recopies when the source is a different object or the cached copy was recycled.
        if (glassCopy == null || glassCopy.isRecycled() || glassCopySource != source) {
            try {
                glassCopy = source.copy(Bitmap.Config.ARGB_8888, false);
                glassCopySource = source;
            } catch (Throwable ignored) {
                glassCopy = null;
                return null;
            }
        }
        Bitmap copy = glassCopy;
        return copy != null && !copy.isRecycled() ? copy : null;
    }

    /** Records the wallpaper crop under the bubble and applies blur plus lens effects. */
    private void buildGlassNode(Bitmap wallpaper, int sx, int sy, int w, int h, float density) {
        // Wallpaper scaled to the full screen (centerCrop) so the bubble grabs
        // exactly the backdrop pixels under it.
        android.util.DisplayMetrics dm = anchor.getResources().getDisplayMetrics();
        int scrW = dm.widthPixels, scrH = dm.heightPixels;
        // Centre-crop: the larger ratio makes the wallpaper cover the screen, and bx, by are half
        // of the overflow that is cut off. E.g. screen 1080x2400 and wallpaper 1080x1920 give
        // scale 1.25, a scaled size of 1350x2400, bx 135 and by 0.
        float scale = Math.max((float) scrW / wallpaper.getWidth(),
                (float) scrH / wallpaper.getHeight());
        float bx = (wallpaper.getWidth() * scale - scrW) / 2f;
        float by = (wallpaper.getHeight() * scale - scrH) / 2f;

        RenderNode node = new RenderNode("wxBubbleGlass");
        glassNode = node;
        // Node coordinates start at 0,0; where it appears depends on the canvas it is drawn into.
        node.setPosition(0, 0, w, h);

        // Step 1: paint the matching wallpaper crop into the display-list.
        RecordingCanvas rc = node.beginRecording(w, h);
        // Translate first, in screen pixels, so the bubble's screen corner (sx, sy) lands at the
        // node origin; then scale maps bitmap coordinates to screen size.
        rc.translate(-bx - sx, -by - sy);
        rc.scale(scale, scale);
        rc.drawBitmap(wallpaper, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        node.endRecording();

        // Step 2: blur + rounded lens refraction.
        android.graphics.RenderEffect fx = android.graphics.RenderEffect.createBlurEffect(
                12f * density, 12f * density, android.graphics.Shader.TileMode.CLAMP);
        // The lens shader needs API 33 and is created once per drawable; if creation fails it
        // stays null and the glass is blur only.
        if (glassLens == null) glassLens = LiquidPanelFactory.createLens();
        if (glassLens != null) {
            // Refraction band is 24 dp, capped at 45% of the shorter side; e.g. density 3 and
            // 300x120 px give min(72, 54) = 54 and a refractionAmount of -64.8.
            float bezel = Math.min(24f * density, Math.min(w, h) * 0.45f);
            LiquidPanelFactory.shapeLens(glassLens, 0f, 0f, w, h, radius, radius, bezel, -bezel * 1.2f);
            android.graphics.RenderEffect shaderFx = android.graphics.RenderEffect
                    .createRuntimeShaderEffect(glassLens, "content");
            // createChainEffect(outer, inner) applies the inner effect first, so the crop is
            // blurred and then refracted.
            fx = android.graphics.RenderEffect.createChainEffect(shaderFx, fx);
        }
        node.setRenderEffect(fx);
    }

    private void logFirstDraw(Rect b) {
        if (drawLogged) return;
        drawLogged = true;
        android.util.Log.i("NorviVik", "CB drawable draw bounds=" + b.toShortString()
                + " color=#" + Integer.toHexString(color));
    }

    /**
     * Affects only the flat paint; the glass layers draw with their own Paint objects.
     */
    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    /**
     * Translucent because rounded corners and the glass leave transparent or partly transparent
     * pixels.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
