package com.norvivik.m3;

/**
 * M3 形状（圆角半径）刻度，单位 dp。{@link #FULL} 表示全圆角（stadium/pill）；
 * 运行时统一经 {@link M3Drawable#radiusPx} 解析为 px。
 */
public final class M3Shape {
    /**
     * All values are dp. Resolve them through M3Drawable.radiusPx, not M3Theme.dpF, or FULL would
     * become a negative radius.
     */
    public static final float NONE = 0f;
    public static final float EXTRA_SMALL = 4f;
    public static final float SMALL = 8f;
    public static final float MEDIUM = 12f;
    public static final float LARGE = 16f;
    public static final float EXTRA_LARGE = 28f;

    // M3 Expressive 扩展刻度
    public static final float LARGE_INCREASED = 20f;
    public static final float EXTRA_LARGE_INCREASED = 32f;
    public static final float EXTRA_EXTRA_LARGE = 48f;

    /** 全圆角哨兵值；交由 {@link M3Drawable#radiusPx} 按需解析为 px。 */
    public static final float FULL = -1f;

    private M3Shape() {
    }
}
