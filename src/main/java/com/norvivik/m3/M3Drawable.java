/*
 * Builds rounded-rectangle GradientDrawables for view backgrounds. fill is the base shape: ripple
 * reuses it as its mask, and pressedOverlay reuses it with an alpha-adjusted color. outline draws
 * a stroke over a transparent body. Every corner radius goes through radiusPx, so passing
 * M3Shape.FULL to any builder gives the same large pill radius.
 */
package com.norvivik.m3;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;

/**
 * 可复用的 M3 Drawable 构造器：染色填充 / 细边框 / ripple / 按压覆层。
 */
public final class M3Drawable {
    private M3Drawable() {
    }

    /** 纯色填充（四角半径；{@link M3Shape#FULL} 为全圆角）。 */
    public static GradientDrawable fill(Context c, int color, float radiusDp) {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setColor(color);
        bg.setCornerRadius(radiusPx(c, radiusDp));
        return bg;
    }

    /** 仅边框（描边 strokeDp，至少 1px + 透明填充；对齐 M3 outline 按钮）。 */
    public static GradientDrawable outline(Context c, int color, float strokeDp, float radiusDp) {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setColor(Color.TRANSPARENT);
        bg.setCornerRadius(radiusPx(c, radiusDp));
        // Stroke width is rounded to whole pixels and never drops below 1px; for example, 0.2dp at
        // density 2 rounds to 0, so 1 is used instead.
        bg.setStroke(Math.max(1, M3Theme.dp(c, strokeDp)), color);
        return bg;
    }

    /** 带色 ripple（10% alpha）。content 为内容层，mask 为按 radiusDp 圆角的白色填充。 */
    public static RippleDrawable ripple(Context c, int tint, Drawable content, float radiusDp) {
        int ripple = M3ColorScheme.withAlpha(tint, 0.1f);
        // The mask uses the same radius as the content so the ripple stays inside the rounded
        // shape.
        Drawable m = fill(c, Color.WHITE, radiusDp);
        return new RippleDrawable(ColorStateList.valueOf(ripple), content, m);
    }

    /** 按压时叠加在内容之上的色层（state-layer 替代）。 */
    public static Drawable pressedOverlay(Context c, int color, float radiusDp, float alpha) {
        return fill(c, M3ColorScheme.withAlpha(color, alpha), radiusDp);
    }

    /** 将 dp 半径解析为 px：-1（FULL）→ 大哨兵值（适用 setCornerRadius，系统自封顶）。 */
    public static float radiusPx(Context ctx, float radiusDp) {
        // Only an exact float match on -1 selects the 10000px sentinel; any other value is scaled,
        // so 12dp at density 3 gives 36px.
        return radiusDp == M3Shape.FULL ? 10000f : M3Theme.dpF(ctx, radiusDp);
    }
}
