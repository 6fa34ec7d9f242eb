package com.norvivik.m3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class M3ColorSchemeTest {
    @Test
    public void listedSeedGivesItsPaletteAndUnlistedFallsBack() {
        M3ColorScheme blue = M3ColorScheme.fromSeed(0xFF1A73E8, false);
        assertEquals(M3Palettes.LIGHT[1][0], blue.primary);
        assertEquals(M3Palettes.DARK[1][33], M3ColorScheme.fromSeed(0x001A73E8, true).surfaceBright);
        assertNotEquals(M3ColorScheme.fallback(false).primary, blue.primary);

        M3ColorScheme custom = M3ColorScheme.fromSeed(0xFF123456, true);
        M3ColorScheme fallback = M3ColorScheme.fallback(true);
        assertEquals(fallback.primary, custom.primary);
        assertEquals(fallback.surface, custom.surface);
    }
}
