package com.norvivik.m3;

import android.content.Context;
import android.content.res.Configuration;

/**
 * M3 主题入口：懒构建 {@link M3ColorScheme}、dp 辅助方法。
 * {@link #colors(Context)} 按 Context 的 uiMode 缓存，明暗切换时自动重构。
 */
public final class M3Theme {
    private static M3ColorScheme sScheme;
    /**
     * MIN_VALUE never equals a masked night value, so the first colors() call always builds a
     * scheme.
     */
    private static int sUiMode = Integer.MIN_VALUE;

    private M3Theme() {
    }

    /** 按给定 Context 的明暗获取配色方案（明暗变化时重建缓存）。 */
    public static synchronized M3ColorScheme colors(Context c) {
        int uiMode = c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // The cache is keyed only on the night bits. A wallpaper change leaves uiMode unchanged,
        // so the cached dynamic scheme stays until refresh() is called.
        if (sScheme == null || sUiMode != uiMode) {
            sScheme = M3ColorScheme.forContext(c);
            sUiMode = uiMode;
        }
        return sScheme;
    }

    /** 清空缓存的配色方案，下次 {@link #colors(Context)} 时重建。 */
    public static synchronized void refresh() {
        sScheme = null;
        sUiMode = Integer.MIN_VALUE;
    }

    /** Context 当前是否暗色。 */
    public static boolean isDark(Context c) {
        // Goes through colors(), so this call may build the scheme or replace the cached one.
        return colors(c).dark;
    }

    /** dp → px（整数四舍五入）。 */
    public static int dp(Context c, float dp) {
        // Example: 1.5dp at density 2.75 is 4.125, which rounds to 4px.
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    /** dp → px（浮点）。 */
    public static float dpF(Context c, float dp) {
        return dp * c.getResources().getDisplayMetrics().density;
    }
}
