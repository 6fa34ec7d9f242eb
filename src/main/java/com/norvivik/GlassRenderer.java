package com.norvivik;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.RuntimeShader;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;

import com.norvivik.liquid.LiquidPanelFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Backdrop capture for the glass chrome. requestUpdate posts one capture on the decor: for each
 * client the part of the backdrop behind it is drawn (with the skip targets and hidden views
 * hidden meanwhile, and isCapturing true so clients draw nothing into it) into a quarter-size
 * bitmap, blurred with StackBlur and kept per client. drawGlass then paints a client's bitmap
 * into the rounded area it asks for, with saturation, a white wash, its tint and border; with
 * glass off or no capture yet only the tint and border are drawn. On API 33+ and a hardware
 * canvas the bitmap is painted through LiquidPanelFactory's lens shader (created once per
 * renderer), whose refraction height and amount come from the glass_refraction_dp and
 * glass_amount_pct settings; below API 33, on a software canvas or where the shader can't be
 * created the bitmap is drawn plain. In layer mode the chips get their glass from a
 * GlassLayerView, so only the other clients are captured.
 */
final class GlassRenderer {
    private static final int SCALE = 4;

    private final View decor;
    private final List<View> clients = new ArrayList<>();
    private final List<View> skipTargets = new ArrayList<>();
    private final Map<View, Bitmap> captures = new HashMap<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();
    private final Runnable capture = this::capture;
    private View[] hiddenViews = new View[0];
    private ViewGroup backdrop;
    private boolean glassEnabled = true;
    private boolean layerMode;
    private boolean capturing;
    private boolean pending;
    private boolean destroyed;
    private RuntimeShader lens;
    private boolean lensTried;

    GlassRenderer(View decor) {
        this.decor = decor;
    }

    void addClient(View client) {
        if (client != null && !clients.contains(client)) clients.add(client);
    }

    void addSkipTarget(View view) {
        if (view != null && !skipTargets.contains(view)) skipTargets.add(view);
    }

    void setHiddenViews(View... views) {
        hiddenViews = views == null ? new View[0] : views;
    }

    void setBackdrop(ViewGroup backdrop) {
        this.backdrop = backdrop;
    }

    void setGlassEnabled(boolean enabled) {
        glassEnabled = enabled;
        if (!enabled) captures.clear();
    }

    void setLayerMode(boolean layerMode) {
        this.layerMode = layerMode;
    }

    boolean isCapturing() {
        return capturing;
    }

    void requestUpdate() {
        if (destroyed || pending) return;
        pending = true;
        decor.post(capture);
    }

    void destroy() {
        destroyed = true;
        decor.removeCallbacks(capture);
        for (Bitmap b : captures.values()) b.recycle();
        captures.clear();
        clients.clear();
        skipTargets.clear();
    }

    private void capture() {
        pending = false;
        if (destroyed) return;
        if (!glassEnabled || backdrop == null) {
            captures.clear();
            invalidateClients();
            return;
        }
        Context context = decor.getContext();
        int blur = Math.max(1, Ui.dp(context, HookConfig.glassBlur(context)) / SCALE);
        List<View> hidden = new ArrayList<>();
        capturing = true;
        try {
            hide(skipTargets, hidden);
            for (View v : hiddenViews) hide(java.util.Collections.singletonList(v), hidden);
            int[] back = new int[2];
            int[] at = new int[2];
            backdrop.getLocationOnScreen(back);
            for (View client : clients) {
                if (client.getWidth() <= 0 || client.getHeight() <= 0
                        || (layerMode && client instanceof GlassChipView)) {
                    captures.remove(client);
                    continue;
                }
                client.getLocationOnScreen(at);
                Bitmap bmp = Bitmap.createBitmap(Math.max(1, client.getWidth() / SCALE),
                        Math.max(1, client.getHeight() / SCALE), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bmp);
                c.scale(1f / SCALE, 1f / SCALE);
                c.translate(back[0] - at[0], back[1] - at[1]);
                backdrop.draw(c);
                StackBlur.blur(bmp, blur);
                Bitmap old = captures.put(client, bmp);
                if (old != null) old.recycle();
            }
        } finally {
            for (View v : hidden) v.setVisibility(View.VISIBLE);
            capturing = false;
        }
        invalidateClients();
    }

    private static void hide(List<View> views, List<View> hidden) {
        for (View v : views) {
            if (v != null && v.getVisibility() == View.VISIBLE) {
                v.setVisibility(View.INVISIBLE);
                hidden.add(v);
            }
        }
    }

    private void invalidateClients() {
        for (View client : clients) client.invalidate();
    }

    /** Glass in one rounded rect of the client, in the client's coordinates. */
    void drawGlass(Canvas canvas, View client, float left, float top, float right, float bottom,
                   float radius, int tintColor, int borderColor) {
        drawGlass(canvas, client, left, top, right, bottom, radius, radius, tintColor, borderColor);
    }

    /** Glass with separate top and bottom corner radii. */
    void drawGlass(Canvas canvas, View client, float left, float top, float right, float bottom,
                   float topRadius, float bottomRadius, int tintColor, int borderColor) {
        if (capturing || right <= left || bottom <= top) return;
        rect.set(left, top, right, bottom);
        path.reset();
        path.addRoundRect(rect, new float[] {topRadius, topRadius, topRadius, topRadius,
                bottomRadius, bottomRadius, bottomRadius, bottomRadius}, Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(path);
        Bitmap bmp = glassEnabled && !destroyed ? captures.get(client) : null;
        if (bmp != null && !bmp.isRecycled()) {
            Context context = client.getContext();
            ColorMatrix saturation = new ColorMatrix();
            saturation.setSaturation(HookConfig.glassSaturation(context) / 100f);
            paint.setColorFilter(new ColorMatrixColorFilter(saturation));
            RectF dst = new RectF(0, 0, client.getWidth(), client.getHeight());
            RuntimeShader shader = canvas.isHardwareAccelerated() ? lens() : null;
            if (shader != null) {
                BitmapShader content = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                Matrix map = new Matrix();
                map.setRectToRect(new RectF(0, 0, bmp.getWidth(), bmp.getHeight()), dst,
                        Matrix.ScaleToFit.FILL);
                content.setLocalMatrix(map);
                content.setFilterMode(BitmapShader.FILTER_MODE_LINEAR);
                float height = Ui.dp(context, HookConfig.glassRefraction(context));
                shader.setInputShader("content", content);
                LiquidPanelFactory.shapeLens(shader, rect.left, rect.top, rect.width(), rect.height(),
                        topRadius, bottomRadius, height, -height * HookConfig.glassAmount(context) / 100f);
                paint.setShader(shader);
                canvas.drawRect(rect, paint);
                paint.setShader(null);
            } else {
                canvas.drawBitmap(bmp, null, dst, paint);
            }
            fill.setStyle(Paint.Style.FILL);
            fill.setColor(Math.max(0, Math.min(255, HookConfig.glassWash(context))) << 24 | 0xFFFFFF);
            canvas.drawRect(rect, fill);
        }
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(tintColor);
        canvas.drawRect(rect, fill);
        canvas.restoreToCount(save);
        if (borderColor != 0) {
            fill.setStyle(Paint.Style.STROKE);
            fill.setStrokeWidth(1f);
            fill.setColor(borderColor);
            canvas.drawPath(path, fill);
        }
    }

    private RuntimeShader lens() {
        if (!lensTried) {
            lensTried = true;
            lens = LiquidPanelFactory.createLens();
        }
        return lens;
    }
}
