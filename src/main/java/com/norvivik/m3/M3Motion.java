/*
 * Spring presets, each returning a new Spring built from a fixed pair of leading arguments, the
 * shared THRESHOLD and the caller's starting value init. The presets form three groups (expressive
 * spatial, expressive effects and standard spatial), each with default, fast and slow variants.
 * Within a group the second argument sets the tier, largest for fast and smallest for slow.
 */
package com.norvivik.m3;

import com.norvivik.liquid.Spring;

/**
 * 弹簧动效预设，映射 M3 expressive / standard spring scheme。
 * 底层共用的 {@link Spring} 管线，仅是弹簧参数不同。
 */
public final class M3Motion {
    /**
     * Every preset passes this as the third argument, so all springs share it.
     */
    private static final float THRESHOLD = 0.003f; // 视觉阈值

    private M3Motion() {
    }

    // expressive · spatial（空间运动，0.8 / 380·200；fast 0.6 / 800）
    public static Spring expressiveSpatialDefault(float init) {
        return new Spring(0.8f, 380f, THRESHOLD, init);
    }

    public static Spring expressiveSpatialFast(float init) {
        // This is the only preset whose first argument differs from the rest of its group (0.6
        // versus 0.8).
        return new Spring(0.6f, 800f, THRESHOLD, init);
    }

    public static Spring expressiveSpatialSlow(float init) {
        return new Spring(0.8f, 200f, THRESHOLD, init);
    }

    // expressive · effects（效果运动，1.0 / 1600·3800·800）
    public static Spring expressiveEffectsDefault(float init) {
        return new Spring(1.0f, 1600f, THRESHOLD, init);
    }

    public static Spring expressiveEffectsFast(float init) {
        return new Spring(1.0f, 3800f, THRESHOLD, init);
    }

    public static Spring expressiveEffectsSlow(float init) {
        return new Spring(1.0f, 800f, THRESHOLD, init);
    }

    // standard · spatial（0.9 / 700·1400·300）
    public static Spring standardSpatialDefault(float init) {
        return new Spring(0.9f, 700f, THRESHOLD, init);
    }

    public static Spring standardSpatialFast(float init) {
        return new Spring(0.9f, 1400f, THRESHOLD, init);
    }

    public static Spring standardSpatialSlow(float init) {
        return new Spring(0.9f, 300f, THRESHOLD, init);
    }
}
