package com.norvivik.liquid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RuntimeShader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.norvivik.Backdrop;

/**
 * 统一入口：对外暴露面板玻璃的创建与设置接口。
 */
public final class LiquidPanelFactory {
    private LiquidPanelFactory() {}

    /**
     * 创建面板模糊玻璃视图，失败时返回 null。
     */
    public static View create(Context ctx, ViewGroup blurBase, float blurRadiusPx, boolean dark) {
        // Any Throwable from construction, Errors included, is logged and turned into null.
        try {
            return new LiquidGlassPanel(ctx, blurBase, blurRadiusPx, dark);
        } catch (Throwable t) {
            LiquidGlassModule.logErr("panel create failed", t);
            return null;
        }
    }

    /** 同 create，并设置圆角半径 */
    public static View createRounded(Context ctx, ViewGroup blurBase, float blurRadiusPx, boolean dark,
                                     float corner) {
        // The corner is applied only when construction succeeded; a null result passes straight
        // through.
        View v = create(ctx, blurBase, blurRadiusPx, dark);
        if (v instanceof LiquidGlassPanel) {
            ((LiquidGlassPanel) v).setCornerRadius(corner);
        }
        return v;
    }

    /**
     * 创建可作为面板背景的玻璃 Drawable；宿主视图为空或创建失败时返回 null。
     */
    public static Drawable createPanelGlass(
            View lifecycleHost, ViewGroup blurBase, boolean theme, float topCorner, float bottomCorner) {
        // Checked before the try because density is read from the host's resources.
        if (lifecycleHost == null) {
            return null;
        }
        try {
            float density = lifecycleHost.getResources().getDisplayMetrics().density;
            return new PanelGlassDrawable(lifecycleHost, blurBase, density,
                    theme, topCorner, bottomCorner);
        } catch (Throwable t) {
            LiquidGlassModule.logErr("panel glass create failed", t);
            return null;
        }
    }

    /**
     * Returns false for null as well.
     */
    public static boolean isPanelGlass(Drawable d) {
        return d instanceof PanelGlassDrawable;
    }

    public static void setPanelRadii(Drawable d, float top, float bottom) {
        // Null and other Drawable types are ignored silently; setPanelTheme, forceRecapture and
        // setTheme behave the same for non-matching input.
        if (d instanceof PanelGlassDrawable) {
            ((PanelGlassDrawable) d).setRadii(top, bottom);
        }
    }

    /** 更新面板玻璃 Drawable 的主题 */
    public static void setPanelTheme(Drawable d, boolean theme) {
        if (d instanceof PanelGlassDrawable) {
            ((PanelGlassDrawable) d).setTheme(theme);
        }
    }

    /** 设置壁纸位图 */
    public static void setWallpaper(Bitmap bmp) {
        // Stored in a static field, not per panel; null is stored without a check.
        Backdrop.sWallpaper = bmp;
    }

    /** 启用/禁用壁纸 */
    public static void setWallpaperEnabled(ViewGroup blurBase, boolean wallpaper) {
        Backdrop.setWallpaperEnabled(blurBase, wallpaper);
    }

    /** 开启/关闭壁纸采集 */
    public static void enableCaptureWallpaper(boolean on) {
        // Also a process-wide static flag rather than per-panel state.
        Backdrop.captureWallpaper = on;
    }

    /** 重新采集当前界面内容作为模糊底 */
    public static void forceRecapture(View panel) {
        if (panel instanceof LiquidGlassPanel) {
            ((LiquidGlassPanel) panel).forceRecapture();
        }
    }

    /** 切换面板主题 */
    public static void setTheme(View panel, boolean theme) {
        if (panel instanceof LiquidGlassPanel) {
            ((LiquidGlassPanel) panel).setTheme(theme);
        }
    }

    /** The wallpaper set through setWallpaper, or null. */
    public static Bitmap wallpaperBitmap() {
        return Backdrop.sWallpaper;
    }

    /** Marks the panel glass capture stale so its next draw captures again. */
    public static void invalidatePanelCapture(Drawable d) {
        if (d instanceof PanelGlassDrawable) {
            ((PanelGlassDrawable) d).invalidateCapture();
        }
    }

    /** Screen rect that the panel glass captures behind. */
    public static void setPanelCaptureRect(Drawable d, int left, int top, int width, int height) {
        if (d instanceof PanelGlassDrawable) {
            ((PanelGlassDrawable) d).setCaptureRect(left, top, width, height);
        }
    }

    /** View drawn into the capture as well, when it is not inside the blur base. */
    public static void setPanelContent(Drawable d, View content) {
        if (d instanceof PanelGlassDrawable) {
            ((PanelGlassDrawable) d).setContent(content);
        }
    }

    /** Glass starts top px below the bounds' top and ends bottom px above their bottom. */
    public static void setPanelInsets(Drawable d, float top, float bottom) {
        if (d instanceof PanelGlassDrawable) {
            ((PanelGlassDrawable) d).setInsets(top, bottom);
        }
    }

    /** The lens as a RuntimeShader, or null below API 33 or when it can't be created. */
    public static RuntimeShader createLens() {
        if (Build.VERSION.SDK_INT < 33) return null;
        try {
            return new RuntimeShader(lensShader());
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Sets the lens's shape: a rounded rect of the given size at (left, top) with top and bottom
     * corner radii, and its refraction band.
     */
    public static void shapeLens(RuntimeShader lens, float left, float top, float width, float height,
                                 float topRadius, float bottomRadius, float refractionHeight, float refractionAmount) {
        lens.setFloatUniform("size", width, height);
        lens.setFloatUniform("offset", left, top);
        lens.setFloatUniform("cornerRadii", topRadius, topRadius, bottomRadius, bottomRadius);
        lens.setFloatUniform("refractionHeight", refractionHeight);
        lens.setFloatUniform("refractionAmount", refractionAmount);
        lens.setFloatUniform("depthEffect", 0.08f);
    }

    /**
     * AGSL lens for RuntimeShader: inside refractionHeight of the rounded rect's edge the content
     * is sampled refractionAmount * t^2 px along the edge normal (t = 1 at the edge, 0 at the band's
     * inner side), and pulled toward the centre by depthEffect * t. cornerRadii are top-left,
     * top-right, bottom-right, bottom-left.
     */
    public static String lensShader() {
        return "uniform shader content;\n"
                + "uniform float2 size;\n"
                + "uniform float2 offset;\n"
                + "uniform float4 cornerRadii;\n"
                + "uniform float refractionHeight;\n"
                + "uniform float refractionAmount;\n"
                + "uniform float depthEffect;\n"
                + "float box(float2 p, float2 hs, float r) {\n"
                + "  float2 q = abs(p) - hs + r;\n"
                + "  return min(max(q.x, q.y), 0.0) + length(max(q, 0.0)) - r;\n"
                + "}\n"
                + "half4 main(float2 coord) {\n"
                + "  float2 hs = size * 0.5;\n"
                + "  float2 p = coord - offset - hs;\n"
                + "  float r = p.y < 0.0 ? (p.x < 0.0 ? cornerRadii.x : cornerRadii.y)\n"
                + "                      : (p.x < 0.0 ? cornerRadii.w : cornerRadii.z);\n"
                + "  r = min(r, min(hs.x, hs.y));\n"
                + "  float d = -box(p, hs, r);\n"
                + "  if (d <= 0.0 || d >= refractionHeight) return content.eval(coord);\n"
                + "  float2 n = normalize(float2(\n"
                + "      box(p + float2(0.5, 0.0), hs, r) - box(p - float2(0.5, 0.0), hs, r),\n"
                + "      box(p + float2(0.0, 0.5), hs, r) - box(p - float2(0.0, 0.5), hs, r)));\n"
                + "  float t = 1.0 - d / refractionHeight;\n"
                + "  return content.eval(coord + n * (refractionAmount * t * t) - p * (depthEffect * t));\n"
                + "}\n";
    }
}
