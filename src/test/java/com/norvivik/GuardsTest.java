/*
 * Robolectric tests for UpdateChecker against a local HTTP server to which every https URL is
 * routed, and for ConflictGuard with only the packages the test installs. The checker's results
 * are read from the "settings" preferences, the latest toast and the latest alert dialog. Each
 * read comes after waitForCheck has seen the last-check time move and has idled the main looper.
 */
package com.norvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** The update check against a release API played on this machine, and the conflict guard with no LSPosed. */
@RunWith(RobolectricTestRunner.class)
public class GuardsTest {
    /**
     * This one server lives for the whole JVM, because the URL handler factory below points at its
     * port and can be set only once.
     */
    private static HttpServer server;
    /**
     * These fields are volatile because the server's own thread reads the status and body that the
     * test thread sets.
     */
    private static volatile int status;
    private static volatile String release;

    /** Answers the checker's https request from a local server with this status and JSON. */
    private static void serve(int code, String json) throws Exception {
        status = code;
        release = json;
        // Later calls only swap the status and body: URL.setURLStreamHandlerFactory throws an
        // Error if it is set twice in one JVM, so the server and the factory are made once.
        if (server != null) return;
        // Port 0 lets the system pick a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = release.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        // For https the factory returns a handler that opens plain http to the local server and
        // keeps the path and query from getFile; returning null for other protocols leaves their
        // default handlers in place.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL url) throws IOException {
                return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
            }
        });
    }

    private static long waitForCheck(SharedPreferences prefs, long before) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 s, for update_last_check to move off before,
        // then waits 100 ms more and idles the main looper so a dialog or toast posted from the
        // check's thread gets shown.
        for (int i = 0; i < 200 && prefs.getLong("update_last_check", before) == before; i++) Thread.sleep(50);
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        return prefs.getLong("update_last_check", before);
    }

    @Test
    public void failedCheckRecordsTheTimeShowsFailureAndWaitsADay() throws Exception {
        // A 403 answer with an empty JSON body makes the check fail, yet the check time is still
        // stored and a failure toast is shown.
        serve(403, "{}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences("settings", 0);

        UpdateChecker.checkNow(activity);
        assertNotEquals(0L, waitForCheck(prefs, 0L));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("检查更新失败"));

        // A check one second ago blocks the auto check, so the stored time is unchanged after 300
        // ms; a time 25 hours ago (90,000,000 ms) lets it run and store a new time.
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
    public void newerReleaseIsOfferedOpenedAndSkippedCurrentOneIsReported() throws Exception {
        // Tag 17-1.3.9 is offered as newer; only the second asset has a download URL, and the
        // positive button opens exactly that URL.
        serve(200, "{\"tag_name\":\"17-1.3.9\",\"body\":\"fixes\",\"html_url\":\"https://example.org/page\","
                + "\"assets\":[{\"name\":\"notes.txt\"},{\"name\":\"m.apk\",\"browser_download_url\":\"https://example.org/m.apk\"}]}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences("settings", 0);

        UpdateChecker.checkNow(activity);
        waitForCheck(prefs, 0L);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本", shadowOf(offer).getTitle().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("https://example.org/m.apk", shadowOf(activity).getNextStartedActivity().getDataString());

        // A second check offers the release again, and its neutral button stores 17, the number
        // before the dash in the tag, as update_skip_code.
        UpdateChecker.checkNow(activity);
        waitForCheck(prefs, prefs.getLong("update_last_check", 0L));
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        again.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(17, prefs.getInt("update_skip_code", -1));
        // The last check is reset to 0 so the auto check runs; getting the same dialog instance
        // back shows the skipped release was not offered again.
        prefs.edit().putLong("update_last_check", 0L).commit();
        UpdateChecker.maybeAutoCheck(activity);
        waitForCheck(prefs, 0L);
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());

        // With the server now answering 16-1.3.8, checkNow reports the current version in a toast
        // instead of opening a dialog.
        serve(200, "{\"tag_name\":\"16-1.3.8\"}");
        UpdateChecker.checkNow(activity);
        waitForCheck(prefs, prefs.getLong("update_last_check", 0L));
        assertEquals("已是最新版本 1.3.8.release", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void conflictNeedsTheOriginalInstalledAndLspctl() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With nothing installed, neither installed nor detect reports the package.
        assertFalse(ConflictGuard.installed(activity));
        assertFalse(ConflictGuard.detect(activity).installed);

        PackageInfo original = new PackageInfo();
        original.packageName = ConflictGuard.ORIGINAL;
        // Once the package named by ConflictGuard.ORIGINAL is installed, detect reports it, yet
        // conflict() is false and disableWeChatScope returns false, which the test name puts down
        // to lspctl not being present.
        shadowOf(activity.getPackageManager()).installPackage(original);
        ConflictGuard.Status status = ConflictGuard.detect(activity);
        assertTrue(status.installed);
        assertFalse(status.conflict());
        assertFalse(ConflictGuard.disableWeChatScope(activity));
    }
}
