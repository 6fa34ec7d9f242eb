/*
 * Checks that a listed seed colour picks its row in M3Palettes and that an unlisted seed gets the
 * fallback scheme. It also checks that the dark system palette orders its surface containers by
 * brightness.
 */
package com.norvivik.m3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class M3ColorSchemeTest {
    @Test
    public void listedSeedGivesItsPaletteAndUnlistedFallsBack() {
        M3ColorScheme blue = M3ColorScheme.fromSeed(0xFF1A73E8, false);
        assertEquals(M3Palettes.LIGHT[1][0], blue.primary);
        // This seed has alpha 0 yet still finds row 1, like the opaque seed above, so the lookup
        // ignores the alpha byte. Index 33 of a dark row is expected to be surfaceBright.
        assertEquals(M3Palettes.DARK[1][33], M3ColorScheme.fromSeed(0x001A73E8, true).surfaceBright);
        assertNotEquals(M3ColorScheme.fallback(false).primary, blue.primary);

        // A seed with no palette row gets the fallback's colours.
        M3ColorScheme custom = M3ColorScheme.fromSeed(0xFF123456, true);
        M3ColorScheme fallback = M3ColorScheme.fallback(true);
        assertEquals(fallback.primary, custom.primary);
        assertEquals(fallback.surface, custom.surface);
    }

    @Test
    public void darkSystemPaletteLightensTheContainersAsTheyRise() {
        M3ColorScheme dark = M3ColorScheme.forContext(RuntimeEnvironment.getApplication(), true);
        assertTrue(dark.dynamic);
        int[] rising = {dark.surfaceContainerLowest, dark.surface, dark.surfaceContainerLow,
                dark.surfaceContainer, dark.surfaceContainerHigh, dark.surfaceContainerHighest};
        // Each container, from lowest through highest with surface placed after lowest, must be
        // strictly brighter than the one before it.
        for (int i = 1; i < rising.length; i++) {
            assertTrue("step " + i, Color.luminance(rising[i]) > Color.luminance(rising[i - 1]));
        }
    }
}
