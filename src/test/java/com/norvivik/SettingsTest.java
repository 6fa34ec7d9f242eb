/*
 * Exercises the settings paths. HookConfig's receiver, installed in the host application, stores
 * values from a config broadcast, calls its change callback, and answers a query broadcast with a
 * state broadcast. M3ColorScheme reads the module's preferences file from a directory named by a
 * system property. ConfigProvider serves one preference for each content URI path.
 */
package com.norvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.norvivik.m3.M3ColorScheme;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** The live settings: the host-side receiver, and the module's provider. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void configBroadcastStoresSettingsAndQueryAnswersWithState() {
        Application host = RuntimeEnvironment.getApplication();
        AtomicInteger changes = new AtomicInteger();
        // One broadcast carrying two keys must raise exactly one change.
        HookConfig.setOnChange(changes::incrementAndGet);
        HookConfig.installReceiver(host);

        host.sendBroadcast(new Intent(HookConfig.ACTION)
                .putExtra(HookConfig.KEY_GLASS, false)
                .putExtra(HookConfig.KEY_GLASS_BLUR, 20));
        // Broadcasts are delivered on the main looper, so it must idle before anything is read.
        ShadowLooper.idleMainLooper();
        assertEquals(1, changes.get());
        assertFalse(HookConfig.glassEnabled(host));
        assertEquals(20, HookConfig.glassBlur(host));

        host.sendBroadcast(new Intent(HookConfig.ACTION_QUERY));
        ShadowLooper.idleMainLooper();
        List<Intent> sent = shadowOf(host).getBroadcastIntents();
        // The reply is the latest broadcast sent, and it is addressed to the module's package.
        Intent state = sent.get(sent.size() - 1);
        assertEquals(HookConfig.ACTION_STATE, state.getAction());
        assertEquals("com.example.norvivik", state.getPackage());
        // Each default is the opposite of the expected value, so a missing extra fails the check.
        assertFalse(state.getBooleanExtra(HookConfig.KEY_GLASS, true));
        assertEquals(20, state.getIntExtra(HookConfig.KEY_GLASS_BLUR, 0));
    }

    @Test
    public void hostColoursComeFromTheModuleSettings() throws Exception {
        java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("xposed");
        // The file sits under <dir>/<package>/shared_prefs/settings.xml, the layout the colour
        // scheme is expected to read.
        java.nio.file.Path prefs = dir.resolve("com.example.norvivik/shared_prefs/settings.xml");
        java.nio.file.Files.createDirectories(prefs.getParent());
        // Concatenating the int writes it as signed decimal, so 0xFF1A73E8 appears as -15043608.
        // Setting color_monet to false makes the seed decide the scheme.
        java.nio.file.Files.write(prefs, ("<map><boolean name=\"color_monet\" value=\"false\" />"
                + "<int name=\"color_seed\" value=\"" + 0xFF1A73E8 + "\" /></map>").getBytes());
        System.setProperty("xposed.data.dir", dir.toString());
        try {
            int primary = M3ColorScheme.forContext(RuntimeEnvironment.getApplication()).primary;
            assertEquals(M3ColorScheme.fromSeed(0xFF1A73E8, false).primary, primary);
            // Comparing with the default seed shows that the file's seed actually changed the
            // result.
            assertNotEquals(M3ColorScheme.fromSeed(M3ColorScheme.DEFAULT_SEED, false).primary, primary);
        } finally {
            // The property is cleared even on failure, so later tests don't read the temporary
            // directory.
            System.clearProperty("xposed.data.dir");
        }
    }

    @Test
    public void providerAnswersOneValueRowNullWhenMissing() {
        ConfigProvider provider = Robolectric.setupContentProvider(ConfigProvider.class,
                "io.github.example.norvivik.config");
        // The URI's last path segment is the key looked up in the provider's own settings
        // preferences.
        provider.getContext().getSharedPreferences("settings", 0).edit().putString("theme", "dark").commit();
        try (Cursor c = provider.query(Uri.parse("content://io.github.example.norvivik.config/theme"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("dark", c.getString(c.getColumnIndexOrThrow("value")));
        }
        try (Cursor c = provider.query(Uri.parse("content://io.github.example.norvivik.config/missing"), null, null, null, null)) {
            // A missing key still gives exactly one row, with null in its first column, rather
            // than an empty cursor.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertNull(c.getString(0));
        }
    }
}
