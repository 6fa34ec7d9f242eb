package com.norvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** The update check and the conflict guard, on a machine with no network and no LSPosed. */
@RunWith(RobolectricTestRunner.class)
public class GuardsTest {
    private static long waitForCheck(SharedPreferences prefs, long before) throws InterruptedException {
        for (int i = 0; i < 200 && prefs.getLong("update_last_check", before) == before; i++) Thread.sleep(50);
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        return prefs.getLong("update_last_check", before);
    }

    @Test
    public void failedCheckRecordsTheTimeShowsFailureAndWaitsADay() throws Exception {
        // The release API is reached through a proxy on this machine where nothing listens.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences("settings", 0);

        UpdateChecker.checkNow(activity);
        assertNotEquals(0L, waitForCheck(prefs, 0L));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("检查更新失败"));

        long recent = System.currentTimeMillis() - 1000L;
        prefs.edit().putLong("update_last_check", recent).commit();
        UpdateChecker.maybeAutoCheck(activity);
        Thread.sleep(300);
        assertEquals(recent, prefs.getLong("update_last_check", 0L));

        long dayAgo = System.currentTimeMillis() - 25L * 60L * 60L * 1000L;
        prefs.edit().putLong("update_last_check", dayAgo).commit();
        UpdateChecker.maybeAutoCheck(activity);
        assertNotEquals(dayAgo, waitForCheck(prefs, dayAgo));
    }

    @Test
    public void conflictNeedsTheOriginalInstalledAndLspctl() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(ConflictGuard.installed(activity));
        assertFalse(ConflictGuard.detect(activity).installed);

        PackageInfo original = new PackageInfo();
        original.packageName = ConflictGuard.ORIGINAL;
        shadowOf(activity.getPackageManager()).installPackage(original);
        ConflictGuard.Status status = ConflictGuard.detect(activity);
        assertTrue(status.installed);
        assertFalse(status.conflict());
        assertFalse(ConflictGuard.disableWeChatScope(activity));
    }
}
