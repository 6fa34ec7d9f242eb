package com.norvivik.m3;

/**
 * Fixed seed colours and, per seed, the 34 light and dark role colours in the slot order that
 * {@link M3ColorScheme} reads. SEEDS, LIGHT and DARK are parallel: index i of LIGHT and DARK belongs
 * to SEEDS[i]. The tonal values are worked out once, at class load, from each seed's hue: tone T
 * (0 black to 100 white) is the seed hue at lightness T, with secondary and the neutrals at lower
 * chroma and tertiary turned 60 degrees.
 */
final class M3Palettes {
    private M3Palettes() {}

    static final int[] SEEDS = {
            0xFF07C160, // default green
            0xFF1A73E8, // blue
            0xFF6750A4, // violet
            0xFFE91E63, // pink
            0xFFFF8A00, // orange
    };

    static final int[][] LIGHT = new int[SEEDS.length][];
    static final int[][] DARK = new int[SEEDS.length][];

    static {
        for (int i = 0; i < SEEDS.length; i++) {
            LIGHT[i] = roles(SEEDS[i], false);
            DARK[i] = roles(SEEDS[i], true);
        }
    }

    private static int[] roles(int seed, boolean dark) {
        float[] hs = hueSat(seed);
        float h = hs[0];
        float s = hs[1];
        float[][] pal = {
                {h, s}, {h, s * 0.35f}, {(h + 60f) % 360f, s * 0.6f}, {h, 0.06f}, {h, 0.12f}};
        int[] c = new int[34];
        for (int g = 0; g < 3; g++) {
            float[] p = pal[g];
            c[g * 4] = tone(p, dark ? 80 : 40);
            c[g * 4 + 1] = tone(p, dark ? 20 : 100);
            c[g * 4 + 2] = tone(p, dark ? 30 : 90);
            c[g * 4 + 3] = tone(p, dark ? 90 : 10);
        }
        c[12] = dark ? 0xFFFFB4AB : 0xFFBA1A1A;
        c[13] = dark ? 0xFF690005 : 0xFFFFFFFF;
        c[14] = dark ? 0xFF93000A : 0xFFFFDAD6;
        c[15] = dark ? 0xFFFFDAD6 : 0xFF410002;
        float[] n = pal[3];
        float[] nv = pal[4];
        c[16] = tone(n, dark ? 6 : 98);
        c[17] = tone(n, dark ? 90 : 10);
        c[18] = tone(nv, dark ? 30 : 90);
        c[19] = tone(nv, dark ? 80 : 30);
        int[] containers = dark ? new int[] {4, 10, 12, 17, 22} : new int[] {100, 96, 94, 92, 90};
        for (int k = 0; k < 5; k++) c[20 + k] = tone(n, containers[k]);
        c[25] = tone(nv, dark ? 60 : 50);
        c[26] = tone(nv, dark ? 30 : 80);
        c[27] = tone(n, dark ? 90 : 20);
        c[28] = tone(n, dark ? 20 : 95);
        c[29] = tone(pal[0], dark ? 40 : 80);
        c[30] = 0xFF000000;
        c[31] = 0xFF000000;
        c[32] = tone(n, dark ? 6 : 87);
        c[33] = tone(n, dark ? 24 : 98);
        return c;
    }

    /** Hue in degrees and HSL saturation of an ARGB colour. */
    private static float[] hueSat(int argb) {
        float r = ((argb >> 16) & 0xFF) / 255f;
        float g = ((argb >> 8) & 0xFF) / 255f;
        float b = (argb & 0xFF) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float d = max - min;
        float l = (max + min) / 2f;
        if (d == 0f) return new float[] {0f, 0f};
        float s = d / (1f - Math.abs(2f * l - 1f));
        float h;
        if (max == r) h = 60f * (((g - b) / d) % 6f);
        else if (max == g) h = 60f * ((b - r) / d + 2f);
        else h = 60f * ((r - g) / d + 4f);
        return new float[] {h < 0 ? h + 360f : h, Math.min(1f, s)};
    }

    /** Opaque colour of hue/saturation p at HSL lightness tone/100. */
    private static int tone(float[] p, int tone) {
        float l = tone / 100f;
        float c = (1f - Math.abs(2f * l - 1f)) * p[1];
        float x = c * (1f - Math.abs((p[0] / 60f) % 2f - 1f));
        float m = l - c / 2f;
        float r, g, b;
        int sector = (int) (p[0] / 60f) % 6;
        switch (sector) {
            case 0: r = c; g = x; b = 0; break;
            case 1: r = x; g = c; b = 0; break;
            case 2: r = 0; g = c; b = x; break;
            case 3: r = 0; g = x; b = c; break;
            case 4: r = x; g = 0; b = c; break;
            default: r = c; g = 0; b = x; break;
        }
        return 0xFF000000 | channel(r + m) << 16 | channel(g + m) << 8 | channel(b + m);
    }

    private static int channel(float v) {
        return Math.max(0, Math.min(255, Math.round(v * 255f)));
    }
}
