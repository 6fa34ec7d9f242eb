/*
 * Applies Material type-scale roles to a TextView using parallel per-role tables indexed by the
 * role constants. apply takes size and line height from one pair of tables, and tracking and
 * weight from either the standard or the emphasized tables. It then converts these into TextView
 * units and sets a typeface that typeface chooses from the weight. sizeSp and lineHeightSp read
 * the same tables without a range check, so callers must pass a role from 0 to 14.
 */
package com.norvivik.m3;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * M3 文本样式 / 字体尺度（字重映射：Regular / Medium / Bold；不含可变字重）。
 */
public final class M3Type {
    /**
     * Each value is the column index into every table below, in the same order as the column
     * header.
     */
    public static final int DISPLAY_LARGE = 0;
    public static final int DISPLAY_MEDIUM = 1;
    public static final int DISPLAY_SMALL = 2;
    public static final int HEADLINE_LARGE = 3;
    public static final int HEADLINE_MEDIUM = 4;
    public static final int HEADLINE_SMALL = 5;
    public static final int TITLE_LARGE = 6;
    public static final int TITLE_MEDIUM = 7;
    public static final int TITLE_SMALL = 8;
    public static final int BODY_LARGE = 9;
    public static final int BODY_MEDIUM = 10;
    public static final int BODY_SMALL = 11;
    public static final int LABEL_LARGE = 12;
    public static final int LABEL_MEDIUM = 13;
    public static final int LABEL_SMALL = 14;

    //              DL  DM  DS  HL  HM  HS  TL  TM  TS  BL  BM  BS  LL  LM  LS
    private static final float[] SIZE = {
            57, 45, 36, 32, 28, 24, 22, 16, 14, 16, 14, 12, 14, 12, 11};
    private static final float[] LINE = {
            64, 52, 44, 40, 36, 32, 28, 24, 20, 24, 20, 16, 20, 16, 16};
    private static final float[] TRACKING = {
            -0.2f, 0f, 0f, 0f, 0f, 0f, 0f, 0.2f, 0.1f, 0.5f, 0.2f, 0.4f, 0.1f, 0.5f, 0.5f};
    /**
     * Weights use the 400/500/700 scale that typeface reads.
     */
    private static final int[] WEIGHT = {400, 400, 400, 400, 400, 400, 400, 500, 500, 400, 400, 400, 500, 500, 500};
    private static final float[] EMPH_TRACKING = {
            0f, 0f, 0f, 0f, 0f, 0f, 0f, 0.15f, 0.1f, 0.15f, 0.25f, 0.4f, 0.1f, 0.5f, 0.5f};
    /**
     * Each emphasized weight steps 400 up to 500 and 500 up to 700, which typeface maps to Medium
     * and Bold.
     */
    private static final int[] EMPH_WEIGHT = {500, 500, 500, 500, 500, 500, 500, 700, 700, 500, 500, 500, 700, 700, 700};

    private M3Type() {
    }

    /** 将指定角色的全套样式（字号 + 标准字重）施加到 {@code tv}。 */
    public static void apply(TextView tv, int role) {
        apply(tv, role, false);
    }

    /** 施加角色样式；{@code emphasized} 为 Expressive 强调样式的字距与更重字重。 */
    public static void apply(TextView tv, int role, boolean emphasized) {
        // A null view or an out-of-range role returns without changing anything.
        if (tv == null || role < 0 || role >= SIZE.length) return;
        float sp = SIZE[role];
        float line = LINE[role];
        float tracking = emphasized ? EMPH_TRACKING[role] : TRACKING[role];
        int weight = emphasized ? EMPH_WEIGHT[role] : WEIGHT[role];
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        // Tracking shares SIZE's unit, so dividing gives em; for example, BODY_LARGE has 0.5 over
        // 16, which gives 0.03125 em.
        tv.setLetterSpacing(tracking / sp); // Android: letterSpacing 以 em（字号倍数）为单位
        // The multiplier scales the font's own line spacing; for example, TITLE_LARGE gives 28 /
        // 22 ≈ 1.27.
        tv.setLineSpacing(0f, line / sp);   // setLineSpacing 乘数：line / sp
        tv.setIncludeFontPadding(false);
        tv.setTypeface(typeface(weight));
    }

    /** 字号（sp）。 */
    public static float sizeSp(int role) {
        return SIZE[role];
    }

    /** 行高（sp）。 */
    public static float lineHeightSp(int role) {
        return LINE[role];
    }

    /** {@code weight} ≥700→Bold、≥500→Medium、其他→Regular（Roboto 静态/可变字重的近似）。 */
    public static Typeface typeface(int weight) {
        // Thresholds are checked from highest down, so 700 and above never reach the Medium
        // branch, while 600 maps to Medium and 450 to Regular.
        if (weight >= 700) return Typeface.create("sans-serif", Typeface.BOLD);
        if (weight >= 500) return Typeface.create("sans-serif-medium", Typeface.NORMAL);
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }
}
