/*
 * Builds a fixed set of Material 3 role colors as packed ARGB ints, for light or dark mode.
 * forContext reads the night flag from the context's configuration, then reads the color
 * preferences, and picks one of three sources: the system accent and neutral palettes on Android
 * 12 and later when the monet flag is on, a precomputed M3Palettes entry matching the seed, or the
 * hard-coded fallback. Each source fills a 34-slot array whose order the private constructor reads
 * back field by field, and the error slots 12 to 15 come from one shared helper. mix and withAlpha
 * are standalone color helpers.
 */
package com.norvivik.m3;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;

import de.robv.android.xposed.XSharedPreferences;

import java.util.Locale;

/**
 * Every color is a final field set once in the constructor, so a new scheme must be built to
 * reflect a changed theme or preference.
 */
public final class M3ColorScheme {

    // Module-side XSharedPreferences holding the color settings.
    private static final String PREFS_NS = "com.example.norvivik";
    /**
     * This file name and the keys "color_monet" and "color_seed" must match whatever writes the
     * settings.
     */
    private static final String PREFS_FILE = "settings";

    /**
     * c must hold at least 34 entries in role order: primary group 0–3, secondary 4–7, tertiary
     * 8–11, error 12–15, surface and its variant 16–19, the five containers 20–24, outlines 25–26,
     * inverse roles 27–29, scrim and shadow 30–31, then surfaceDim 32 and surfaceBright 33.
     * Reordering any assignment here or any slot in the builders silently swaps roles.
     */
    private M3ColorScheme(boolean dark, boolean dynamic, int[] c) {
        this.dark = dark;
        this.dynamic = dynamic;
        int i = 0;
        primary = c[i++]; onPrimary = c[i++]; primaryContainer = c[i++]; onPrimaryContainer = c[i++];
        secondary = c[i++]; onSecondary = c[i++]; secondaryContainer = c[i++]; onSecondaryContainer = c[i++];
        tertiary = c[i++]; onTertiary = c[i++]; tertiaryContainer = c[i++]; onTertiaryContainer = c[i++];
        error = c[i++]; onError = c[i++]; errorContainer = c[i++]; onErrorContainer = c[i++];
        surface = c[i++]; onSurface = c[i++]; surfaceVariant = c[i++]; onSurfaceVariant = c[i++];
        surfaceContainerLowest = c[i++]; surfaceContainerLow = c[i++]; surfaceContainer = c[i++];
        surfaceContainerHigh = c[i++]; surfaceContainerHighest = c[i++];
        outline = c[i++]; outlineVariant = c[i++];
        inverseSurface = c[i++]; inverseOnSurface = c[i++]; inversePrimary = c[i++];
        scrim = c[i++]; shadow = c[i++];
        // The last read does not increment i, so index 33 is the final slot used and any extra
        // entries are ignored.
        surfaceDim = c[i++]; surfaceBright = c[i];
    }

    /**
     * The mode the scheme was built for, as passed by the caller or read from the configuration.
     */
    public final boolean dark;

    // True when colors came from the Android system Material You palette
    // (android.R.color.system_*); false when taken from a seed palette or the fallback.
    public final boolean dynamic;

    public final int primary;
    public final int onPrimary;
    public final int primaryContainer;
    public final int onPrimaryContainer;
    public final int secondary;
    public final int onSecondary;
    public final int secondaryContainer;
    public final int onSecondaryContainer;
    public final int tertiary;
    public final int onTertiary;
    public final int tertiaryContainer;
    public final int onTertiaryContainer;
    public final int error;
    public final int onError;
    public final int errorContainer;
    public final int onErrorContainer;

    public final int surface;
    public final int onSurface;
    public final int surfaceVariant;
    public final int onSurfaceVariant;
    public final int surfaceContainerLowest;
    public final int surfaceContainerLow;
    public final int surfaceContainer;
    public final int surfaceContainerHigh;
    public final int surfaceContainerHighest;

    public final int outline;
    public final int outlineVariant;
    public final int inverseSurface;
    public final int inverseOnSurface;
    public final int inversePrimary;

    public final int scrim;
    public final int shadow;
    public final int surfaceDim;
    public final int surfaceBright;

    public static M3ColorScheme forContext(Context ctx) {
        // Masking uiMode isolates the night bits, and only UI_MODE_NIGHT_YES counts as dark, so an
        // undefined night mode is treated as light.
        boolean dark = (ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        return forContext(ctx, dark);
    }

    public static M3ColorScheme forContext(Context ctx, boolean dark) {
        boolean monet = monetEnabled(ctx);
        // The seed is read even when the system palette will be used, because it is still needed
        // if the dynamic path fails.
        int seed = seedColor(ctx);
        // The system_accent and system_neutral color resources exist only from API 31 (S); below
        // that, or with monet off, the seed path is taken directly.
        if (monet && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                // Any Throwable from the dynamic path is swallowed and control falls through to
                // fromSeed.
                return monet(ctx, dark);
            } catch (Throwable ignored) {
            }
        }
        return fromSeed(seed, dark);
    }

    /**
     * Returns the first store that holds either color key: the module's XSharedPreferences, then
     * the app-private "norvivik" file. Otherwise it returns the app-private "settings" file
     * even if it is empty, and the getters then use their defaults.
     */
    private static SharedPreferences colorPrefs(Context ctx) {
        // Hook context: prefer the module's XSharedPreferences when they hold color settings.
        try {
            // Any failure constructing or reading the module preferences is ignored, and the local
            // stores are tried next.
            XSharedPreferences prefs = new XSharedPreferences(PREFS_NS, PREFS_FILE);
            // reload re-reads the file so that changes written after the object was created are
            // seen.
            prefs.reload();
            if (prefs.contains("color_monet") || prefs.contains("color_seed")) return prefs;
        } catch (Throwable ignored) {}

        SharedPreferences prefs = ctx.getSharedPreferences("norvivik", Context.MODE_PRIVATE);
        if (prefs.contains("color_monet") || prefs.contains("color_seed")) return prefs;

        return ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static boolean monetEnabled(Context ctx) {
        // Defaults to true, so with no stored value the system palette is tried first.
        return colorPrefs(ctx).getBoolean("color_monet", true);
    }

    public static int seedColor(Context ctx) {
        // Without a stored seed, DEFAULT_SEED is passed to fromSeed.
        return colorPrefs(ctx).getInt("color_seed", DEFAULT_SEED);
    }

    public static final int DEFAULT_SEED = 0xFF07C160;

    public static M3ColorScheme fromSeed(int seed, boolean dark) {
        int index = -1;
        // Only the RGB bits are compared, so a stored seed that differs from a SEEDS entry only in
        // alpha, such as 0x00 instead of 0xFF, still matches it.
        int rgb = seed & 0x00FFFFFF;
        // The first match wins, and its index selects the same position in LIGHT or DARK, so these
        // three arrays must stay parallel.
        for (int i = 0; i < M3Palettes.SEEDS.length; i++) {
            if ((M3Palettes.SEEDS[i] & 0x00FFFFFF) == rgb) { index = i; break; }
        }
        // A seed not found in SEEDS, such as a custom color, gets the fixed fallback scheme rather
        // than a derived one.
        if (index < 0) return fallback(dark);
        return new M3ColorScheme(dark, false, dark ? M3Palettes.DARK[index] : M3Palettes.LIGHT[index]);
    }

    /**
     * Maps tonal steps to roles: accent1, accent2 and accent3 feed primary, secondary and
     * tertiary; neutral1 feeds surfaces and inverse surfaces; neutral2 feeds surface variants and
     * outlines. A failure resolving any color propagates to forContext.
     */
    private static M3ColorScheme monet(Context ctx, boolean dark) {
        // Light scheme uses the 600 tone as primary; dark uses the 200 tone
        // as primary with 900-tone labels on it.
        int p0 = systemColor(ctx, android.R.color.system_accent1_0);
        int p100 = systemColor(ctx, android.R.color.system_accent1_100);
        int p200 = systemColor(ctx, android.R.color.system_accent1_200);
        int p300 = systemColor(ctx, android.R.color.system_accent1_300);
        int p400 = systemColor(ctx, android.R.color.system_accent1_400);
        int p600 = systemColor(ctx, android.R.color.system_accent1_600);
        int p700 = systemColor(ctx, android.R.color.system_accent1_700);
        int p800 = systemColor(ctx, android.R.color.system_accent1_800);
        int p900 = systemColor(ctx, android.R.color.system_accent1_900);
        int p1000 = systemColor(ctx, android.R.color.system_accent1_1000);

        int s0 = systemColor(ctx, android.R.color.system_accent2_0);
        int s100 = systemColor(ctx, android.R.color.system_accent2_100);
        int s200 = systemColor(ctx, android.R.color.system_accent2_200);
        int s300 = systemColor(ctx, android.R.color.system_accent2_300);
        int s400 = systemColor(ctx, android.R.color.system_accent2_400);
        int s600 = systemColor(ctx, android.R.color.system_accent2_600);
        int s700 = systemColor(ctx, android.R.color.system_accent2_700);
        int s800 = systemColor(ctx, android.R.color.system_accent2_800);
        int s900 = systemColor(ctx, android.R.color.system_accent2_900);
        int s1000 = systemColor(ctx, android.R.color.system_accent2_1000);

        int t0 = systemColor(ctx, android.R.color.system_accent3_0);
        int t100 = systemColor(ctx, android.R.color.system_accent3_100);
        int t200 = systemColor(ctx, android.R.color.system_accent3_200);
        int t300 = systemColor(ctx, android.R.color.system_accent3_300);
        int t400 = systemColor(ctx, android.R.color.system_accent3_400);
        int t600 = systemColor(ctx, android.R.color.system_accent3_600);
        int t700 = systemColor(ctx, android.R.color.system_accent3_700);
        int t800 = systemColor(ctx, android.R.color.system_accent3_800);
        int t900 = systemColor(ctx, android.R.color.system_accent3_900);
        int t1000 = systemColor(ctx, android.R.color.system_accent3_1000);

        int neutralBg = systemColor(ctx, android.R.color.system_neutral1_0);
        int neutralBg1 = systemColor(ctx, android.R.color.system_neutral1_100);
        int neutralBg2 = systemColor(ctx, android.R.color.system_neutral1_200);
        int neutral900 = systemColor(ctx, android.R.color.system_neutral1_900);
        int neutral1000 = systemColor(ctx, android.R.color.system_neutral1_1000);
        int nv100 = systemColor(ctx, android.R.color.system_neutral2_100);
        int nv200 = systemColor(ctx, android.R.color.system_neutral2_200);
        int nv300 = systemColor(ctx, android.R.color.system_neutral2_300);
        int nv500 = systemColor(ctx, android.R.color.system_neutral2_500);
        int nv600 = systemColor(ctx, android.R.color.system_neutral2_600);
        int nv800 = systemColor(ctx, android.R.color.system_neutral2_800);
        int nv900 = systemColor(ctx, android.R.color.system_neutral2_900);

        // Slots 12 to 15 stay zero here until error fills them below.
        int[] c = new int[34];
        if (!dark) {
            c[0] = p600; c[1] = p0; c[2] = p100; c[3] = p900;
            c[4] = s600; c[5] = s0; c[6] = s100; c[7] = s900;
            c[8] = t600; c[9] = t0; c[10] = t100; c[11] = t900;

            c[16] = neutralBg; c[17] = neutral1000; c[18] = nv100; c[19] = nv800;
            // The containers step from the neutral1 0 tone toward the 100 tone by 8, 12, 16 and 20
            // percent, and lowest is the plain 0 tone.
            c[20] = neutralBg; c[21] = mix(neutralBg, neutralBg1, 0.08f);
            c[22] = mix(neutralBg, neutralBg1, 0.12f); c[23] = mix(neutralBg, neutralBg1, 0.16f);
            c[24] = mix(neutralBg, neutralBg1, 0.20f);
            c[25] = nv500; c[26] = nv200;
            c[27] = neutral900; c[28] = neutralBg1; c[29] = p200;
            // Scrim and shadow are opaque black in both modes here and in fallback.
            c[30] = 0xFF000000; c[31] = 0xFF000000;
            // surfaceDim is a 32 percent blend toward the 100 tone, while surfaceBright equals the
            // base surface.
            c[32] = mix(neutralBg, neutralBg1, 0.32f); c[33] = neutralBg;
        } else {
            // Dark theme: primary is the 200-step tone, on-primary the 900-step.
            c[0] = p200; c[1] = p900; c[2] = p700; c[3] = p100;
            c[4] = s200; c[5] = s900; c[6] = s700; c[7] = s100;
            c[8] = t200; c[9] = t900; c[10] = t700; c[11] = t100;

            c[16] = neutral900; c[17] = neutralBg; c[18] = nv800; c[19] = nv300;
            // In dark mode the containers instead blend the 900 tone toward the neutral1 0 tone, so
            // higher containers are lighter, with lowest set to the 1000 tone itself.
            c[20] = neutral1000; c[21] = mix(neutral900, neutralBg, 0.08f);
            c[22] = mix(neutral900, neutralBg, 0.12f); c[23] = mix(neutral900, neutralBg, 0.16f);
            c[24] = mix(neutral900, neutralBg, 0.20f);
            c[25] = nv500; c[26] = nv800;
            c[27] = neutralBg; c[28] = neutral900; c[29] = p600;
            c[30] = 0xFF000000; c[31] = 0xFF000000;
            // Dark surfaceDim equals the surface tone, and surfaceBright moves 24 percent from it
            // toward the neutral1 0 tone.
            c[32] = neutral900; c[33] = mix(neutral900, neutralBg, 0.24f);
        }
        // Must run before construction, because it writes the error slots 12 to 15 that neither
        // branch sets.
        error(c, dark);

        // dynamic is true only for schemes built by this method.
        return new M3ColorScheme(dark, true, c);
    }

    /**
     * Literal palettes for either mode, used when no seed matches; they fill the same 34 slots as
     * monet.
     */
    public static M3ColorScheme fallback(boolean dark) {
        int[] c = new int[34];
        if (!dark) {
            c[0] = 0xFF006D33; c[1] = 0xFFFFFFFF; c[2] = 0xFF07C160; c[3] = 0xFF00471F;
            c[4] = 0xFF2F6A3F; c[5] = 0xFFFFFFFF; c[6] = 0xFFB1F2BB; c[7] = 0xFF357044;
            c[8] = 0xFFA23D33; c[9] = 0xFFFFFFFF; c[10] = 0xFFFF8475; c[11] = 0xFF741C16;

            int snow = 0xFFF3FCF0;
            int onSnow = 0xFF161D16;
            int snowVariant = 0xFFD7E7D5;
            int onSnowVariant = 0xFF3D4A3D;

            c[16] = snow; c[17] = onSnow; c[18] = snowVariant; c[19] = onSnowVariant;
            c[20] = 0xFFFFFFFF; c[21] = 0xFFEDF6EA; c[22] = 0xFFE8F0E4; c[23] = 0xFFE2EBDF;
            c[24] = 0xFFDCE5D9;
            c[25] = 0xFF6C7B6C; c[26] = 0xFFBBCBBA;
            c[27] = 0xFF2A322B; c[28] = 0xFFEAF3E7; c[29] = 0xFF45E17C;
            c[30] = 0xFF000000; c[31] = 0xFF000000;
            c[32] = 0xFFD4DDD1; c[33] = 0xFFF3FCF0;
        } else {
            c[0] = 0xFF45E17C; c[1] = 0xFF003917; c[2] = 0xFF07C160; c[3] = 0xFF00471F;
            c[4] = 0xFF96D5A0; c[5] = 0xFF003917; c[6] = 0xFF16542B; c[7] = 0xFF88C793;
            c[8] = 0xFFFFB4AA; c[9] = 0xFF630F0A; c[10] = 0xFFFF8475; c[11] = 0xFF741C16;

            int snow = 0xFF0E150E;
            int onSnow = 0xFFDCE5D9;
            int snowVariant = 0xFF3D4A3D;
            int onSnowVariant = 0xFFBBCBBA;

            c[16] = snow; c[17] = onSnow; c[18] = snowVariant; c[19] = onSnowVariant;
            c[20] = 0xFF081009; c[21] = 0xFF161D16; c[22] = 0xFF1A221A;
            c[23] = 0xFF242C24; c[24] = 0xFF2F372F;
            c[25] = 0xFF869585; c[26] = 0xFF3D4A3D;
            c[27] = 0xFFDCE5D9; c[28] = 0xFF2A322B; c[29] = 0xFF006D33;
            c[30] = 0xFF000000; c[31] = 0xFF000000;
            c[32] = 0xFF0E150E; c[33] = 0xFF333B33;
        }
        error(c, dark);
        return new M3ColorScheme(dark, false, c);
    }

    /**
     * Writes the four error roles in slot order error, onError, errorContainer, onErrorContainer.
     * The values are the same for every scheme source and differ only by mode.
     */
    private static void error(int[] c, boolean dark) {
        c[12] = dark ? 0xFFFFB4AB : 0xFFBA1A1A;
        c[13] = dark ? 0xFF690005 : 0xFFFFFFFF;
        c[14] = dark ? 0xFF93000A : 0xFFFFDAD6;
        c[15] = dark ? 0xFFFFDAD6 : 0xFF93000A;
    }

    private static int systemColor(Context ctx, int id) {
        // Context.getColor resolves the id against the context's theme and throws
        // Resources.NotFoundException if it does not exist.
        return ctx.getColor(id);
    }

    // ---- color math helpers ----

    public static int mix(int a, int b, float f) {
        // f is clamped to 0..1 and each channel is interpolated separately. Both inputs' alpha is
        // dropped and the result is always opaque, so black and white at 0.5 give round(127.5) =
        // 128 per channel, 0xFF808080.
        float t = Math.max(0f, Math.min(1f, f));
        int r = Math.round(Color.red(a) * (1 - t) + Color.red(b) * t);
        int g = Math.round(Color.green(a) * (1 - t) + Color.green(b) * t);
        int bl = Math.round(Color.blue(a) * (1 - t) + Color.blue(b) * t);
        return Color.rgb(r, g, bl);
    }

    /**
     * Replaces only the alpha byte and keeps RGB. alpha is scaled to 0..255 and clamped, so 0.5
     * gives 128 (0x80) and 1.5 gives 255.
     */
    public static int withAlpha(int argb, float alpha) {
        int a = Math.max(0, Math.min(255, Math.round(alpha * 255f)));
        return (argb & 0x00FFFFFF) | (a << 24);
    }

    // Debug helper.
    public String describe() {
        // Alpha is masked off so %06X prints exactly six hex digits, and Locale.US keeps the
        // output independent of the device locale.
        return String.format(Locale.US,
                "M3ColorScheme dark=%s dynamic=%s primary=#%06X surface=#%06X",
                dark, dynamic, primary & 0x00FFFFFF, surface & 0x00FFFFFF);
    }
}
