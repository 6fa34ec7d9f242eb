/*
 * Replaces the host app's home header with glass chips and, optionally, a category page and
 * category bar over its conversation list, using Xposed reflection and view-tree searches by class
 * name. attach creates one hook per Activity and install retries until an ActionBarContainer
 * exists; tryInstall then hides the native bars, adds a top FrameLayout overlay of GlassChipViews
 * and liquid or blur pills, and starts a 600 ms tick. Each tick hides the bars again, refills the
 * category page from ConversationIndex, detects the mini-program desktop and calls updateGeometry
 * only when a size signature changes. Static fields hold the tab state shared by all hooks, and
 * destroy, reached through detach, stops the loop and shows the native bars again.
 */
package com.norvivik;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norvivik.liquid.LiquidPanelFactory;
import com.norvivik.m3.M3ColorScheme;
import com.norvivik.m3.M3Theme;

import de.robv.android.xposed.XposedHelpers;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Constructed only by attach, so each Activity gets at most one hook. Nearly every instance method
 * reads views cached by tryInstall, so they assume install has already run.
 */
public final class HomeGlassHook {

    private static final String TAG = "NorviVikHome";
    /**
     * Maps each Activity to its hook. attach and detach keep it current, and onBottomTab and the
     * config-change callback walk every hook stored here.
     */
    private static final Map<Activity, HomeGlassHook> INSTANCES = new WeakHashMap<>();
    /**
     * Last positive tab reported by onBottomTab. restoreLastTab acts on it only when it is 1 to 3.
     */
    private static int lastTab = -1;
    private static final boolean DEBUG_HIDE_OVERLAY = false;

    /**
     * Tab index shared by all hooks, -1 while unknown. onBottomTab writes it, and updateTabState
     * overwrites it with the pager's current item, so it tracks the pager as well.
     */
    private static volatile int bottomTab = -1;
    /**
     * Uptime deadline, set 2500 ms after each launcher resume by onLauncherResume.
     */
    private static volatile long resumeGraceUntil;
    /**
     * Set to true only by switchToNativePage and read through isNativeBarAllowed.
     */
    private static volatile boolean nativeBarAllowed;
    /**
     * Last tab view passed to applyBottomTabTheme. applyConfig can re-theme with a null argument,
     * and restoreTabOnResume can call setTo on it. Being weak, it yields null once that view is
     * collected.
     */
    private static WeakReference<Object> bottomTabView;
    /**
     * Lowercase substrings, tested by hasVisibleExcludedSurface against each class name after it
     * is lowercased with Locale.ROOT.
     */
    private static final String[] EXCLUDED_SURFACES = {
            "brandservice", "serviceaccount", "sns", "webview", "appbrand",
    };

    // Recolors WeChat's bottom tab view; field names are WeChat's obfuscated ones.
    public static void applyBottomTabTheme(Object tabView, int selected) {
        // A non-null argument replaces the remembered view. A null argument falls back to the
        // remembered one, and the method returns early if that is gone or is not a View.
        Object view = tabView;
        if (tabView != null) bottomTabView = new WeakReference<>(tabView);
        if (tabView == null) view = bottomTabView == null ? null : bottomTabView.get();
        if (!(view instanceof View)) return;
        try {
            // Colours come from the M3 scheme: primary for the selected tab and onSurfaceVariant
            // otherwise.
            M3ColorScheme scheme = M3Theme.colors(((View) view).getContext());
            int on = scheme.primary;
            int off = scheme.onSurfaceVariant;
            // Shift binds tighter than &, so each line reads (on >> 16) & 0xff and alpha is
            // dropped. For 0xFF6750A4 this gives 0x67, 0x50 and 0xA4.
            int onR = on >> 16 & 0xff;
            int onG = on >> 8 & 0xff;
            int onB = on & 0xff;
            int offR = off >> 16 & 0xff;
            int offG = off >> 8 & 0xff;
            int offB = off & 0xff;
            XposedHelpers.setIntField(view, "m", on);
            XposedHelpers.setIntField(view, "n", onR);
            XposedHelpers.setIntField(view, "o", onG);
            XposedHelpers.setIntField(view, "p", onB);
            XposedHelpers.setIntField(view, "q", off);
            XposedHelpers.setIntField(view, "r", offR);
            XposedHelpers.setIntField(view, "s", offG);
            XposedHelpers.setIntField(view, "t", offB);
            // Per-channel selected minus unselected values, which can be negative. Example:
            // primary 0xFF6750A4 and off 0xFF49454F give u=30, v=11 and w=85.
            XposedHelpers.setIntField(view, "u", onR - offR);
            XposedHelpers.setIntField(view, "v", onG - offG);
            XposedHelpers.setIntField(view, "w", onB - offB);
            // Item i is checked against selected by its place in this array, so index 1 means the
            // item held in field h, not g.
            String[] items = {"f", "h", "g", "i"};
            for (int i = 0; i < 4; i++) {
                Object item = XposedHelpers.getObjectField(view, items[i]);
                // A missing item skips only that slot. An exception from any reflective read ends
                // the whole pass in the catch below, and colours already written stay.
                if (item == null) continue;
                TextView label = (TextView) XposedHelpers.getObjectField(item, "f");
                if (label != null) label.setTextColor(i == selected ? on : off);
                Object icon = XposedHelpers.getObjectField(item, "e");
                if (icon == null) continue;
                Object selectedPaint = XposedHelpers.getObjectField(icon, "m");
                Object normalPaint = XposedHelpers.getObjectField(icon, "n");
                // SRC_ATOP recolours only the opaque pixels and keeps the icon's alpha shape. The
                // selected paint gets primary only on the selected tab, and the normal paint
                // always gets onSurfaceVariant.
                if (selectedPaint instanceof Paint) {
                    ((Paint) selectedPaint).setColorFilter(new PorterDuffColorFilter(
                            i == selected ? scheme.primary : scheme.onSurfaceVariant, PorterDuff.Mode.SRC_ATOP));
                }
                if (normalPaint instanceof Paint) {
                    ((Paint) normalPaint).setColorFilter(new PorterDuffColorFilter(
                            scheme.onSurfaceVariant, PorterDuff.Mode.SRC_ATOP));
                }
                // Paints were changed in place, so the icon must be invalidated to draw the new
                // filters.
                if (icon instanceof View) ((View) icon).invalidate();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * lastTab is updated even when the tab is unchanged. Only a real change refreshes every hook,
     * and each refresh sits in its own try so one failing hook does not stop the rest.
     */
    public static void onBottomTab(int tab) {
        Log.i(TAG, "setTo " + tab + " (prev bottomTab=" + bottomTab + ")");
        if (tab > 0) lastTab = tab;
        if (bottomTab == tab) return;
        bottomTab = tab;
        for (HomeGlassHook h : INSTANCES.values()) {
            try { h.updateTabState(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Returns the remembered tab only when it is positive and the launcher was paused less than 30
     * minutes ago (30 * 60000 = 1,800,000 ms). A zero pause time, set on resume, always gives -1.
     */
    public static int tabToKeepOnProgrammaticZero(View tabView) {
        if (bottomTab <= 0) return -1;
        long t = leftLauncherAt;
        if (t == 0 || SystemClock.uptimeMillis() - t > 30 * 60_000L) return -1;
        return bottomTab;
    }

    /**
     * Uptime at which the launcher was last paused. It is 0 after a resume, which
     * tabToKeepOnProgrammaticZero treats as 'not away'.
     */
    private static volatile long leftLauncherAt;

    static void onLauncherPause() {
        leftLauncherAt = SystemClock.uptimeMillis();
    }

    /**
     * Called through reapplyStatusBar. It clears the pause time and opens a 2.5 s grace window.
     */
    private static void onLauncherResume() {
        leftLauncherAt = 0;
        resumeGraceUntil = SystemClock.uptimeMillis() + 2500;
    }

    /**
     * Acts only when the pager sits on tab 0. A non-Integer result from getCurrentItem counts as
     * 0. The jump uses setCurrentItem without smooth scrolling.
     */
    private void restoreLastTab() {
        if (pagerView == null || lastTab <= 0 || lastTab > 3) return;
        try {
            Object cur = XposedHelpers.callMethod(pagerView, "getCurrentItem");
            if ((cur instanceof Integer ? (int) cur : 0) != 0) return;
            XposedHelpers.callMethod(pagerView, "setCurrentItem", lastTab, false);
            Log.i(TAG, "restore last tab " + lastTab);
        } catch (Throwable ignored) {}
    }

    static boolean isNativeBarAllowed() { return nativeBarAllowed; }

    private final Activity activity;
    /**
     * Chip fill and border colours are fixed at construction from night mode. A theme change
     * afterwards does not update them.
     */
    private final int tint;
    private final int border;

    private View decor;
    private View actionBar;
    private View toolbar;
    private View titleView;
    private View leftView;
    private View rightView;
    private View searchView;
    private View plusView;
    private View frostedContent;
    private GlassChipView leftChip;
    private GlassChipView searchChip;
    private GlassChipView plusChip;
    private GlassChipView scanChip;
    private GlassChipView titleChip;
    /**
     * Views and texts for the device and note rows, found by scanNativeRows and passed to the
     * category page as header texts. openEntry clicks the cached note row.
     */
    private View nativeDeviceRow, nativeNoteRow;
    private String nativeDeviceText, nativeNoteText;
    private int nativeRowTries;
    private ListView homeListView;
    private boolean legacyRemoved;
    private FrameLayout overlay;
    /**
     * First view whose class name contains ViewPager, searched depth first from the decor. Tab
     * index reads go through its getCurrentItem method by reflection.
     */
    private View pagerView;
    private GlassRenderer renderer;
    private GlassLayerView glassLayer;
    private View topMask;
    /**
     * First RecyclerView under the content view, set by setupList. Its top padding feeds the
     * geometry signature, and its bottom padding is kept in listBaseBottom.
     */
    private View list;
    private int listBaseTop;
    /**
     * Bottom of the native action bar at install. After tryInstall it is always positive, which
     * decides the tab-0 branch of listTopInset.
     */
    private int legacyTopInset;
    private int listBaseBottom;
    private int actionBarHeight;
    private HomeCategoryBar categoryBar;
    private HomeCategoryPage categoryPage;
    private long lastIndexRefresh;
    private long lastPullDownAt;
    private long lastWalletScan;
    private M3PageHost pages;
    /**
     * 0 on the chat tab and 1 on the other tabs, set in updateTabState. updateGeometry stops
     * before laying out chips when it is 2.
     */
    private int tabMode;
    // View tag key marking bars that already carry the layout guard.
    private static final int BAR_GUARD_TAG_KEY = 2131392376;
    private int tickCount;
    private boolean installed;
    private long attachedAt;
    private int miniHits;
    private boolean miniProgramShown;
    private boolean homeWallLoop;
    private int homeWallTicks;
    private View taskBarContainer;
    private boolean taskBarSuppressed;
    /**
     * -1 can never equal a real index version, so the first loaded index always fills the category
     * page.
     */
    private int lastIndexVersion = -1;

    /**
     * Baseline for maybeUpdateGeometry. tryInstall sets it right after its own updateGeometry, so
     * the first tick does not redo that layout.
     */
    private long lastGeometrySignature = Long.MIN_VALUE;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Main-thread loop that reposts itself every 600 ms. Each pass keeps the bars hidden, syncs
     * the category page and index, tracks the mini-program state, captures wallet data and finally
     * checks geometry.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // destroy clears installed, so a callback already queued ends here without reposting.
            if (!installed) return;
            keepNativeBarHidden();
            suppressTaskBarHeader();
            clearStatusBarScrim();

            if (tabMode == 0) {
                paintStatusStrip();
            }
            if (homeListView != null) HomeConversationFilter.attach(homeListView);
            // The page is refilled on its first fill, when the index version changes, or when it
            // has lost its rows. A background index refresh runs at most once per 2.5 s.
            if (categoryPage != null && ConversationIndex.loaded()) {
                int v = ConversationIndex.version();
                if (!categoryPageFilled || v != lastIndexVersion || !categoryPage.hasRows()) {
                    categoryPageFilled = true;
                    lastIndexVersion = v;
                    categoryPage.show(HomeConversationFilter.mode());
                }
                long now = SystemClock.uptimeMillis();
                if (now - lastIndexRefresh > 2500) {
                    lastIndexRefresh = now;
                    // A new thread is started for each refresh, so the index refresh runs off the
                    // main thread.
                    new Thread(new Runnable() { @Override public void run() {
                        ConversationIndex.refresh();
                    } }, "wxglass-refresh").start();
                }
            }
            scanNativeRows();
            // The mini-program state flips to shown only once the hook is older than 2.5 s and two
            // ticks in a row (about 1.2 s) have seen it. A single miss resets the count. Example:
            // hits at 3.0 s and 3.6 s mark it shown on the second tick.
            long age = SystemClock.uptimeMillis() - attachedAt;
            boolean mini = isMiniProgramSurface();
            miniHits = mini ? miniHits + 1 : 0;
            boolean shown = age > 2500 && miniHits >= 2;
            if (shown != miniProgramShown) {
                miniProgramShown = shown;
                Log.i("NorviVik", "HL mini=" + shown
                        + " hits=" + miniHits + " taskTop=" + taskBarTop()
                        + " first=" + (homeListView == null ? -1 : homeListView.getFirstVisiblePosition()));
                // updateTabState hides the overlay while miniProgramShown is true and shows it
                // again once it clears.
                updateTabState();
            }
            refreshNativeBars();
            // Wallet capture runs only when the balance card is enabled, and at most every 2.5 s.
            if (decor != null && HookConfig.balanceCardEnabled(activity)) {
                long t = SystemClock.uptimeMillis();
                if (t - lastWalletScan > 2500) {
                    lastWalletScan = t;
                    WalletBalanceCache.capture(activity, decor);
                }
            }
            maybeUpdateGeometry();
            handler.postDelayed(this, 600);
        }
    };
    /**
     * Shared by every guarded bar. Each layout pass of such a bar forces it back to GONE with
     * alpha 0, so the host cannot show it again by laying it out.
     */
    private final View.OnLayoutChangeListener barGuardListener = new View.OnLayoutChangeListener() {
        @Override public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                             int ol, int ot, int or, int ob) {
            if (v.getVisibility() != View.GONE) v.setVisibility(View.GONE);
            if (v.getAlpha() != 0f) v.setAlpha(0f);
        }
    };
    private boolean categoryPageFilled;
    private int headerTextTries;
    private int attempts;

    private HomeGlassHook(Activity activity) {
        this.activity = activity;
        boolean night = Ui.isNight(activity);
        // Night mode gives a dark grey fill with a 10% white border, day mode white with a 10%
        // black border. These are the alpha 0x1A values.
        this.tint = night ? 0xFF2C2C2C : 0xFFFFFFFF;
        this.border = night ? 0x1AFFFFFF : 0x1A000000;
    }

    /**
     * Works only on the first pager page and passes its width, so only full-width strips the
     * height of the status bar lose their colour.
     */
    private void paintStatusStrip() {
        if (decor == null || pagerView == null || !(pagerView instanceof ViewGroup)) return;
        try {
            ViewGroup pager = (ViewGroup) pagerView;
            if (pager.getChildCount() == 0) return;
            View home = pager.getChildAt(0);
            clearStrips(home, Ui.statusBarHeight(decor), home.getWidth(), 0);
        } catch (Throwable ignored) {}
    }

    /**
     * A view matches when it is within 4 px of both the status-bar height and the given width.
     * Example: with status 72 and width 1080, a 1078x70 view matches and a 1080x80 one does not.
     * Only ColorDrawable backgrounds are cleared, a match is not searched further, and depth stops
     * at 9.
     */
    private void clearStrips(View v, int statusH, int screenW, int depth) {
        if (v == null || depth > 9) return;
        if (v.getWidth() > 0 && v.getHeight() > 0
                && Math.abs(v.getHeight() - statusH) <= 4
                && Math.abs(v.getWidth() - screenW) <= 4) {
            Drawable bg = v.getBackground();
            if ((bg instanceof ColorDrawable) && ((ColorDrawable) bg).getColor() != 0x00000000) {
                v.setBackgroundColor(0x00000000);
            }
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) clearStrips(g.getChildAt(i), statusH, screenW, depth + 1);
        }
    }

    private void keepNativeBarHidden() {
        suppressNativeBars(decor);
        // Raising the overlay keeps the chips above any view the host added to the decor after it.
        if (overlay != null && overlay.getParent() instanceof ViewGroup) overlay.bringToFront();
    }

    private void maybeUpdateGeometry() {
        // Any change in decor size, bar width, height or top, list top padding, tabMode or toolbar
        // visibility changes the signature and triggers a full updateGeometry. Other changes do
        // not.
        long sig = geometrySignature();
        if (sig == lastGeometrySignature) return;
        lastGeometrySignature = sig;
        updateGeometry();
    }

    private long geometrySignature() {
        // The values are folded as a base-31 polynomial in long arithmetic, and a missing view
        // counts as 0.
        long sig = decor == null ? 0 : decor.getWidth();
        sig = 31L * sig + (decor == null ? 0 : decor.getHeight());
        sig = 31L * sig + (actionBar == null ? 0 : actionBar.getWidth());
        sig = 31L * sig + (actionBar == null ? 0 : actionBar.getHeight());
        sig = 31L * sig + (actionBar == null ? 0 : actionBar.getTop());
        sig = 31L * sig + (list == null ? 0 : list.getPaddingTop());
        sig = 31L * sig + tabMode;
        sig = 31L * sig + (toolbar == null ? 0 : toolbar.getVisibility());
        return sig;
    }

    /**
     * A repeat call for an Activity that is already hooked only refreshes tab state and bar
     * hiding. A first call registers the hook before install starts.
     */
    static void attach(Activity activity) {
        if (activity == null) return;
        HomeGlassHook existing = INSTANCES.get(activity);
        if (existing != null) {
            existing.updateTabState();
            existing.keepNativeBarHidden();
            return;
        }
        HomeGlassHook hook = new HomeGlassHook(activity);
        INSTANCES.put(activity, hook);
        hook.install();
    }

    /**
     * Removing the hook first means later attach calls for the same Activity build a new hook.
     */
    static void detach(Activity activity) {
        HomeGlassHook hook = INSTANCES.remove(activity);
        if (hook != null) {
            hook.destroy();
        }
    }

    /**
     * Always marks the launcher as resumed. The status bar is reset without clearing backgrounds
     * only while the tab is 0 or unknown, so other tabs keep their bar look.
     */
    static void reapplyStatusBar(Activity activity) {
        onLauncherResume();
        HomeGlassHook hook = INSTANCES.get(activity);
        if (hook != null) { if (bottomTab <= 0) hook.applyStatusBar(false); hook.logResumeState(); }
    }

    /**
     * Diagnostic only: logs every pager in the decor, with its current item, child count and
     * screen position. The hook's own pager is starred.
     */
    private void logAllPagers() {
        if (decor == null) return;
        StringBuilder sb = new StringBuilder("pagers:");
        collectPagers(decor, 0, sb);
        Log.i(TAG, sb.toString());
    }

    /**
     * Depth is capped at 30. Children of a matching pager are still searched, so nested pagers are
     * listed too.
     */
    private void collectPagers(View v, int depth, StringBuilder sb) {
        if (v == null || depth > 30) return;
        String cls = v.getClass().getName();
        if (cls.contains("ViewPager")) {
            int cur = -1;
            try { Object c = XposedHelpers.callMethod(v, "getCurrentItem");
                if (c instanceof Integer) cur = (Integer) c; } catch (Throwable ignored) {}
            int n = v instanceof ViewGroup ? ((ViewGroup) v).getChildCount() : -1;
            int[] p = new int[2]; v.getLocationOnScreen(p);
            sb.append(' ').append(v.getClass().getSimpleName()).append('#')
              .append(Integer.toHexString(v.getId())).append('@').append(p[0]).append(',').append(p[1])
              .append(" cur=").append(cur).append(" n=").append(n)
              .append(v == pagerView ? "*" : "");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectPagers(g.getChildAt(i), depth + 1, sb);
        }
    }

    /**
     * Diagnostic dump of action, flags, data and every extra of an Intent. A null intent is logged
     * as such.
     */
    static void logIntent(Intent it, String tag) {
        if (it == null) { Log.i(TAG, tag + " intent=null"); return; }
        StringBuilder sb = new StringBuilder(tag).append(" action=").append(it.getAction())
                .append(" flags=0x").append(Integer.toHexString(it.getFlags()))
                .append(" data=").append(it.getDataString());
        Bundle ex = it.getExtras();
        if (ex != null) for (String k : ex.keySet()) sb.append(' ').append(k).append('=').append(ex.get(k));
        Log.i(TAG, sb.toString());
    }

    private void logResumeState() {
        logAllPagers();
        int cur = -1;
        if (pagerView != null) { try { Object c = XposedHelpers.callMethod(pagerView, "getCurrentItem");
            if (c instanceof Integer) cur = (Integer) c; } catch (Throwable ignored) {} }
        Log.i(TAG, "resume tab=" + cur + " bottomTab=" + bottomTab + " (wechat-managed)");
    }

    /**
     * Restores only when the pager shows tab 0 while a positive tab is remembered. The remembered
     * tab view's setTo is preferred, and the pager is set directly, without smooth scroll, once
     * that view is gone.
     */
    private void restoreTabOnResume() {
        if (pagerView == null) return;
        logAllPagers();
        try {
            Object c = XposedHelpers.callMethod(pagerView, "getCurrentItem");
            int cur = c instanceof Integer ? (Integer) c : 0;
            Log.i(TAG, "resume tab=" + cur + " bottomTab=" + bottomTab);
            if (bottomTab > 0 && cur != bottomTab && cur == 0) {
                Object tabView = bottomTabView == null ? null : bottomTabView.get();
                if (tabView != null) {
                    XposedHelpers.callMethod(tabView, "setTo", bottomTab);
                } else {
                    XposedHelpers.callMethod(pagerView, "setCurrentItem", bottomTab, false);
                }
                Log.i(TAG, "resume restore tab " + bottomTab
                        + " via=" + (tabView != null ? "tabView" : "pager"));
            }
        } catch (Throwable ignored) {}
    }

    private void refreshNativeBars() {
        // Called from the pre-draw listener and from the tick, so any exception is swallowed to
        // keep drawing and the loop going.
        try { suppressNativeBars(decor); } catch (Throwable ignored) {}
    }

    /**
     * Bars are matched by class name. The guard listener is attached once per view through the
     * tag. A new ActionBarContainer replaces the cached one only when the cached one is missing or
     * detached.
     */
    private void suppressNativeBars(View v) {
        if (v == null) return;
        String cls = v.getClass().getName();
        if (cls.contains("ActionBarContainer") || cls.endsWith(".Toolbar")
                || cls.contains("ActionMenuView")) {
            if (v.getVisibility() != View.GONE) v.setVisibility(View.GONE);
            if (v.getAlpha() != 0f) v.setAlpha(0f);
            Object guardTag = v.getTag(BAR_GUARD_TAG_KEY);
            if (!Boolean.TRUE.equals(guardTag)) {
                v.setTag(BAR_GUARD_TAG_KEY, Boolean.TRUE);
                v.addOnLayoutChangeListener(barGuardListener);
            }
            if (cls.contains("ActionBarContainer") && (actionBar == null || !actionBar.isAttachedToWindow()))
                actionBar = v;
        }
        // Recursion stops at list, page and liquid host containers, so bars inside them are left
        // as they are and large list subtrees are not walked. A matched bar itself is still
        // descended into.
        if (cls.contains("ListView") || cls.contains("RecyclerView")
                || cls.contains("M3ContactsPage") || cls.contains("M3GridPage")
                || cls.contains("HomeCategoryPage")
                || cls.contains("LiquidGlassHostLayout")) return;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) suppressNativeBars(g.getChildAt(i));
        }
    }

    /**
     * Nothing happens without a window decor. The first attempt is posted so it runs after the
     * current layout.
     */
    private void install() {
        decor = activity.getWindow() == null ? null : activity.getWindow().getDecorView();
        if (decor == null) return;

        Runnable installRunnable = new Runnable() {
            @Override public void run() {
                if (tryInstall()) return;
                attempts++;
                // Up to 20 attempts are made, the first posted at once and 19 more every 150 ms,
                // about 2.85 s in total. After that the hook stays uninstalled.
                if (attempts < 20) decor.postDelayed(this, 150);
            }
        };
        decor.post(installRunnable);
    }

    /**
     * Builds everything in one pass once the appcompat ActionBarContainer exists, and returns
     * false so install retries while it is absent. The order matters: bars and views are found
     * first, then the overlay and chips, then lists and category views, then the first layout and
     * the tick.
     */
    private boolean tryInstall() {
        if (installed) return true;
        View bar = Ui.findByClass(decor, "androidx.appcompat.widget.ActionBarContainer");
        if (bar == null) return false;

        actionBar = bar;
        // Hides the bar and its toolbar again after every layout in which the host made it
        // visible.
        actionBar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                if (actionBar != null && actionBar.getVisibility() != View.GONE) {
                    actionBar.setAlpha(0f);
                    actionBar.setVisibility(View.GONE);
                    if (toolbar != null && toolbar != actionBar) toolbar.setVisibility(View.GONE);
                }
            }
        });
        // Runs suppression before every frame of the decor, so a bar shown in between never draws.
        decor.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() { refreshNativeBars(); return true; }
        });
        if (pagerView == null) pagerView = findViewPager(decor);
        toolbar = Ui.findByClass(bar, "androidx.appcompat.widget.Toolbar");
        // When no Toolbar class is found the container itself stands in, and title and menu
        // searches then run inside it.
        if (toolbar == null) toolbar = bar;
        // This first call also clears the decor, content, frosted and list backgrounds. Later
        // calls with false leave them alone.
        applyStatusBar();
        Ui.clearActionBarBackground(actionBar);
        Ui.transparent(toolbar);
        titleView = findTitleView();

        leftView = findLeftView();
        rightView = findRightView();
        Ui.transparent(leftView);
        // The children of the toolbar view with this resource id are taken as search (index 0) and
        // plus (index 1), and their icons and clicks are copied onto the chips.
        View action = toolbar.findViewById(2131367998);
        if (action instanceof ViewGroup) {
            ViewGroup actionMenu = (ViewGroup) action;
            if (actionMenu.getChildCount() > 0) searchView = actionMenu.getChildAt(0);
            if (actionMenu.getChildCount() > 1) plusView = actionMenu.getChildAt(1);
        }

        frostedContent = Ui.findByClass(decor, "com.tencent.mm.ui.FrostedContentView");
        Log.i("NorviVikFrost", "find frost=" + (frostedContent == null ? "null" : frostedContent.getClass().getName()));

        // The config-change callback re-applies config on every registered hook, one try per hook.
        HookConfig.installReceiver(activity);
        HookConfig.setOnChange(new Runnable() { @Override public void run() {
            for (HomeGlassHook h : INSTANCES.values()) { try { h.applyConfig(); } catch (Throwable ignored) {} }
        } });
        renderer = new GlassRenderer(decor);
        renderer.setGlassEnabled(HookConfig.glassEnabled(activity));

        // Without a measured bar the height falls back to 56 dp plus the status bar.
        actionBarHeight = actionBar.getHeight() > 0
                ? actionBar.getHeight()
                : Ui.dp(activity, 56) + Ui.statusBarHeight(decor);
        int rawTop = actionBar.getTop() + actionBar.getHeight();
        // rawTop is the bar's bottom edge. When it is below the bar height (bar not laid out yet),
        // height plus status bar is used. Example: height 0 at density 2.625 with status 72 gives
        // actionBarHeight 147+72=219 and an inset of 219+72=291.
        legacyTopInset = rawTop >= actionBarHeight ? rawTop : actionBarHeight + Ui.statusBarHeight(decor);
        if (legacyTopInset <= 0) legacyTopInset = Ui.dp(activity, 80);
        actionBar.setAlpha(0f);
        disableWindowContentOverlay();

        int chip = Ui.dp(activity, 40);
        // Top-anchored overlay sized to the bar. clipChildren is off so pills and chips may draw
        // past their bounds.
        overlay = new FrameLayout(activity);
        overlay.setClipChildren(false);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, actionBarHeight);
        lp.gravity = Gravity.TOP;
        ((ViewGroup) decor).addView(overlay, lp);

        // Every chip gets a corner radius of half its 40 dp size, which makes it round.
        leftChip = new GlassChipView(activity, renderer, chip / 2f, tint, border);
        searchChip = new GlassChipView(activity, renderer, chip / 2f, tint, border);
        plusChip = new GlassChipView(activity, renderer, chip / 2f, tint, border);
        scanChip = new GlassChipView(activity, renderer, chip / 2f, tint, border);
        // Icons are copied from the native left, search and plus views and tinted for the theme.
        // The scan icon is drawn locally because it has no native source.
        leftChip.setIcon(copyIcon(leftView, Ui.isNight(activity)), Ui.dp(activity, 22));
        searchChip.setIcon(copyIcon(searchView, Ui.isNight(activity)), Ui.dp(activity, 22));
        plusChip.setIcon(copyIcon(plusView, Ui.isNight(activity)), Ui.dp(activity, 22));
        scanChip.setIcon(scanIcon(Ui.isNight(activity)), Ui.dp(activity, 22));
        clickThrough(leftChip, leftView);
        clickThrough(searchChip, searchView);
        clickThrough(plusChip, plusView);
        scanChip.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { openScan(); } });
        renderer.setHiddenViews(overlay);
        // addChip inserts at index 0, so each later chip sits below the earlier ones. The title
        // chip, added last, ends up lowest.
        addChip(overlay, searchChip, chip);
        addChip(overlay, plusChip, chip);
        addChip(overlay, scanChip, chip);
        titleChip = new GlassChipView(activity, renderer, chip / 2f, tint, border);
        addChip(overlay, titleChip, chip);
        // Each visible chip is registered with the renderer both as a skip target and as a client.
        renderer.addSkipTarget(titleChip);
        renderer.addClient(titleChip);
        renderer.addSkipTarget(searchChip);
        renderer.addSkipTarget(plusChip);
        renderer.addSkipTarget(scanChip);
        renderer.addClient(searchChip);
        renderer.addClient(plusChip);
        renderer.addClient(scanChip);
        // Bar layout changes can move chip positions, so they go through the signature check.
        actionBar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int l, int t, int r, int b,
                                                 int ol, int ot, int or, int ob) {
                maybeUpdateGeometry();
            }
        });
        // Loop that reposts itself every 120 ms while decor is set. It does work only while the
        // Activity has window focus, then turns off wallpaper capture and forces a recapture of
        // every decor child.
        if (!homeWallLoop) {
            homeWallLoop = true;
            decor.postDelayed(new Runnable() { @Override public void run() {
                if (activity != null && activity.hasWindowFocus()) {
                    LiquidPanelFactory.enableCaptureWallpaper(false);
                    if (decor instanceof ViewGroup) {
                        ViewGroup g = (ViewGroup) decor;
                        for (int i = 0; i < g.getChildCount(); i++)
                            LiquidPanelFactory.forceRecapture(g.getChildAt(i));
                    }
                    homeWallTicks++;
                }
                if (decor != null) decor.postDelayed(this, 120);
            } }, 500);
        }
        LiquidPanelFactory.enableCaptureWallpaper(false);
        Log.i("NorviVik", "CB scope home page OFF");
        enableOverlay();
        final Activity act = activity;
        final ViewGroup overlayRef = overlay;
        // Posted so the chips have been laid out and have sizes. A liquid pill, tagged with its chip
        // so syncChipLiquid keeps it in step, is placed under each sized chip that has none yet,
        // with the category page as backdrop when there is one and otherwise the visible list.
        // Failures are logged per chip.
        if (overlayRef != null) overlayRef.post(new Runnable() { @Override public void run() {
            View[] chips = {titleChip, searchChip, plusChip, scanChip};
            ViewGroup backdrop = categoryPage != null ? categoryPage : findVisibleList(decor);
            if (backdrop == null) return;
            for (View b : chips) {
                if (b == null || b.getWidth() <= 0 || b.getHeight() <= 0) continue;
                if (Ui.childTagged(overlayRef, b) != null) continue;
                try {
                    LiquidPanelFactory.setWallpaperEnabled(backdrop, false);
                    Log.i("NorviVik", "CB scope home OFF " + backdrop.getClass().getSimpleName()
                        + "@" + System.identityHashCode(backdrop));
                    View pill = LiquidPanelFactory
                            .create(act, backdrop, act.getResources().getDisplayMetrics().density, Ui.isNight(act));
                    if (pill == null) continue;
                    pill.setTag(b);
                    FrameLayout.LayoutParams olp = new FrameLayout.LayoutParams(b.getWidth(), b.getHeight());
                    olp.leftMargin = b.getLeft();
                    olp.topMargin = b.getTop();
                    overlayRef.addView(pill, 0, olp);
                    Log.i("NorviVik", "HL liquid pill " + b.getWidth() + "x" + b.getHeight());
                } catch (Throwable t) { Log.e("NorviVik", "HL liquid pill fail", t); }
            }
        } });
        forceContentBehindTop();

        // The list must be resolved before installCategoryPage, which needs homeListView. The
        // category bar comes after the page because in non-native mode the page is its backdrop.
        setupList();
        resolveHomeList();
        if (!HookConfig.nativeList(activity)) installCategoryPage();
        installCategoryBar();

        pages = new M3PageHost(activity, pagerView);
        final ClassLoader indexLoader = activity.getClassLoader();
        // The conversation index loads 2.5 s after install on its own thread, with the Activity's
        // class loader.
        decor.postDelayed(new Runnable() { @Override public void run() {
            new Thread(new Runnable() { @Override public void run() {
                ConversationIndex.load(indexLoader);
            } }, "wxglass-index").start();
        } }, 2500);
        if (list != null && list.getParent() instanceof ViewGroup) {
            renderer.setBackdrop((ViewGroup) list.getParent());
        }
        // Blur pills are added only when the list is a ViewGroup, an overlay exists and glass is
        // enabled.
        if (list instanceof ViewGroup && overlay != null && HookConfig.glassEnabled(activity)) {
            renderer.setLayerMode(true);
            boolean night = Ui.isNight(activity);
            // Light title text means a dark theme: the low 24 bits are compared as a packed RGB
            // number, so 0xFFE0E0E0 (0xE0E0E0 > 0x999999) counts as night. Night gets a 20% black
            // tint, day a 20% white one.
            if (titleView instanceof TextView) night = (((TextView) titleView).getCurrentTextColor() & 0x00FFFFFF) > 0x00999999;
            final int tintColor = night ? 0x33000000 : 0x33FFFFFF;
            Log.i("NorviVik", "HL theme dark=" + night + " tint=" + Integer.toHexString(tintColor));
            final View[] orphans = new View[]{titleChip, searchChip, plusChip, scanChip};
            // Blur pills go in at index 0 under everything, then the four chips are raised above
            // them.
            overlay.post(new Runnable() { @Override public void run() {
                boolean any = false;
                for (View b : orphans) {
                    if (b == null || b.getWidth() <= 0 || b.getHeight() <= 0) continue;
                    View pill = WeChatBlurBar.create(activity, (ViewGroup) decor,
                            b.getWidth(), b.getHeight(), tintColor);
                    if (pill == null) continue;
                    FrameLayout.LayoutParams olp = new FrameLayout.LayoutParams(b.getWidth(), b.getHeight());
                    olp.leftMargin = b.getLeft();
                    olp.topMargin = b.getTop();
                    overlay.addView(pill, 0, olp);
                    any = true;
                }
                overlay.bringChildToFront(titleChip);
                overlay.bringChildToFront(searchChip);
                overlay.bringChildToFront(plusChip);
                overlay.bringChildToFront(scanChip);
                Log.i("NorviVik", "HL blur chips any=" + any);
            } });
        }
        decor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                if (renderer != null) renderer.requestUpdate();
            }
        });
        // Installation counts as complete here, and attachedAt starts the 2.5 s mini-program
        // delay. Geometry is laid out once now and its signature saved as the baseline, and the
        // tick starts 600 ms later.
        installed = true;
        attachedAt = SystemClock.uptimeMillis();
        updateGeometry();
        lastGeometrySignature = geometrySignature();
        handler.postDelayed(tick, 600);
        if (renderer != null) renderer.requestUpdate();
        // Runs after applyStatusBar, so after install the system bars carry the primary colour
        // until a later applyStatusBar makes them transparent again.
        applySystemBars();
        Log.i(TAG, "home glass attached");
        return true;
    }

    /**
     * Clears the field i of the appcompat overlay layout, and the layout stops drawing itself. Any
     * reflection failure leaves it unchanged.
     */
    private void disableWindowContentOverlay() {
        try {
            View overlayLayout = Ui.findByClass(decor, "androidx.appcompat.widget.ActionBarOverlayLayout");
            if (overlayLayout != null) {
                Field f = overlayLayout.getClass().getDeclaredField("i");
                f.setAccessible(true); f.set(overlayLayout, null);
                overlayLayout.setWillNotDraw(true); overlayLayout.invalidate();
            }
        } catch (Throwable ignored) {}
    }

    private void removeTaskBarLine() {
        try {
            View taskBar = Ui.findByClass(decor, "com.tencent.mm.plugin.taskbar.ui.TaskBarContainer");
            hideOnePixelLine(taskBar);
        } catch (Throwable ignored) {}
    }

    /**
     * Collapses the first plain View (exact class View) that is full width with a height of at
     * most 1 px. It is hidden and its height is set to 0. The search stops at the first such view.
     */
    private boolean hideOnePixelLine(View v) {
        if (v == null) return false;
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (v.getClass() == View.class && lp != null && lp.height <= 1 && lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
            if (v.getVisibility() != View.GONE) v.setVisibility(View.GONE);
            if (lp.height != 0) { lp.height = 0; v.setLayoutParams(lp); }
            return true;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) if (hideOnePixelLine(g.getChildAt(i))) return true;
        }
        return false;
    }

    /**
     * Reads the pager's current item and falls back to the shared bottomTab when there is no pager
     * or the call fails.
     */
    private int currentTab() {
        if (pagerView != null) {
            try {
                Object c = XposedHelpers.callMethod(pagerView, "getCurrentItem");
                if (c instanceof Integer) return (Integer) c;
            } catch (Throwable ignored) {}
        }
        return bottomTab;
    }

    /**
     * Reads a system property through the hidden SystemProperties class. An empty value, any
     * reflection failure or a non-numeric value returns def.
     */
    private static int propInt(String k, int def) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Object v = c.getMethod("get", String.class, String.class).invoke(null, k, "");
            if (v instanceof String && !((String) v).isEmpty()) return Integer.parseInt((String) v);
        } catch (Throwable ignored) {}
        return def;
    }

    /**
     * Maps an index to a view: 2 the action bar, 3 the content view, 4, 8 and 9 the first view
     * whose class contains the named layout, 5 the pager page of the current tab, 6 the pager, 7
     * the decor. Other values and an out-of-range tab give null.
     */
    private View probeTarget(int which) {
        switch (which) {
            case 2:
                return actionBar;
            case 3:
                return decor == null ? null : decor.findViewById(android.R.id.content);
            case 4:
                return decor == null ? null : Ui.findByClassContains(decor, "FirstScreenFrameLayout");
            case 5: {
                if (pagerView instanceof ViewGroup) {
                    ViewGroup g = (ViewGroup) pagerView;
                    int tab = currentTab();
                    if (tab >= 0 && tab < g.getChildCount()) return g.getChildAt(tab);
                }
                return null;
            }
            case 6:
                return pagerView;
            case 7:
                return decor;
            case 8:
                return decor == null ? null : Ui.findByClassContains(decor, "DrawStatusBarFrameLayout");
            case 9:
                return decor == null ? null : Ui.findByClassContains(decor, "EdgeToEdgeWrapperLayout");
            default:
                return null;
        }
    }

    /**
     * True only for the exact value "1". Anything else, or a reflection failure, is false.
     */
    private static boolean prop(String k) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Object v = c.getMethod("get", String.class, String.class).invoke(null, k, "");
            return v instanceof String && "1".equals((String) v);
        } catch (Throwable t) { return false; }
    }

    /**
     * Works on the first view whose class contains DrawStatusBarFrameLayout. Int fields i and m
     * are zeroed and its background and vertical padding removed, each only when not already
     * clear.
     */
    private void clearStatusBarScrim() {
        if (decor == null) return;
        View scrim = Ui.findByClassContains(decor, "DrawStatusBarFrameLayout");
        if (scrim == null) return;
        try {
            if (readIntField(scrim, "i") != 0) setField(scrim, "i", 0);
            if (readIntField(scrim, "m") != 0) setField(scrim, "m", 0);
            if (scrim.getBackground() != null) scrim.setBackground(null);
            if (scrim.getPaddingTop() != 0 || scrim.getPaddingBottom() != 0) scrim.setPadding(0, 0, 0, 0);
        } catch (Throwable ignored) {}
    }

    /**
     * Missing fields, non-numeric values and read errors all come back as 0.
     */
    private int readIntField(Object target, String name) {
        try {
            Object v = getField(target, name);
            if (v instanceof Number) return ((Number) v).intValue();
        } catch (Throwable ignored) {}
        return 0;
    }

    private long lastTopDump;
    private int scrollLogCount;
    private int lastFrostTop = -1;

    private long lastTaskBarLog;

    /**
     * The log of the task bar state is throttled to every 3 s. On any non-zero tab the container
     * is hidden, made transparent and moved up by its own height. It is restored only if this hook
     * hid it, so a host-side hide on tab 0 is left alone.
     */
    private void suppressTaskBarHeader() {
        if (decor == null) return;
        View taskBar = Ui.findByClassContains(decor, "TaskBarContainer");
        long now = SystemClock.uptimeMillis();
        if (now - lastTaskBarLog > 3000) {
            lastTaskBarLog = now;
            if (taskBar == null) {
                Log.i("NorviVikTaskBar", "not found on tab " + bottomTab);
            } else {
                int[] p = new int[2]; taskBar.getLocationOnScreen(p);
                Log.i("NorviVikTaskBar", "tab=" + bottomTab + " cls=" + taskBar.getClass().getName()
                        + " vis=" + taskBar.getVisibility() + " a=" + taskBar.getAlpha()
                        + " y=" + p[1] + " h=" + taskBar.getHeight()
                        + " parent=" + (taskBar.getParent() == null ? "null" :
                            taskBar.getParent().getClass().getSimpleName()));
            }
        }
        if (taskBar != null) {
            if (currentTab() > 0) {
                if (taskBar.getVisibility() != View.GONE) taskBar.setVisibility(View.GONE);
                if (taskBar.getAlpha() != 0f) taskBar.setAlpha(0f);
                if (taskBar.getTranslationY() != -taskBar.getHeight()) taskBar.setTranslationY(-taskBar.getHeight());
                taskBarSuppressed = true;
            } else if (taskBarSuppressed) {
                taskBarSuppressed = false;
                taskBar.setVisibility(View.VISIBLE);
                taskBar.setAlpha(1f);
                taskBar.setTranslationY(0f);
            }
        }
    }

    /**
     * The container is found by its full class name, or else through field i of the conversation
     * list view. Its field o, when it is a View, is hidden and collapsed to zero height. Failures
     * are logged.
     */
    private void removeTaskBarHeader() {
        try {
            View decorView = decor.findViewById(android.R.id.content);
            View taskBarContainer = Ui.findByClass(decor, "com.tencent.mm.plugin.taskbar.ui.TaskBarContainer");
            if (taskBarContainer == null && decorView != null) {
                View lv = Ui.findByClassContains(decorView, "ConversationListView");
                if (lv != null) {
                    Object v = getField(lv, "i");
                    if (v instanceof View) taskBarContainer = (View) v;
                }
            }
            if (taskBarContainer == null) return;

            Object header = getField(taskBarContainer, "o");
            if (!(header instanceof View)) return;
            View headerView = (View) header;
            if (headerView.getVisibility() != View.GONE) headerView.setVisibility(View.GONE);
            if (headerView.getAlpha() != 0f) headerView.setAlpha(0f);
            ViewGroup.LayoutParams lp = headerView.getLayoutParams();
            if (lp != null && lp.height != 0) {
                lp.height = 0;
                headerView.setLayoutParams(lp);
            }
        } catch (Throwable t) {
            Log.w("NorviVikTaskBar", "hide header failed", t);
        }
    }

    /**
     * Walks up from the target's class until a declared field with that name is found. A missing
     * field tries the superclass. Any other error, or running out of classes, returns null.
     */
    private Object getField(Object target, String name) {
        Class<?> c = target.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException ignored) {
                c = c.getSuperclass();
            } catch (Throwable t) { break; }
        }
        return null;
    }

    private void forceWrapperEtE() {
        EdgeForce.apply(activity);
    }

    /**
     * Same hierarchy walk as getField, but it writes the value. Every failure is silent.
     */
    private void setField(Object target, String name, Object value) {
        Class<?> c = target.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(target, value);
                return;
            } catch (NoSuchFieldException ignored) {
                c = c.getSuperclass();
            } catch (Throwable t) { return; }
        }
    }

    private void applyStatusBar() {
        applyStatusBar(true);
    }

    /**
     * Makes both system bars transparent and lays the decor out under them. On API 29+ the
     * navigation-bar contrast scrim is turned off. On API 30+ status icons are dark in day mode
     * and light at night. Below 30 the older layout-fullscreen flags are used.
     */
    private void applyStatusBar(boolean clearBackgrounds) {
        try {
            Window w = activity.getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(Color.TRANSPARENT);
            w.setNavigationBarColor(Color.TRANSPARENT);
            if (Build.VERSION.SDK_INT >= 29) w.setNavigationBarContrastEnforced(false);
            if (clearBackgrounds) decor.setBackgroundColor(Color.TRANSPARENT);
            View overlayLayout = Ui.findByClass(decor, "androidx.appcompat.widget.ActionBarOverlayLayout");
            if (overlayLayout != null) overlayLayout.setBackground(null);
            if (clearBackgrounds) {
                View content = decor.findViewById(android.R.id.content);
                if (content != null) content.setBackgroundColor(Color.TRANSPARENT);
                if (frostedContent != null) frostedContent.setBackgroundColor(Color.TRANSPARENT);
                if (list != null) list.setBackgroundColor(Color.TRANSPARENT);
            }
            if (Build.VERSION.SDK_INT >= 30) {
                w.setDecorFitsSystemWindows(false);
                WindowInsetsController c = w.getInsetsController();
                if (c != null) {
                    c.setSystemBarsAppearance(Ui.isNight(activity) ? 0 : WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                }
            } else {
                decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        } catch (Throwable t) {
            Log.w(TAG, "status bar failed", t);
        }
    }

    /**
     * Tries the standard title ids first, then the first visible non-empty TextView within four
     * levels of the toolbar.
     */
    private View findTitleView() {
        View title = toolbar.findViewById(android.R.id.title);
        if (title == null) title = toolbar.findViewById(android.R.id.text1);
        if (title != null) return title;
        return findText(toolbar, 0);
    }

    /**
     * Depth-first search. Empty or hidden TextViews are passed over, and the search ends below
     * depth 4.
     */
    private View findText(View v, int depth) {
        if (v == null || depth > 4) return null;
        if (v instanceof TextView && ((TextView) v).getText() != null
                && ((TextView) v).getText().length() > 0 && v.getVisibility() == View.VISIBLE) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findText(g.getChildAt(i), depth + 1);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Picks the leftmost visible child with width whose left edge lies in the toolbar's left
     * third. Example: width 1080 rejects a child starting at 360 or more. With the toolbar not
     * laid out, the third check is skipped.
     */
    private View findLeftView() {
        if (!(toolbar instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) toolbar;
        View best = null;
        int width = toolbar.getWidth();
        for (int i = 0; i < group.getChildCount(); i++) {
            View c = group.getChildAt(i);
            if (c.getVisibility() != View.VISIBLE || c.getWidth() <= 0) continue;
            if (width > 0 && c.getLeft() >= width / 3) continue;
            if (best == null || c.getLeft() < best.getLeft()) best = c;
        }
        return best;
    }

    /**
     * A laid-out ActionMenuView wins. Otherwise the visible child with the largest right edge is
     * used.
     */
    private View findRightView() {
        View menu = Ui.findByClass(toolbar, "androidx.appcompat.widget.ActionMenuView");
        if (menu != null && menu.getWidth() > 0) return menu;
        if (!(toolbar instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) toolbar;
        View best = null;
        for (int i = 0; i < group.getChildCount(); i++) {
            View c = group.getChildAt(i);
            if (c.getVisibility() != View.VISIBLE || c.getWidth() <= 0) continue;
            if (best == null || c.getRight() > best.getRight()) best = c;
        }
        return best;
    }

    /**
     * Zeroes the top padding of every list-like view under v and turns off its padding clip.
     * Matched views are searched too, so nested lists are also cleared.
     */
    private void clearTopPaddings(View v) {
        if (v == null) return;
        String cls = v.getClass().getName();
        if (cls.contains("ConversationListView") || cls.contains("NestedScrollView")
                || cls.contains("RecyclerView") || cls.contains("ListView")) {
            if (v.getPaddingTop() != 0) v.setPadding(v.getPaddingLeft(), 0, v.getPaddingRight(), v.getPaddingBottom());
            if (v instanceof ViewGroup) ((ViewGroup) v).setClipToPadding(false);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) clearTopPaddings(g.getChildAt(i));
        }
    }

    /**
     * Class-name match like suppressNativeBars, but with no layout guard and with no stop at list
     * containers.
     */
    private void hideLegacyBars(View v) {
        if (v == null) return;
        String cls = v.getClass().getName();
        if (cls.contains("ActionBarContainer") || cls.endsWith(".Toolbar") || cls.contains("ActionMenuView")) {
            if (v.getVisibility() != View.GONE) v.setVisibility(View.GONE);
            v.setAlpha(0f);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) hideLegacyBars(g.getChildAt(i));
        }
    }

    /**
     * When a pull-down list is shown it gets the status height plus 8 dp. Otherwise, on tab 0,
     * both conversation list classes get listTopInset. It runs after clearTopPaddings in
     * updateGeometry, so the inset set here is the final value.
     */
    private void applyListTopInset(View content) {
        View pullDownList = Ui.findByClassContains(content, "PullDownListView");
        if (pullDownList != null && pullDownList.isShown()) {
            int want = Ui.statusBarHeight(decor) + Ui.dp(activity, 8);
            if (pullDownList.getPaddingTop() != want) pullDownList.setPadding(pullDownList.getPaddingLeft(), want,
                    pullDownList.getPaddingRight(), pullDownList.getPaddingBottom());
        } else if (tabMode == 0) {
            String[] lvCls = { "ConversationListView", "ConversationRecyclerView" };
            for (String s : lvCls) {
                View lv = Ui.findByClassContains(content, s);
                if (lv == null) continue;
                int want = listTopInset();
                if (lv.getPaddingTop() != want) {
                    lv.setPadding(lv.getPaddingLeft(), want, lv.getPaddingRight(), lv.getPaddingBottom());
                    if (lv instanceof ViewGroup) ((ViewGroup) lv).setClipToPadding(false);
                }
            }
        }
    }

    /**
     * For the first view of each listed class, every view from it up to (not including) content
     * gets zero top padding and no padding clip. The later applyListTopInset puts the list's own
     * inset back.
     */
    private void clearAncestorPaddingForLists(View content) {
        if (content == null) return;
        String[] lvCls = { "ConversationListView", "PullDownListView", "WxRecyclerView", "RecyclerView" };
        for (String s : lvCls) {
            View lv = Ui.findByClassContains(content, s);
            if (lv == null) continue;
            View v = lv;
            while (v != null && v != content) {
                if (v.getPaddingTop() != 0) v.setPadding(v.getPaddingLeft(), 0, v.getPaddingRight(), v.getPaddingBottom());
                if (v instanceof ViewGroup) ((ViewGroup) v).setClipToPadding(false);
                ViewParent par = v.getParent();
                v = (par instanceof View) ? (View) par : null;
            }
        }
    }

    /**
     * Index 0 puts the new chip beneath every existing overlay child.
     */
    private void addChip(ViewGroup parent, GlassChipView chip, int size) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        parent.addView(chip, 0, lp);
    }

    /**
     * Returns null when the source holds no ImageView or drawable. The drawable is mutated before
     * it is tinted white at night and near-black by day.
     */
    private Drawable copyIcon(View source, boolean night) {
        View icon = findImage(source);
        if (!(icon instanceof ImageView)) return null;
        Drawable d = ((ImageView) icon).getDrawable();
        if (d == null) return null;
        Drawable copy = d.mutate();
        copy.setTint(night ? 0xFFFFFFFF : 0xFF1A1A1A);
        return copy;
    }

    private View findImage(View v) {
        if (v == null) return null;
        if (v instanceof ImageView) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findImage(g.getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * A null target leaves the chip without a click handler. Otherwise taps are forwarded by
     * calling performClick on the native view.
     */
    private void clickThrough(GlassChipView chip, final View target) {
        if (target == null) return;
        chip.setClickable(true);
        chip.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { target.performClick(); }
        });
    }

    /**
     * Rebuilds the category page and bar from scratch on every config change. Clearing the fill
     * state makes the next tick refill the page. The page is built before the bar because the bar
     * uses it as backdrop. The tab theme is re-applied to the remembered tab view with a tab of at
     * least 0.
     */
    private void applyConfig() {
        boolean legacyMode = HookConfig.nativeList(activity);
        HomeConversationFilter.setUnified(HookConfig.unifiedList(activity));
        if (categoryPage != null && categoryPage.getParent() instanceof ViewGroup) {
            ((ViewGroup) categoryPage.getParent()).removeView(categoryPage);
            categoryPage = null;
            categoryPageFilled = false; lastIndexVersion = -1;
        }
        if (!legacyMode) installCategoryPage();
        if (categoryBar != null && overlay != null) { overlay.removeView(categoryBar); categoryBar = null; }
        installCategoryBar();
        if (categoryPage != null && ConversationIndex.loaded()) categoryPage.show(HomeConversationFilter.mode());
        updateTabState();
        if (renderer != null) renderer.requestUpdate();
        applySystemBars();
        applyBottomTabTheme(null, Math.max(0, bottomTab));
    }

    /**
     * Paints both system bars in the scheme's primary colour. Light-bar icon flags apply unless
     * the scheme is dark, and the navigation-bar flag is added only on API 26+, where that flag
     * exists; the decor's other flags, such as the layout ones, are kept.
     */
    private void applySystemBars() {
        Activity act = activity;
        if (act == null) return;
        try {
            M3ColorScheme scheme = M3Theme.colors(act);
            int c = scheme.primary;
            Window w = act.getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.setStatusBarColor(c);
            w.setNavigationBarColor(c);
            int lightFlags = Build.VERSION.SDK_INT >= 26
                    ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            View d = w.getDecorView();
            d.setSystemUiVisibility((d.getSystemUiVisibility() & ~lightFlags) | (scheme.dark ? 0 : lightFlags));
        } catch (Throwable ignored) {}
    }

    /**
     * Returns the Japanese label for a ja locale and the Chinese label otherwise, including when
     * the locale list is empty.
     */
    private String wechatLabel() {
        if (activity != null) {
            String lang = activity.getResources().getConfiguration().getLocales().isEmpty()
                    ? "" : activity.getResources().getConfiguration().getLocales().get(0).getLanguage();
            if ("ja".equals(lang)) return "うぇいしん";
        }
        return "微信";
    }

    /**
     * Central state refresh: it chooses the tab, sets tabMode, switches pages, hides the native
     * bars and decides which of the category bar, category page, list, chips and overlay are
     * visible. It also resets the list padding.
     */
    private void updateTabState() {
        int tab = bottomTab;
        if (pagerView != null) {
            // The pager's value replaces bottomTab. A null or failing result leaves the previous
            // value.
            try { tab = (Integer) XposedHelpers.callMethod(pagerView, "getCurrentItem"); }
            catch (Throwable ignored) {}
        }
        bottomTab = tab;
        suppressTaskBarHeader();
        if (tab >= 0) {
            tabMode = tab == 0 ? 0 : 1;
        } else {
            // With no tab known, a title matching one of the listed non-chat labels (Chinese,
            // Japanese or English) gives mode 1. Any other title, including an empty one, gives
            // mode 0.
            String title = (titleView instanceof TextView ? String.valueOf(((TextView) titleView).getText()) : "").trim();
            boolean other = title.equals("我") || title.equals("自分") || title.equalsIgnoreCase("Me")
                    || title.equalsIgnoreCase("Mine") || title.contains("通讯录") || title.contains("通訊錄")
                    || title.contains("連絡先") || title.equalsIgnoreCase("Contacts") || title.contains("发现")
                    || title.contains("發現") || title.contains("発見") || title.equalsIgnoreCase("Discover");
            tabMode = other ? 1 : 0;
        }
        if (pages != null) pages.show(tab);
        if (tab <= 0) applyStatusBar(false);
        if (tab <= 0) paintStatusStrip();
        if (actionBar != null) { actionBar.setVisibility(View.GONE); actionBar.setAlpha(0f); }
        if (toolbar != null) toolbar.setVisibility(View.GONE);
        suppressNativeBars(decor);
        // On non-home tabs, suppression runs twice more, on the next loop turn and 80 ms later, to
        // catch bars shown after this call returns.
        if (tab >= 1 && decor != null) {
            decor.post(new Runnable() { @Override public void run() { suppressNativeBars(decor); } });
            decor.postDelayed(new Runnable() { @Override public void run() { suppressNativeBars(decor); } }, 80);
        }
        boolean tab0 = (tabMode == 0);
        boolean nativePage = HookConfig.unifiedList(activity);
        if (categoryBar != null) {
            // The category bar shows only on tab 0, outside unified mode, while the conversation
            // filter is active.
            categoryBar.setVisibility(tab0 && !nativePage && HomeConversationFilter.active() ? View.VISIBLE : View.GONE);
        }
        boolean cpList = !HookConfig.nativeList(activity);
        if (categoryPage != null) { categoryPage.setVisibility(tab0 && cpList ? View.VISIBLE : View.GONE); if (tab0 && cpList) categoryPage.bringToFront(); }
        if (homeListView != null) {
            homeListView.setVisibility(View.VISIBLE);
            // The native list stays VISIBLE. When the category page covers it on tab 0 it is only
            // made transparent.
            homeListView.setAlpha((!tab0 || !cpList) ? 1f : 0f);
        }
        setChipVisible(leftChip, false);
        setChipVisible(searchChip, tab0);
        setChipVisible(plusChip, tab0);
        setChipVisible(scanChip, tab0);
        setChipVisible(titleChip, tab0 && nativePage);
        if (tab0 && nativePage && titleChip != null) {
            titleChip.setLabel(wechatLabel(), Ui.isNight(activity) ? 0xFFF2F2F2 : 0xFF1A1A1A, Ui.dp(activity, 17));
        }
        // The overlay shows only on tab 0 and not while the mini-program desktop is detected.
        if (overlay != null) overlay.setVisibility(tab0 && !miniProgramShown ? View.VISIBLE : View.GONE);
        if (!tab0) setFrostEnabled(false, 0);
        if (list != null) {
            list.setPadding(list.getPaddingLeft(), listTopInset(), list.getPaddingRight(), listBaseBottom);
        }
    }

    /**
     * Always turns frost off; the raised top is not used.
     */
    private void configureNativeFrost(int raisedScreenTop) {
        setFrostEnabled(false, 0);
    }

    /**
     * Toggles frost through a reflective setFrostedEnabled(boolean) call and redraws. The radius
     * argument is not passed on. Failures are logged.
     */
    private void setFrostEnabled(boolean on, int radius) {
        if (frostedContent == null) return;
        try {
            frostedContent.getClass().getMethod("setFrostedEnabled", boolean.class)
                .invoke(frostedContent, on);
            frostedContent.invalidate();
        } catch (Throwable t) { Log.w("NorviVikFrost", "frost toggle failed", t); }
    }

    /**
     * Only a ja locale with an English app title is swapped for the Japanese label. Other input,
     * or a lookup failure, is returned as given, and null becomes an empty string.
     */
    private String localizeTitle(String zh) {
        if (zh == null || zh.isEmpty()) return "";
        try {
            String lang = activity.getResources().getConfiguration().getLocales().get(0).getLanguage();
            if ("ja".equals(lang) && (zh.equalsIgnoreCase("Weixin") || zh.equalsIgnoreCase("WeChat"))) return "ウィーシン";
        } catch (Throwable ignored) {}
        return zh;
    }

    private void setChipVisible(View chip, boolean visible) {
        if (chip != null) chip.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private boolean overlaySet;

    /**
     * Walks up from the action bar to the first ActionBarOverlayLayout and turns on overlay mode
     * by reflection, so content is laid out under the bar. overlaySet is set only when that call
     * succeeds. The content top padding is zeroed whether or not it did.
     */
    private void enableOverlay() {
        if (overlaySet || actionBar == null) return;
        ViewParent p = actionBar.getParent();
        while (p instanceof View) {
            String cls = p.getClass().getName();
            if (cls.contains("ActionBarOverlayLayout")) {
                try {
                    p.getClass().getMethod("setOverlayMode", boolean.class).invoke(p, true);
                    ((View) p).requestLayout();
                    ((View) p).requestApplyInsets();
                    overlaySet = true;
                } catch (Throwable ignored) { }
                break;
            }
            p = p.getParent();
        }
        View content = decor.findViewById(android.R.id.content);
        if (content != null) content.setPadding(content.getPaddingLeft(), 0,
                content.getPaddingRight(), content.getPaddingBottom());
    }

    /**
     * When the content's first child starts below the top, it is stretched to the content height
     * and moved up by its offset. Example: top 200 and content height 2340 give height 2340 and
     * translationY -200. An ActionBarOverlayLayout child is left alone, and a child back at top 0
     * loses its translation.
     */
    private void forceContentBehindTop() {
        View content = decor.findViewById(android.R.id.content);
        if (!(content instanceof ViewGroup) || ((ViewGroup) content).getChildCount() == 0) return;
        View inner = ((ViewGroup) content).getChildAt(0);
        if (inner.getClass().getName().contains("ActionBarOverlayLayout")) return;
        int top = inner.getTop();
        if (top > 0 && ((ViewGroup) content).getHeight() > 0) {
            ViewGroup.LayoutParams lp = inner.getLayoutParams();
            if (lp != null && lp.height != ((ViewGroup) content).getHeight()) {
                lp.height = ((ViewGroup) content).getHeight();
                inner.setLayoutParams(lp);
            }
            if (inner.getTranslationY() != -top) inner.setTranslationY(-top);
        } else if (top == 0 && inner.getTranslationY() != 0) {
            inner.setTranslationY(0);
        }
    }

    /**
     * Mode 1 gets status bar plus bar height. In mode 0, legacyTopInset is positive after
     * tryInstall, so the list gets status bar plus 8 dp (72 + 24 at density 3 gives 96). The
     * bar-height fallback applies only before install sets it.
     */
    private int listTopInset() {
        if (tabMode == 1) return Ui.statusBarHeight(decor) + actionBarHeight;
        if (tabMode != 0) return 0;
        if (legacyTopInset > 0) return Ui.statusBarHeight(decor) + Ui.dp(activity, 8);
        int barH = actionBar == null ? 0 : actionBar.getHeight();
        if (barH <= 0) barH = actionBarHeight;
        return Ui.statusBarHeight(decor) + barH;
    }

    private void resolveHomeList() {
        if (homeListView != null || decor == null) return;
        // Only a ListView result is kept and attached to the conversation filter. A RecyclerView
        // result leaves homeListView null.
        ViewGroup v = findVisibleList(decor);
        if (v instanceof ListView) HomeConversationFilter.attach(homeListView = (ListView) v);
    }

    /**
     * Of the sized conversation lists, returns the one whose screen x is closest to 0, which is
     * the pager page on screen. Example: pages at x=0 and x=1080 give the first. A tie keeps the
     * one found first.
     */
    private static ViewGroup findVisibleList(View root) {
        ArrayList<View> hits = new ArrayList<View>();
        collectLists(root, hits);
        ViewGroup best = null;
        int bestAbsLeft = Integer.MAX_VALUE;
        int[] p = new int[2];
        for (int i = 0; i < hits.size(); i++) {
            View h = hits.get(i);
            if (!(h instanceof ViewGroup) || h.getWidth() <= 0 || h.getHeight() <= 0) continue;
            h.getLocationOnScreen(p);
            if (Math.abs(p[0]) < bestAbsLeft) { bestAbsLeft = Math.abs(p[0]); best = (ViewGroup) h; }
        }
        return best;
    }

    /**
     * Matched views are still descended into, so nested lists are collected too.
     */
    private static void collectLists(View v, List<View> out) {
        if (v == null) return;
        String c = v.getClass().getName();
        if (c.contains("ConversationListView") || c.contains("WxRecyclerView")) out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectLists(g.getChildAt(i), out);
        }
    }

    /**
     * The first RecyclerView under content becomes list. Its bottom padding is kept so later
     * padding resets keep it. Scroll events ask the renderer to update.
     */
    private void setupList() {
        View content = decor.findViewById(android.R.id.content);
        View v = Ui.findByClassContains(content == null ? decor : content, "RecyclerView");
        list = v;
        if (v == null) return;
        listBaseTop = 0;
        listBaseBottom = v.getPaddingBottom();
        if (list instanceof ViewGroup) ((ViewGroup) list).setClipToPadding(false);
        int[] lp = new int[2]; list.getLocationOnScreen(lp);
        Log.i("NorviVik", "HL geom listTop=" + lp[1] + " listH=" + list.getHeight()
            + " padTop=" + list.getPaddingTop() + " clipPad="
            + ((ViewGroup) list).getClipToPadding()
            + " overlayTop=" + (overlay == null ? -1 : overlay.getTop()));
        list.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override public void onScrollChange(View view, int sx, int sy, int osx, int osy) {
                if (renderer != null) renderer.requestUpdate();
                if (glassLayer != null) {
                    glassLayer.invalidate();
                    if ((++scrollLogCount % 30) == 0)
                        Log.i("NorviVik", "HL scroll invalidate n=" + scrollLogCount);
                }
            }
        });
    }

    private int barAttempts;

    /**
     * Returns at once when a bar is already in the overlay. In native-list mode the backdrop is
     * the list's parent, or the list itself. Otherwise it is the category page. With no backdrop
     * it retries up to 15 times at 150 ms.
     */
    private void installCategoryBar() {
        if (overlay == null || activity == null) return;
        if (categoryBar != null && categoryBar.getParent() == overlay) return;
        View wxList = findVisibleList(decor);
        if (!(wxList instanceof ListView) && homeListView != null) wxList = homeListView;
        if (wxList instanceof ListView) HomeConversationFilter.attach(homeListView = (ListView) wxList);
        resolveHomeList();
        View backdrop = wxList != null ? wxList : homeListView;
        ViewGroup backdropVg = null;
        if (HookConfig.nativeList(activity)) {
            if (backdrop != null && backdrop.getParent() instanceof ViewGroup) backdropVg = (ViewGroup) backdrop.getParent();
            else if (backdrop instanceof ViewGroup) backdropVg = (ViewGroup) backdrop;
        } else {
            backdropVg = categoryPage;
        }
        Log.i("NorviVik", "HL bar backdrop=" + (backdropVg == null ? "null" : backdropVg.getClass().getSimpleName()));
        if (backdropVg == null) {
            // barAttempts is not reset, so the 15 retries are shared across every call in this
            // hook's life.
            if (barAttempts++ < 15) overlay.postDelayed(new Runnable() { @Override public void run() { installCategoryBar(); } }, 150);
            return;
        }
        categoryBar = new HomeCategoryBar(activity, backdropVg, Ui.isNight(activity),
                categoryLabels(), HomeConversationFilter.mode());
        categoryBar.setOnSelect(new HomeCategoryBar.OnSelect() {
            @Override public void onSelect(int mode) { HomeConversationFilter.setMode(mode); }
        });
        int h = Ui.dp(activity, 40);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, h);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.leftMargin = Ui.dp(activity, 16);
        // Placed 16 dp from the left and 4 dp below the status bar. updateGeometry later overrides
        // both margins when the bar is visible on tab 0.
        lp.topMargin = Math.max(Ui.dp(activity, 4), Ui.statusBarHeight(decor) + Ui.dp(activity, 4));
        overlay.addView(categoryBar, lp);
        Log.i("NorviVik", "HL category bar installed");
        HomeConversationFilter.refresh();
    }

    private void installCategoryPage() {
        // Needs a ListView with a ViewGroup parent. The page is added right after the list in that
        // parent, full size, and the list is hidden.
        if (homeListView == null || !(homeListView.getParent() instanceof ViewGroup)) return;
        ViewGroup parent = (ViewGroup) homeListView.getParent();
        int idx = parent.indexOfChild(homeListView);
        // The larger of the two status-bar readings is used. The page's top inset is that plus 52
        // dp and its bottom inset 92 dp.
        int statusH = Math.max(Ui.statusBarHeight(decor), Ui.statusBarHeight(activity));
        int topInset = statusH + Ui.dp(activity, 52);
        int bottomInset = Ui.dp(activity, 92);
        categoryPage = new HomeCategoryPage(activity, Ui.isNight(activity), topInset, bottomInset,
                new HomeCategoryPage.OpenChat() { @Override public void open(String t) { openChat(t); } },
                new Runnable() { @Override public void run() { triggerNativePullDown(); } },
                new HomeCategoryPage.OpenAction() { @Override public void open(String e) { openEntry(e); } },
                new HomeCategoryPage.LongPress() { @Override public boolean open(String t) { return openNativeConversationMenu(t); } });
        parent.addView(categoryPage, idx + 1, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        homeListView.setVisibility(View.INVISIBLE);
        Log.i("NorviVik", "HL category page installed top=" + topInset + " status=" + statusH + " bottom=" + bottomInset);
    }

    /**
     * "note" clicks the cached native note row: callOnClick returns false when there is no
     * listener, and then performClick runs. "weapp" opens the mini-program launcher with scene 11,
     * and any other entry opens the web logout activity. Both start in a new task.
     */
    private void openEntry(String entry) {
        if ("note".equals(entry)) {
            if (nativeNoteRow != null) {
                Log.i(TAG, "HL note click row=" + nativeNoteRow.getClass().getName() + " clickable=" + nativeNoteRow.isClickable());
                if (!nativeNoteRow.callOnClick()) nativeNoteRow.performClick();
            } else {
                Log.i(TAG, "HL note row not resolved; native note entry unavailable");
            }
            return;
        }
        String target = "weapp".equals(entry) ? "com.tencent.mm.plugin.appbrand.ui.AppBrandLauncherUI"
                : "com.tencent.mm.plugin.webwx.ui.WebWXLogoutUI";
        try {
            Intent intent = new Intent();
            intent.setClassName(activity, target);
            if ("weapp".equals(entry)) intent.putExtra("extra_enter_scene", 11);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Throwable t) { Log.e(TAG, "open entry failed: " + entry, t); }
    }

    /**
     * Runs on at most 11 ticks, because nativeRowTries is checked before it is incremented. The
     * first run also logs every xq4 row. Texts found are kept across runs and pushed to the
     * category page on every run.
     */
    private void scanNativeRows() {
        if (decor == null || nativeRowTries > 10) return;
        nativeRowTries++;
        if (nativeRowTries == 1) logXq4Rows(decor);
        View dev = findXq4(decor, "xq4.q");
        if (dev != null) {
            nativeDeviceRow = dev;
            String t = firstText(dev);
            if (t != null && t.length() > 0) nativeDeviceText = t;
        }
        View note = findXq4Note(decor);
        // Note-row search order: a matching xq4 row, then a clickable view whose content
        // description holds one of the listed words, then one whose text holds the pin label.
        if (note == null) note = findClickableByDesc(decor, "メモ", "ノート", "笔记");
        if (note == null) note = findClickableByText(decor, "置顶笔记");
        if (note != null) {
            nativeNoteRow = note;
            String noteLabel = firstText(note);
            if (noteLabel != null && noteLabel.length() > 0 && !"置顶笔记".equals(noteLabel)) nativeNoteText = noteLabel;
            CharSequence cd = note.getContentDescription();
            // A content description with a comma overrides the note text with what follows the
            // first comma, so "A, B" gives "B". Otherwise a description longer than two characters
            // is used unless it contains the listed marker.
            if (cd != null) { String s = cd.toString();
                int c = s.indexOf(',');
                if (c >= 0 && c + 1 < s.length()) nativeNoteText = s.substring(c + 1).trim();
                else if (s.length() > 2 && !s.contains("ピン留め")) nativeNoteText = s;
            }
        }
        Log.i("NorviVik", "HL native rows device=" + nativeDeviceText + " note=" + nativeNoteText);
        if (categoryPage != null) categoryPage.setHeaderTexts(nativeDeviceText, nativeNoteText);
    }

    /**
     * Depth-first, so the outermost and earliest pager wins.
     */
    private static View findViewPager(View v) {
        if (v == null) return null;
        if (v.getClass().getName().contains("ViewPager")) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findViewPager(g.getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }

    private void logXq4Rows(View v) {
        if (v == null) return;
        String cls = v.getClass().getName();
        if (cls.startsWith("xq4.")) {
            Log.i("NorviVik", "HL xq4 " + cls + " => " + firstText(v));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) logXq4Rows(g.getChildAt(i));
        }
    }

    /**
     * Matches the exact class name, depth first, and returns the first hit.
     */
    private View findXq4(View v, String cls) {
        if (v == null) return null;
        if (cls.equals(v.getClass().getName())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findXq4(g.getChildAt(i), cls);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Returns the first xq4 row, other than the three excluded classes, whose first text is longer
     * than two characters and contains neither of the two listed words.
     */
    private View findXq4Note(View v) {
        if (v == null) return null;
        String c = v.getClass().getName();
        if (c.startsWith("xq4.") && !"xq4.q".equals(c) && !"xq4.n0".equals(c) && !"xq4.m".equals(c)) {
            String t = firstText(v);
            if (t != null && t.length() > 2 && !t.contains("最近") && !t.contains("常用")) return v;
        }
        if (v instanceof ViewGroup) { ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) { View f = findXq4Note(g.getChildAt(i)); if (f != null) return f; } }
        return null;
    }

    /**
     * The category page subtree is skipped so the hook does not find its own rows. On a match it
     * climbs up to five views, the match and four ancestors, for the first clickable one, and
     * returns the match itself if none is clickable.
     */
    private View findClickableByDesc(View v, String... needles) {
        if (v == null || v == categoryPage) return null;
        CharSequence cd = v.getContentDescription();
        if (cd != null) {
            String d = cd.toString();
            for (String n : needles) if (d.contains(n)) {
                View p = v; for (int i = 0; i < 5 && p != null; i++) { if (p.isClickable()) return p; p = (p.getParent() instanceof View) ? (View) p.getParent() : null; }
                return v;
            }
        }
        if (v instanceof ViewGroup) { ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) { View f = findClickableByDesc(g.getChildAt(i), needles); if (f != null) return f; } }
        return null;
    }

    /**
     * Like findClickableByDesc, but it matches TextView text first and then the content
     * description of any view.
     */
    private View findClickableByText(View v, String needle) {
        if (v == null || v == categoryPage) return null;
        if (v instanceof TextView) { CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().contains(needle)) {
                View p = v; for (int i = 0; i < 5 && p != null; i++) {
                    if (p.isClickable()) return p;
                    p = (p.getParent() instanceof View) ? (View) p.getParent() : null; }
                return v; } }
        CharSequence cd = v.getContentDescription();
        if (cd != null && cd.toString().contains(needle)) {
            View p = v; for (int i = 0; i < 5 && p != null; i++) {
                if (p.isClickable()) return p;
                p = (p.getParent() instanceof View) ? (View) p.getParent() : null; }
            return v; }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findClickableByText(g.getChildAt(i), needle);
                if (f != null) return f; } }
        return null;
    }

    /**
     * Depth-first search for the first non-empty TextView text. It returns null when there is
     * none.
     */
    private String firstText(View v) {
        if (v == null) return null;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) return t.toString();
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                String s = firstText(g.getChildAt(i));
                if (s != null && s.length() > 0) return s;
            }
        }
        return null;
    }

    /**
     * Finds the adapter position whose talker equals the given one and calls the list's own
     * long-click listener, read from its field, for that position. It returns false when there is
     * no list, adapter, matching row or listener, or on any exception.
     */
    private boolean openNativeConversationMenu(String talker) {
        try {
            if (!(homeListView instanceof android.widget.AbsListView)) return false;
            android.widget.AbsListView list = (android.widget.AbsListView) homeListView;
            ListAdapter adapter = list.getAdapter();
            if (adapter == null) return false;
            int pos = -1;
            for (int i = 0; i < adapter.getCount(); i++) {
                if (talker.equals(HomeConversationFilter.talkerOf(adapter, i))) { pos = i; break; }
            }
            if (pos < 0) { Log.i(TAG, "no native row for " + talker); return false; }
            // Child index is position minus first visible position. An off-screen row is selected
            // first, and the child may still be null until the list lays out again.
            View child = list.getChildAt(pos - list.getFirstVisiblePosition());
            if (child == null) {
                list.setSelection(pos);
                child = list.getChildAt(pos - list.getFirstVisiblePosition());
            }
            Object l = readObjectField(list, "mOnItemLongClickListener");
            if (l instanceof android.widget.AdapterView.OnItemLongClickListener) {
                return ((android.widget.AdapterView.OnItemLongClickListener) l)
                    .onItemLongClick(list, child, pos, adapter.getItemId(pos));
            }
            Log.i(TAG, "no native long-click listener");
        } catch (Throwable t) {
            Log.w(TAG, "native menu failed", t);
        }
        return false;
    }

    /**
     * Static twin of getField. It walks superclasses on a missing field and returns null on any
     * other error.
     */
    private static Object readObjectField(Object target, String name) {
        Class<?> c = target.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException ignored) {
                c = c.getSuperclass();
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Opens the chat screen by class name, with the talker in the Chat_User extra. Failures are
     * logged.
     */
    private void openChat(String talker) {
        try {
            Intent intent = new Intent();
            intent.setClassName(activity, "com.tencent.mm.ui.chatting.ChattingUI");
            intent.putExtra("Chat_User", talker);
            activity.startActivity(intent);
        } catch (Throwable t) {
            Log.e(TAG, "open chat failed: " + talker, t);
        }
    }

    // Synthesizes a downward drag on the native list to open WeChat's pull-down panel.
    private void triggerNativePullDown() {
        // Debounced: a call within 1200 ms of the last one is dropped. The gesture targets the
        // list's parent when there is one.
        if (homeListView == null || decor == null) return;
        long now = SystemClock.uptimeMillis();
        if (now - lastPullDownAt < 1200) return;
        lastPullDownAt = now;
        final View target = homeListView.getParent() instanceof View ? (View) homeListView.getParent() : homeListView;
        decor.post(new Runnable() { @Override public void run() {
            try {
                float x = target.getWidth() / 2f;
                // Down at 90 dp, then move and up at 550 dp, dated 80 ms and 160 ms after the
                // down. At density 3 the drag runs from y=270 to y=1650. All three events are
                // dispatched in one run, then recycled.
                float startY = Ui.dp(activity, 90);
                float endY = Ui.dp(activity, 460) + startY;
                long t = SystemClock.uptimeMillis();
                MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, startY, 0);
                MotionEvent move = MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_MOVE, x, endY, 0);
                MotionEvent up = MotionEvent.obtain(t, t + 160, MotionEvent.ACTION_UP, x, endY, 0);
                target.dispatchTouchEvent(down);
                target.dispatchTouchEvent(move);
                target.dispatchTouchEvent(up);
                down.recycle();
                move.recycle();
                up.recycle();
                Log.i("NorviVik", "HL pull-down injected");
            } catch (Throwable e) {
                Log.e(TAG, "pull-down injection failed", e);
            }
        } });
    }

    /**
     * Runs at most nine times. It builds header view 0 from the header adapter and collects its
     * texts. The device text is the first holding one of the listed login or device words, and the
     * note is the text right after it.
     */
    private void refreshHeaderTexts() {
        if (categoryPage == null || homeListView == null || headerTextTries > 8) return;
        headerTextTries++;
        try {
            ListAdapter adapter = homeListView.getAdapter();
            if (!(adapter instanceof HeaderViewListAdapter)) return;
            View header = ((HeaderViewListAdapter) adapter).getView(0, null, homeListView);
            if (header == null) return;
            List<String> texts = new ArrayList<>();
            collectTexts(header, texts, 0);
            if (texts.isEmpty()) return;
            String device = null;
            for (String t : texts) {
                if (t.contains("ログイン") || t.contains("登录") || t.contains("iPad") || t.contains("Web")) {
                    device = t;
                    break;
                }
            }
            String note = null;
            if (device != null) {
                int idx = texts.indexOf(device);
                if (idx >= 0 && idx + 1 < texts.size()) note = texts.get(idx + 1);
            }
            Log.i("NorviVik", "HL header device=" + device + " note=" + note + " texts=" + texts);
            categoryPage.setHeaderTexts(device, note);
        } catch (Throwable t) {
            Log.w(TAG, "header texts failed", t);
        }
    }

    /**
     * Depth is capped at 12. Texts are added in depth-first order, which findHeaderTexts relies on
     * for the device-then-note pairing.
     */
    private void collectTexts(View v, List<String> out, int depth) {
        if (v == null || depth > 12) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectTexts(g.getChildAt(i), out, depth + 1);
        }
    }

    /**
     * Three labels for friends, groups and all chats, chosen by language. English is the default,
     * including when the locale lookup fails.
     */
    private String[] categoryLabels() {
        String lang = "en";
        try {
            lang = activity.getResources().getConfiguration().getLocales().get(0).getLanguage();
        } catch (Throwable ignored) {}
        if ("ja".equals(lang)) return new String[]{"友だち", "グループ", "ウィーシン"};
        if ("zh".equals(lang)) return new String[]{"好友", "群聊", "微信"};
        return new String[]{"Friends", "Groups", "Weixin"};
    }

    /**
     * True with no decor, or when either mini-program desktop class is visible with a size.
     */
    private boolean isNonHomeSurface() {
        if (decor == null) return true;
        String[] desktopCls = {"AppBrandDesktopView", "AppBrandDesktopContainerView"};
        for (String s : desktopCls) {
            View v = Ui.findByClassContains(decor, s);
            if (v != null && v.getVisibility() == View.VISIBLE && v.getWidth() > 0 && v.getHeight() > 0) return true;
        }
        return false;
    }

    // The task bar container stretches over nearly the whole window while the mini-program desktop is open.
    private boolean isMiniProgramSurface() {
        // The container is searched again only when the cached one is missing or detached. It
        // counts as the desktop when shown, its top is at least -2 px and it is taller than 90% of
        // the decor. Example: decor 2400 needs a height over 2160.
        if (decor == null) return false;
        if (taskBarContainer == null || !taskBarContainer.isAttachedToWindow()) {
            taskBarContainer = Ui.findByClassContains(decor, "TaskBarContainer");
        }
        if (taskBarContainer != null && taskBarContainer.isShown()) {
            int[] p = new int[2];
            taskBarContainer.getLocationOnScreen(p);
            int h = decor.getHeight();
            if (h > 0 && p[1] >= -2 && taskBarContainer.getHeight() > h * 0.9f) return true;
        }
        return false;
    }

    /**
     * Screen y of the cached task bar, or Integer.MIN_VALUE when it is missing or not shown. Used
     * only in the mini-state log.
     */
    private int taskBarTop() {
        if (taskBarContainer != null && taskBarContainer.isShown()) {
            int[] p = new int[2];
            taskBarContainer.getLocationOnScreen(p);
            return p[1];
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Accepts the chat, contacts and discover titles in the listed languages. Null or blank titles
     * are rejected.
     */
    private boolean isSupportedPage(String title) {
        if (title == null) return false;
        String t = title.trim();
        if (t.isEmpty()) return false;
        return "Weixin".equalsIgnoreCase(t) || "WeChat".equalsIgnoreCase(t) || "微信".equals(t)
                || t.contains("通讯录") || t.contains("通訊錄") || t.contains("連絡先")
                || "Contacts".equalsIgnoreCase(t) || t.contains("发现") || t.contains("發現")
                || t.contains("発見") || "Discover".equalsIgnoreCase(t);
    }

    /**
     * Sets the shared flag and shows the native bar and toolbar again while hiding the overlay.
     * Each property is written only when it differs.
     */
    private void switchToNativePage() {
        nativeBarAllowed = true;
        if (overlay != null && overlay.getVisibility() != View.GONE) overlay.setVisibility(View.GONE);
        if (actionBar != null) {
            if (actionBar.getAlpha() != 1f) actionBar.setAlpha(1f);
            if (actionBar.getVisibility() != View.VISIBLE) actionBar.setVisibility(View.VISIBLE);
        }
        if (toolbar != null) {
            if (toolbar.getAlpha() != 1f) toolbar.setAlpha(1f);
            if (toolbar.getVisibility() != View.VISIBLE) toolbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when any shown, non-zero-width view under v has a class name containing an excluded
     * substring.
     */
    private boolean hasVisibleExcludedSurface(View v) {
        if (v == null) return false;
        if (v.isShown() && v.getWidth() > 0) {
            String cls = v.getClass().getName().toLowerCase(Locale.ROOT);
            for (String s : EXCLUDED_SURFACES) if (cls.contains(s)) return true;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) if (hasVisibleExcludedSurface(g.getChildAt(i))) return true;
        }
        return false;
    }

    /**
     * Diagnostic dump of the top screen area on non-home tabs, at most every 3 s.
     */
    private void logVisibleTop() {
        if (bottomTab <= 0 || decor == null) return;
        long now = SystemClock.uptimeMillis();
        if (now - lastTopDump < 3000) return;
        lastTopDump = now;
        StringBuilder sb = new StringBuilder("top tab=" + bottomTab);
        sb.append(" actionBar=").append(actionBar == null ? "null"
                : actionBar.getVisibility() + " a=" + actionBar.getAlpha() + " ty="
                + Math.round(actionBar.getTranslationY()) + " h=" + actionBar.getHeight());
        collectTop(decor, 0, sb, 0);
        Log.i(TAG, sb.toString());
    }

    /**
     * Lists visible views whose screen y is under 280 px and that are taller than 6 px. It stops
     * at depth 16 or after 20 entries, and the running count is threaded through the recursion.
     */
    private int collectTop(View v, int depth, StringBuilder sb, int count) {
        if (v == null || depth > 16 || count >= 20) return count;
        if (v.getVisibility() == View.VISIBLE) {
            int[] p = new int[2];
            v.getLocationOnScreen(p);
            if (p[1] < 280 && v.getHeight() > 6) {
                sb.append(' ').append(depth).append(':').append(v.getClass().getSimpleName()).append('#')
                        .append(Integer.toHexString(v.getId())).append('@').append(p[1]).append(' ')
                        .append(v.getWidth()).append('x').append(v.getHeight()).append(" a=")
                        .append(v.getAlpha()).append(" bg=").append(describeBg(v.getBackground()));
                count++;
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount() && count < 20; i++) {
                count = collectTop(g.getChildAt(i), depth + 1, sb, count);
            }
        }
        return count;
    }

    /**
     * Colour drawables are shown as hex and gradients as their default colour. Anything else, or a
     * lookup that throws, shows the class name.
     */
    private static String describeBg(Drawable d) {
        if (d == null) return "-";
        try {
            if (d instanceof ColorDrawable) return "#" + Integer.toHexString(((ColorDrawable) d).getColor());
            if (d instanceof GradientDrawable) {
                return "#" + Integer.toHexString(((GradientDrawable) d).getColor().getDefaultColor());
            }
        } catch (Throwable ignored) {}
        return d.getClass().getSimpleName();
    }

    /**
     * Full layout pass. It returns early only when the hook is neither installed nor has a
     * renderer. Paddings are cleared before insets are applied, and updateTabState runs before
     * chip layout because the layout depends on tabMode.
     */
    private void updateGeometry() {
        if (!installed && renderer == null) return;
        suppressTaskBarHeader();
        forceContentBehindTop();
        View content = decor.findViewById(android.R.id.content);
        clearTopPaddings(content);
        clearAncestorPaddingForLists(content);
        View title = findTitleView();
        if (title != null) titleView = title;
        applyListTopInset(content);
        hideLegacyBars(decor);
        removeTaskBarLine();
        removeTaskBarHeader();
        forceWrapperEtE();
        updateTabState();
        if (tabMode == 2 || actionBar == null) return;

        // An unmeasured bar takes the decor width and the last known bar height.
        int width = actionBar.getWidth();
        if (width <= 0) width = decor.getWidth();
        int barH = actionBar.getHeight();
        if (barH > 0) actionBarHeight = barH;
        else barH = actionBarHeight;
        int chip = Ui.dp(activity, 40);
        int[] barPos = new int[2];
        int[] titlePos = new int[2];
        actionBar.getLocationOnScreen(barPos);
        configureNativeFrost(barPos[1] + barH);
        // Chip top is the status bar (at least 24 dp) plus 4 dp, capped so the chip fits inside
        // the bar with 2 dp spare. Example at density 3: status 72 and bar 300 give min(84, 174) =
        // 84. A bar of 150 caps it at 24.
        int statusH = Math.max(Ui.statusBarHeight(decor), Ui.dp(activity, 24));
        int top = Math.min(Math.max(Ui.dp(activity, 4), statusH + Ui.dp(activity, 4)),
                Math.max(0, barH - chip - Ui.dp(activity, 2)));
        if (overlay != null && decor != null) {
            int[] decorPos = new int[2];
            decor.getLocationOnScreen(decorPos);
            float ty = -decorPos[1];
            if (overlay.getTranslationY() != ty) overlay.setTranslationY(ty);
        }
        if (overlay != null) {
            // The overlay is at least the bar height and tall enough for the chip plus 4 dp.
            // Example: max(300, 84+120+12) = 300.
            int overlayH = Math.max(barH, top + chip + Ui.dp(activity, 4));
            ViewGroup.LayoutParams lp = overlay.getLayoutParams();
            if (lp != null && lp.height != overlayH) {
                lp.height = overlayH;
                overlay.setLayoutParams(lp);
            }
            if (overlay.getTranslationY() != 0f) overlay.setTranslationY(0f);
            ViewParent parent = overlay.getParent();
            if (parent instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) parent;
                // The overlay is raised only when it is not already the last child, which avoids
                // an extra relayout.
                if (g.getChildAt(g.getChildCount() - 1) != overlay) overlay.bringToFront();
            }
        }
        if (actionBar != null) {
            actionBar.setAlpha(0f);
            if (tabMode != 2) actionBar.setVisibility(View.GONE);
        }
        if (toolbar != null && tabMode != 2) toolbar.setVisibility(View.GONE);

        // Round chips are laid out right to left with 8 dp gaps. Example: width 1080 at density 3
        // (chip 120, gap 24) gives plus 936, search 792 and scan 648.
        int plusX = width - chip - Ui.dp(activity, 8);
        int searchX = plusX - chip - Ui.dp(activity, 8);
        int scanX = searchX - chip - Ui.dp(activity, 8);
        int titleX;
        int titleW;
        // With a visible category bar, the bar is measured at chip height and sized between its
        // wanted width and the room up to search (at least 160 dp). The title chip follows it and
        // is 52 to 140 dp wide.
        if (categoryBar != null && tabMode == 0 && categoryBar.getVisibility() == View.VISIBLE) {
            categoryBar.setNight(Ui.isNight(activity));
            categoryBar.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(chip, View.MeasureSpec.EXACTLY));
            int measured = categoryBar.getMeasuredWidth();
            int wanted = measured <= 0 ? Ui.dp(activity, 160) : measured;
            int barLeft = Ui.dp(activity, 20);
            int room = searchX - barLeft - Ui.dp(activity, 8);
            int barW = Math.min(wanted, Math.max(Ui.dp(activity, 160), room));
            FrameLayout.LayoutParams blp = (FrameLayout.LayoutParams) categoryBar.getLayoutParams();
            if (blp == null) {
                blp = new FrameLayout.LayoutParams(barW, chip);
                blp.gravity = Gravity.TOP | Gravity.LEFT;
            }
            boolean changed = !(blp.width == barW && blp.height == chip
                    && blp.leftMargin == barLeft && blp.topMargin == top);
            blp.width = barW;
            blp.height = chip;
            blp.leftMargin = barLeft;
            blp.topMargin = top;
            if (changed) categoryBar.setLayoutParams(blp);
            titleX = barLeft + barW + Ui.dp(activity, 8);
            titleW = Math.min(searchX - Ui.dp(activity, 6) - titleX, Ui.dp(activity, 140));
            if (titleW < Ui.dp(activity, 52)) titleW = Ui.dp(activity, 52);
        } else {
            int x;
            // Otherwise the title chip is centred on the native title, 30 dp wider than it and at
            // least 110 dp, or 150 dp centred in the bar. It is then clamped inside the bar and
            // shrunk to fit before search, to no less than 80 dp.
            if (titleView != null && titleView.getWidth() > 0) {
                titleView.getLocationOnScreen(titlePos);
                int rel = titlePos[0] - barPos[0];
                int tw = titleView.getWidth();
                titleW = Math.max(Ui.dp(activity, 110), Ui.dp(activity, 30) + tw);
                x = rel + tw / 2 - titleW / 2;
            } else {
                titleW = Ui.dp(activity, 150);
                x = (width - titleW) / 2;
            }
            titleX = clamp(x, Ui.dp(activity, 8), width - titleW - Ui.dp(activity, 4));
            int room = searchX - Ui.dp(activity, 4) - titleX;
            if (titleW > room) titleW = Math.max(Ui.dp(activity, 80), room);
        }
        // Unified mode overrides both branches: the title is pinned 8 dp from the left at 72 to
        // 120 dp wide and labelled.
        if (HookConfig.unifiedList(activity)) {
            String label = wechatLabel();
            if (titleChip != null) {
                titleChip.setLabel(label, Ui.isNight(activity) ? 0xFFF2F2F2 : 0xFF1A1A1A, Ui.dp(activity, 17));
            }
            titleX = Ui.dp(activity, 8);
            titleW = Math.min(Ui.dp(activity, 120), searchX - Ui.dp(activity, 6) - titleX);
            if (titleW < Ui.dp(activity, 72)) titleW = Ui.dp(activity, 72);
        }
        // The 20 dp radius is half the 40 dp chip height, so the title chip has round ends.
        applyChip(titleChip, titleX, top, titleW, chip, Ui.dp(activity, 20));
        float radius = chip / 2f;
        applyChip(searchChip, searchX, top, chip, chip, radius);
        applyChip(plusChip, plusX, top, chip, chip, radius);
        applyChip(scanChip, scanX, top, chip, chip, radius);
    }

    // Draws a scan-frame glyph: four corner brackets with a horizontal bar.
    private Drawable scanIcon(boolean night) {
        // Example at 22 dp and density 3 (66 px): stroke 6, inset 10.56, arm 15.84, far 55.44. The
        // middle bar runs from 16.9 to 49.1 at y=33.
        int size = Ui.dp(activity, 22);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        float s = size;
        p.setStrokeWidth(Math.max(1.5f, s / 11f));
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setColor(night ? 0xFFF2F2F2 : 0xFF1A1A1A);
        float inset = s * 0.16f;
        float arm = 0.24f * s;
        float far = s - inset;
        float near = inset + arm;
        c.drawLine(inset, inset, near, inset, p);
        c.drawLine(inset, inset, inset, near, p);
        float farStart = far - arm;
        c.drawLine(farStart, inset, far, inset, p);
        c.drawLine(far, inset, far, near, p);
        c.drawLine(inset, farStart, inset, far, p);
        c.drawLine(inset, far, near, far, p);
        c.drawLine(far, farStart, far, far, p);
        c.drawLine(farStart, far, far, far, p);
        float pad = arm * 0.4f;
        float mid = s / 2f;
        c.drawLine(inset + pad, mid, far - pad, mid, p);
        return new BitmapDrawable(activity.getResources(), bmp);
    }

    /**
     * Opens the scanner activity by class name with scene 0. If that fails, it clicks the native
     * plus view instead.
     */
    private void openScan() {
        try {
            Intent intent = new Intent();
            intent.setClassName(activity, "com.tencent.mm.plugin.scanner.ui.BaseScanUI");
            intent.putExtra("key_scan_scene", 0);
            activity.startActivity(intent);
        } catch (Throwable t) {
            Log.w(TAG, "open scan failed", t);
            try {
                if (plusView != null) plusView.callOnClick();
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Layout params are replaced only when a bound changed, so unchanged chips cause no relayout.
     * The glass style is re-applied every time, and the matching liquid pill is synced after.
     */
    private void applyChip(GlassChipView chip, int leftMargin, int topMargin, int width, int height, float radius) {
        if (chip == null) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) chip.getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(width, height);
            lp.gravity = Gravity.TOP | Gravity.LEFT;
        }
        boolean changed = !(lp.width == width && lp.height == height
                && lp.leftMargin == leftMargin && lp.topMargin == topMargin);
        lp.width = width;
        lp.height = height;
        lp.leftMargin = leftMargin;
        lp.topMargin = topMargin;
        if (changed) chip.setLayoutParams(lp);
        chip.setGlass(radius, tint, border);
        syncChipLiquid(chip, leftMargin, topMargin, width, height);
    }

    // Keeps the liquid panel tagged with this chip in step with the chip's bounds and visibility.
    private void syncChipLiquid(View chip, int leftMargin, int topMargin, int width, int height) {
        // The pill is found by the overlay child whose tag is this chip. A new one is placed at
        // the chip's index, which pushes the chip above it. Hidden or empty chips hide their pill,
        // and the pill's params change only when its bounds differ.
        if (overlay == null || activity == null) return;
        View pill = Ui.childTagged(overlay, chip);
        boolean visible = chip.getVisibility() == View.VISIBLE && width > 0 && height > 0;
        if (pill == null) {
            if (!visible) return;
            ViewGroup backdrop = categoryPage;
            if (backdrop == null) backdrop = findVisibleList(decor);
            if (backdrop == null) return;
            View created = LiquidPanelFactory.create(activity, backdrop,
                    activity.getResources().getDisplayMetrics().density, Ui.isNight(activity));
            if (created == null) return;
            created.setTag(chip);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            lp.leftMargin = leftMargin;
            lp.topMargin = topMargin;
            overlay.addView(created, Math.max(0, overlay.indexOfChild(chip)), lp);
            return;
        }
        pill.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) return;
        ViewGroup.LayoutParams lp = pill.getLayoutParams();
        if (!(lp instanceof FrameLayout.LayoutParams)) return;
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
        if (flp.width == width && flp.height == height && flp.leftMargin == leftMargin
                && flp.topMargin == topMargin) return;
        flp.width = width;
        flp.height = height;
        flp.leftMargin = leftMargin;
        flp.topMargin = topMargin;
        pill.setLayoutParams(flp);
    }

    /**
     * installed goes false first, so a tick already queued stops. Pages and renderer are torn
     * down, the overlay is removed and the native bars shown again. The list gets its inset and
     * stored bottom padding back.
     */
    private void destroy() {
        installed = false;
        handler.removeCallbacksAndMessages(null);
        if (pages != null) {
            pages.destroy();
            pages = null;
        }
        if (renderer != null) {
            renderer.destroy();
            renderer = null;
        }
        if (overlay != null && overlay.getParent() instanceof ViewGroup) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
        overlay = null;
        categoryBar = null;
        homeListView = null;
        HomeConversationFilter.detach();
        if (HomeCategoryPage.current == categoryPage) HomeCategoryPage.current = null;
        if (actionBar != null) {
            actionBar.setVisibility(View.VISIBLE);
            actionBar.setAlpha(1f);
        }
        if (toolbar != null && toolbar != actionBar) {
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setAlpha(1f);
        }
        if (list != null) {
            list.setPadding(list.getPaddingLeft(), listTopInset(), list.getPaddingRight(), listBaseBottom);
        }
    }

    /**
     * Returns min when the range is empty. Example: clamp(5, 24, 10) gives 24, clamp(50, 24, 100)
     * gives 50.
     */
    private static int clamp(int value, int min, int max) {
        if (max < min) return min;
        return Math.max(min, Math.min(value, max));
    }
}
