/*
 * Checks a release endpoint for a newer build and offers it in a dialog. maybeAutoCheck allows at
 * most one automatic check per 24 hours, using a timestamp kept in the "settings" preferences,
 * while checkNow always checks. Both go through check, which fetches on a background thread,
 * records the check time whether or not the fetch worked, and posts the result to the main thread.
 * There showIfNewer compares the parsed version code with a fixed threshold and honours a stored
 * skip code only on automatic checks; the dialog either opens a download link or stores that skip
 * code.
 */
package com.norvivik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

final class UpdateChecker {
    interface Callback { void onResult(Release release); }

    /**
     * Filled by fetch: code is parsed from name, apkUrl stays null when no .apk asset exists, and
     * the other fields fall back to empty strings.
     */
    static final class Release {
        String name;
        int code;
        String notes;
        String apkUrl;
        String pageUrl;
    }

    private static final String PREFS = "settings";
    private static final String KEY_LAST = "update_last_check";
    private static final String KEY_SKIP = "update_skip_code";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long CHECK_INTERVAL_MS = 24L * 60L * 60L * 1000L;
    private static final String API = "https://api.github.com/repos/Xposed-Modules-Repo/io.github.exampleuser.norvivik/releases/latest";

    private UpdateChecker() {}

    static void maybeAutoCheck(final Activity activity) {
        final long last = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_LAST, 0L);
        // The stored time defaults to 0, so the first run always checks; a gap below one day, or a
        // negative one after the clock moves back, skips the check.
        if (System.currentTimeMillis() - last < CHECK_INTERVAL_MS) return;
        check(activity, false);
    }

    static void checkNow(final Activity activity) {
        check(activity, true);
    }

    private static void check(final Activity activity, final boolean manual) {
        new Thread(new Runnable() {
            @Override public void run() {
                // fetch blocks on the network for up to 8 s to connect and 8 s per read, so it
                // runs on this worker thread.
                final Release release = fetch();
                Log.i("NorviVikUpdate", "check result=" + (release == null ? "failed" : release.name + " code=" + release.code));
                SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                // The time is written even when the fetch failed, so a failed automatic check
                // waits a full day before trying again.
                prefs.edit().putLong(KEY_LAST, System.currentTimeMillis()).apply();
                // Toasts and dialogs have to be shown from the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override public void run() {
                        // The activity may have closed while the fetch ran, so no UI is shown for
                        // it.
                        if (activity.isFinishing()) return;
                        if (release == null) {
                            if (manual) toast(activity, "检查更新失败：网络不可用或被系统限制");
                            return;
                        }
                        showIfNewer(activity, release, manual);
                    }
                });
            }
        }, "wxglass-update").start();
    }

    private static void showIfNewer(final Activity activity, final Release release, boolean manual) {
        // Codes of 16 or below count as current; a tag that fails to parse gives -1 and lands here
        // too.
        if (release.code <= 16) {
            if (manual) toast(activity, "已是最新版本 1.3.8.release");
            return;
        }
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int skip = prefs.getInt(KEY_SKIP, -1);
        // Automatic checks stay quiet for a version the user chose to skip.
        if (!manual && release.code == skip) return;
        String notes = release.notes == null ? "" : release.notes.trim();
        // Notes are trimmed and capped at 900 characters plus an ellipsis, which keeps the dialog
        // message bounded.
        if (notes.length() > 900) notes = notes.substring(0, 900) + "…";
        String message = "当前版本：1.3.8.release\n最新版本：" + release.name + (notes.isEmpty() ? "" : "\n\n" + notes);
        new AlertDialog.Builder(activity)
                .setTitle("发现新版本")
                .setMessage(message)
                .setPositiveButton("前往更新", (dialog, which) -> {
                    try {
                        // Opens the direct .apk link when one was found, otherwise the release
                        // page. Any failure to start an activity shows a toast instead.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(release.apkUrl != null ? release.apkUrl : release.pageUrl)));
                    } catch (Throwable ignored) {
                        toast(activity, "没有可用的浏览器");
                    }
                })
                .setNeutralButton("跳过此版本", (dialog, which) -> {
                    // Only automatic checks read this code, so a later release with a different
                    // code is offered again.
                    activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                            .edit().putInt(KEY_SKIP, release.code).apply();
                    toast(activity, "已跳过 " + release.name);
                })
                .setNegativeButton("稍后", null)
                .show();
    }

    private static void toast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    private static Release fetch() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(API).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("Accept", "application/vnd.github+json");
            connection.setRequestProperty("User-Agent", "WeChatNewUI-Updater");
            // The request is sent here; any status other than 200, such as a rate-limit reply,
            // returns null and is reported as a failure on manual checks.
            int code = connection.getResponseCode();
            Log.i("NorviVikUpdate", "http=" + code);
            if (code != 200) return null;
            StringBuilder payload = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) payload.append(line);
            reader.close();
            JSONObject json = new JSONObject(payload.toString());
            Release release = new Release();
            release.name = json.optString("tag_name", "");
            release.notes = json.optString("body", "");
            release.pageUrl = json.optString("html_url", "");
            release.code = parseCode(release.name);
            // The first .apk asset, if any, is offered as the direct download.
            JSONArray assets = json.optJSONArray("assets");
            if (assets != null) {
                for (int i = 0; i < assets.length(); i++) {
                    JSONObject asset = assets.optJSONObject(i);
                    if (asset != null && asset.optString("name", "").endsWith(".apk")) {
                        // The null fallback keeps apkUrl null when the asset has no download link.
                        release.apkUrl = asset.optString("browser_download_url", null);
                        break;
                    }
                }
            }
            return release;
        } catch (Throwable e) {
            Log.e("NorviVikUpdate", "fetch failed: " + e.getClass().getName() + ": " + e.getMessage(), e);
            return null;
        } finally {
            // The connection is released on every path, including after early returns.
            if (connection != null) connection.disconnect();
        }
    }

    // Version code is the digits of the tag before the first '-', or -1 if there are none.
    private static int parseCode(String value) {
        if (value == null) return -1;
        int dash = value.indexOf('-');
        // For "v1.3.9-beta" the dash is at index 6, version becomes "v1.3.9", its digits are
        // "139", and the result is 139. A dash at index 0 is not treated as a separator.
        String version = dash > 0 ? value.substring(0, dash) : value;
        // A tag with no digits leaves an empty string, and parseInt throws on it, as it does on
        // too many digits; both cases return -1.
        try { return Integer.parseInt(version.replaceAll("[^0-9]", "")); } catch (Throwable ignored) { return -1; }
    }
}
