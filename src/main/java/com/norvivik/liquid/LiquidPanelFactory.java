package com.norvivik.liquid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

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
    public static android.graphics.drawable.Drawable createPanelGlass(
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
    public static boolean isPanelGlass(android.graphics.drawable.Drawable d) {
        return d instanceof PanelGlassDrawable;
    }

    public static void setPanelRadii(android.graphics.drawable.Drawable d, float top, float bottom) {
        // Null and other Drawable types are ignored silently; setPanelTheme, forceRecapture and
        // setTheme behave the same for non-matching input.
        if (d instanceof PanelGlassDrawable) {
            ((PanelGlassDrawable) d).setRadii(top, bottom);
        }
    }

    /** 更新面板玻璃 Drawable 的主题 */
    public static void setPanelTheme(android.graphics.drawable.Drawable d, boolean theme) {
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
}
