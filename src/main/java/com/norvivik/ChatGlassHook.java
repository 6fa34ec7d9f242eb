/*
 * Restyles a host chat screen with translucent glass chrome, keeping one hook per Activity. attach
 * posts a search of the decor tree for the chat footer, the scroll layout and the action bar,
 * matched by view id and by class-name substrings, and retries every 150 ms for at most 20 tries.
 * Once the views are found, tryInstall clears their backgrounds and lays the window out edge to
 * edge. It then overlays glass chips on the top bar, puts glass drawables on the footer, the input
 * row and any open panel, and pads the message list so content can scroll under both bars.
 * Geometry is reapplied from a decor global-layout listener, pre-draw listeners, a 600 ms tick on
 * a main-looper Handler and a 250 ms loop posted on the decor, so most setters first compare
 * against the current value or a saved baseline to avoid layout loops and stacked offsets. destroy
 * clears the attached flag, which ends the tick and the 250 ms loop, and removes the global-layout,
 * scroll and pre-draw listeners; it puts back the list and footer padding and the footer
 * background, removes the glass layer, pills and chips, and returns the action bar to its original
 * parent.
 */
package com.norvivik;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.norvivik.liquid.LiquidPanelFactory;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;

final class ChatGlassHook {
    private static final String TAG = "NorviVik";
    /**
     * Each Activity maps to at most one hook. attach destroys any earlier entry for the same
     * Activity before storing the new one, and detach removes and destroys it.
     */
    private static final Map<Activity, ChatGlassHook> INSTANCES = new WeakHashMap<>();

    /**
     * View ids passed to findViewById. The footer and action-bar lookups check the found view's
     * class name and fall back to a class-name search when it does not match. The bottom-bar and
     * panel ids are tried only after a class-name search fails.
     */
    private static final int ID_FOOTER = 2131381537;
    private static final int ID_BACK = 2131362135;
    private static final int ID_BACK_BTN = 2131362136;
    private static final int ID_TITLE = 2131389336;
    private static final int ID_MENU = 2131368010;
    private static final int ID_MENU_INNER = 2131368009;
    private static final int ID_ACTION_BAR_CONTAINER = 2131362003;
    private static final int ID_ACTION_BAR_ROOT = 2131362008;
    private static final int ID_FOOTER_BOTTOM = 2131365758;
    private static final int ID_FOOTER_PANEL = 2131365640;

    private final Activity activity;
    /**
     * Picked once in the constructor from the Ui.isNight result: an opaque dark grey or opaque
     * white fill, with a white or black border at alpha 0x1A (about 10 percent). The chip colors
     * copy these, so a theme change while attached takes effect only when a new hook is created.
     */
    private final int tint;
    private final int border;
    private final int chipTint;
    private final int chipBorder;
    /**
     * The tick is the only runnable posted on this handler, so destroy's
     * removeCallbacksAndMessages(null) stops the tick loop.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // original list padding, captured once in setupList()
    private int listBaseTop;
    private int listBaseBottom;
    private int listBaseLeft;
    private int listBaseRight;
    /**
     * Guards applyListPadding and destroy, so neither writes padding computed from zero baselines
     * before setupList has captured the real ones.
     */
    private boolean listBaseSaved;

    // baselines so re-applying tick geometry never stacks on its own output
    private int normalPanelBaseHeight = -1;
    private int normalPanelParentBaseHeight = -1;
    private int appliedTopPad = -1;
    private int appliedBottomPad = -1;
    /**
     * Footer height at the last footer placement. applyEdgeLayout re-places the footer only when
     * this or lastNavInset differs, so setting it to -1 forces the next pass to re-place.
     */
    private int lastFooterHeight = -1;
    /**
     * Integer.MIN_VALUE means not captured yet. The footer's own margins are recorded on the first
     * placement, before the negative top margin is written, so later passes compute from the
     * host's values and not from the hook's own output.
     */
    private int footerOriginalBottomMargin = Integer.MIN_VALUE;
    private int footerOriginalTopMargin = Integer.MIN_VALUE;
    /**
     * Footer height as seen on screen (original bottom margin plus measured height). It is reused
     * for the list padding and for the bar drawable's bottom inset, and is -1 until the first
     * placement.
     */
    private int lastVisibleFooterHeight = -1;
    private int lastNavInset = -1;
    private boolean normalPanelShrunk;

    private View decor;
    private View chatRoot;
    private ViewGroup contentFrame;
    private View scrollLayout;
    private View actionBar;
    private View toolbar;
    private View backView;
    private View titleView;
    private View menuView;
    private View footer;
    private View list;
    private GlassRenderer renderer;

    private GlassChipView backChip;
    private GlassChipView titleChip;
    private GlassChipView menuChip;

    private int actionBarOriginalIndex = -1;

    /**
     * Set only when the bar was not found inside chatRoot but was found through the whole decor.
     * In that case reparentActionBar leaves the bar in place, and enableSupportActionBarOverlay
     * switches its overlay layout instead.
     */
    private boolean supportActionBar;

    /**
     * attached gates the tick, the layout and pre-draw callbacks, and updateTopGeometry. It
     * becomes true only at the end of a successful tryInstall and false in destroy. attempts
     * counts failed install searches.
     */
    private boolean attached;
    private int attempts;

    /**
     * Where the action bar sat before reparentActionBar moved it. These are recorded only on the
     * first move, so restoreActionBarParent can reinsert the bar at the same index with the same
     * params; null and -1 mean nothing was recorded.
     */
    private ViewGroup actionBarOriginalParent;
    private ViewGroup.LayoutParams actionBarOriginalParams;

    private ViewTreeObserver.OnScrollChangedListener scrollListener;
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    /**
     * Starting value meaning no signature yet, so the first comparison runs the geometry passes.
     * tryInstall replaces it with a real signature right after installing.
     */
    private long lastGeometrySignature = Long.MIN_VALUE;

    /**
     * Repair pass every 600 ms while attached. It re-runs the edge layout and chip geometry, then
     * repaints the capture of any open panel.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Returns without reposting, so the loop ends for good once destroy clears attached;
            // destroy also drops the pending post.
            if (!attached) {
                return;
            }
            try {
                applyEdgeLayout();
                updateTopGeometry();
                nudgeOpenPanel();
            } catch (Throwable t) {
                if (!tickErrorLogged) {
                    tickErrorLogged = true;
                    Log.e(TAG, "tick failed", t);
                }
            }
            handler.postDelayed(this, 600);
        }
    };
    private boolean supportActionBarOverlaySet;

    private ChatGlassHook(Activity activity) {
        this.activity = activity;
        boolean night = Ui.isNight(activity);
        this.tint = night ? 0xFF2C2C2C : 0xFFFFFFFF;
        this.border = night ? 0x1AFFFFFF : 0x1A000000;
        this.chipTint = this.tint;
        this.chipBorder = this.border;
    }

    private View inputRow;
    private ViewGroup chatContentGroup;
    private View statusScrim;
    private boolean footerProbeLogged;

    private boolean tickErrorLogged;
    private int lastEdgeWindowHeight = -1;
    private long lastWallMod = -1;
    private long lastWallpaperSync;
    private int wallpaperColor;
    private long lastWallCheck;
    private String lastWallUri;
    private boolean wallProbeLogged;
    private ImageView wallpaperLayer;
    private View wallpaperTarget;
    private long lastTreeDump;
    private boolean topChainLogged;

    private int lastDecorHeight = -1;
    private boolean scrollHeightDirty;

    private void maybeUpdateGeometry() {
        // main-thread change detector: run geometry only when these actually change
        long sig = geometrySignature();
        if (sig == lastGeometrySignature) {
            return;
        }
        // The signature is stored before the passes run. Any value they change themselves, such as
        // the list's top padding, therefore shows up as a new signature on the next call and
        // triggers exactly one more pass before it settles.
        lastGeometrySignature = sig;
        applyEdgeLayout();
        updateTopGeometry();
    }

    /**
     * Folds seven sizes and offsets into one long with a multiply-by-31 hash, and a missing view
     * contributes 0. Example: a 1080x2400 decor gives 1080*31+2400 = 35880 after the second step;
     * each later step multiplies by 31 and adds the next value.
     */
    private long geometrySignature() {
        int dw = decor == null ? 0 : decor.getWidth();
        int dh = decor == null ? 0 : decor.getHeight();
        int aw = actionBar == null ? 0 : actionBar.getWidth();
        int ah = actionBar == null ? 0 : actionBar.getHeight();
        int aT = actionBar == null ? 0 : actionBar.getTop();
        int fh = footer == null ? 0 : footer.getHeight();
        int pt = list == null ? 0 : list.getPaddingTop();
        long s = dw;
        s = s * 31 + dh;
        s = s * 31 + aw;
        s = s * 31 + ah;
        s = s * 31 + aT;
        s = s * 31 + fh;
        s = s * 31 + pt;
        return s;
    }

    /**
     * Replaces any hook already attached to this Activity, so calling attach twice leaves one live
     * hook. A null Activity is ignored. install only posts work, so the view search happens on a
     * later main-thread pass.
     */
    static void attach(Activity activity) {
        if (activity == null) {
            return;
        }
        ChatGlassHook old = INSTANCES.get(activity);
        if (old != null) {
            old.destroy();
        }
        ChatGlassHook hook = new ChatGlassHook(activity);
        INSTANCES.put(activity, hook);
        hook.install();
    }

    /**
     * An Activity without a hook is a no-op, because remove returns null for it.
     */
    static void detach(Activity activity) {
        ChatGlassHook hook = INSTANCES.remove(activity);
        if (hook != null) {
            hook.destroy();
        }
    }

    /**
     * Re-clears the status bar color on the Activity's hook, and does nothing if the Activity has
     * none.
     */
    static void reapplyStatusBar(Activity activity) {
        ChatGlassHook hook = INSTANCES.get(activity);
        if (hook != null) {
            hook.applyStatusBar();
        }
    }

    private void install() {
        decor = activity.getWindow() == null ? null : activity.getWindow().getDecorView();
        if (decor == null) {
            return;
        }
        // The search is posted so it runs after the current layout pass. Each failure reposts this
        // runnable 150 ms later; after the twentieth failure it logs and stops, about 2.85 s after
        // the first try (19 waits of 150 ms). tryInstall returns true once attached, so a late
        // extra run changes nothing.
        decor.post(new Runnable() {
            @Override
            public void run() {
                if (!tryInstall()) {
                    attempts++;
                    if (attempts < 20) {
                        decor.postDelayed(this, 150);
                    } else {
                        Log.w(TAG, "chat glass: views not found, give up");
                    }
                }
            }
        });
    }

    private void applyEdgeToEdge() {
        if (activity == null || decor == null) {
            return;
        }
        try {
            Window win = activity.getWindow();
            if (win != null) {
                // Both system bars become transparent. On API 29+ navigation-bar contrast
                // enforcement is switched off, and on API 30+ the decor stops fitting system
                // windows, so content can extend under both bars.
                win.setStatusBarColor(0);
                win.setNavigationBarColor(0);
                if (Build.VERSION.SDK_INT >= 29) {
                    win.setNavigationBarContrastEnforced(false);
                }
                if (Build.VERSION.SDK_INT >= 30) {
                    win.setDecorFitsSystemWindows(false);
                }
            }
            // Both branches set the legacy layout-stable, hide-navigation and fullscreen layout
            // flags. The light-status-bar flag is added only when Ui.isNight returns false.
            int flags = !Ui.isNight(activity)
                    ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    : View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decor.setSystemUiVisibility(flags);
            // Asks the content root (first child of android.R.id.content) to re-dispatch insets so
            // it lays out again under the new flags. When content has no child, nothing is
            // requested.
            View content = activity.findViewById(android.R.id.content);
            View childRoot = content instanceof ViewGroup && ((ViewGroup) content).getChildCount() > 0
                    ? ((ViewGroup) content).getChildAt(0) : null;
            if (childRoot != null) {
                childRoot.requestApplyInsets();
            }
        } catch (Throwable t) {
            Log.w(TAG, "edge-to-edge failed", t);
        }
    }

    private boolean topBarPreDrawInstalled;
    /** The top bar offset and list counter shift pre-draw listeners, which destroy removes. */
    private ViewTreeObserver.OnPreDrawListener topBarPreDraw;
    private ViewTreeObserver.OnPreDrawListener listCounterShift;

    /** Set the app bar's translation from the status height derived from actual measured geometry (fixed positive values push it downward). */
    private void syncTopBarOffset() {
        if (actionBar == null || decor == null) {
            return;
        }
        int status = Ui.statusBarHeight(decor);
        if (!actionBar.isAttachedToWindow()) {
            return;
        }
        // getLocationOnScreen includes the current translation, so it is subtracted to get the
        // untranslated top, and the result never feeds back on itself. Example: status 80 and
        // untranslated top 0 give want 80. On the next call the bar reports 80 with translationY
        // 80, so screenTop is again 0 and want stays 80. A bar already below the status value gets
        // 0. The 0.5 px tolerance skips no-op writes.
        int[] loc = new int[2];
        actionBar.getLocationOnScreen(loc);
        float screenTop = loc[1] - Math.round(actionBar.getTranslationY());
        float want = Math.max(0, status - screenTop);
        if (Math.abs(actionBar.getTranslationY() - want) > 0.5f) {
            actionBar.setTranslationY(want);
        }
    }

    /** Apply the translation immediately before each draw to prevent the native layout from removing it, without waiting for the global layout event. */
    private void installTopBarPreDraw() {
        if (topBarPreDrawInstalled || decor == null) {
            return;
        }
        // Set before adding, so the listener is registered once although the pill loop calls this
        // every 250 ms. The listener runs before every frame of the decor tree and returns true,
        // so no frame is cancelled.
        topBarPreDrawInstalled = true;
        decor.getViewTreeObserver().addOnPreDrawListener(topBarPreDraw = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                syncTopBarOffset();
                return true;
            }
        });
    }

    /** Give the footer a bottom inset matching the navigation bar height. */
    private void applyNavInsetPadding() {
        if (footer == null || decor == null) {
            return;
        }
        int nav = 0;
        WindowInsets insets = decor.getRootWindowInsets();
        // Insets are read only on API 30+. On older releases, or before the window has insets, nav
        // stays 0 and the method returns without touching the padding. Otherwise only the bottom
        // padding is replaced, and only when it differs.
        if (insets != null && Build.VERSION.SDK_INT >= 30) {
            nav = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
        }
        if (nav <= 0) {
            return;
        }
        if (footer.getPaddingBottom() != nav) {
            footer.setPadding(footer.getPaddingLeft(), footer.getPaddingTop(), footer.getPaddingRight(), nav);
        }
    }

    private boolean tryInstall() {
        if (attached) {
            return true;
        }
        if (decor == null || !decor.isAttachedToWindow()) {
            Log.i(TAG, "chat tryInstall decor attached=" + (decor != null && decor.isAttachedToWindow()));
            return false;
        }
        applyEdgeToEdge();
        // The view found by id is kept only when its class name contains ChatFooter. Otherwise the
        // first decor view whose class name contains that text is used.
        View foundFooter = decor.findViewById(ID_FOOTER);
        if (foundFooter == null || !foundFooter.getClass().getName().contains("ChatFooter")) {
            foundFooter = Ui.findByClassContains(decor, "ChatFooter");
        }
        View foundScroll = Ui.findByClass(decor, "com.tencent.mm.pluginsdk.ui.chat.ChattingScrollLayout");
        if (foundScroll == null) {
            foundScroll = Ui.findByClassContains(decor, "ChattingScrollLayout");
        }
        if (foundFooter == null || foundScroll == null) {
            Log.i(TAG, "chat tryInstall footer=" + foundFooter + " scroll=" + foundScroll);
            return false;
        }
        // contentFrame is the scroll layout's parent and chatRoot its grandparent, and both must
        // be ViewGroups. Fields are assigned only after every check passes, so a failed attempt
        // leaves only the window flags from applyEdgeToEdge behind.
        ViewParent parentOfScroll = foundScroll.getParent();
        if (!(parentOfScroll instanceof ViewGroup)) {
            Log.i(TAG, "chat tryInstall contentParent=" + parentOfScroll);
            return false;
        }
        ViewGroup candidateContentFrame = (ViewGroup) parentOfScroll;
        ViewParent parentOfContentFrame = candidateContentFrame.getParent();
        if (!(parentOfContentFrame instanceof ViewGroup)) {
            Log.i(TAG, "chat tryInstall rootParent=" + parentOfContentFrame);
            return false;
        }
        chatRoot = (View) parentOfContentFrame;
        clearChatBackgrounds();
        scrollLayout = foundScroll;
        contentFrame = candidateContentFrame;
        footer = foundFooter;

        applyStatusBar();
        // The bar is searched inside chatRoot first, by id with a class check and then by class
        // name. Only if that fails is the whole decor searched. A match found there sets
        // supportActionBar, which selects overlay mode over reparenting later.
        View foundBar = chatRoot.findViewById(ID_ACTION_BAR_CONTAINER);
        if (foundBar == null || !foundBar.getClass().getName().contains("ActionBarContainer")) {
            foundBar = Ui.findByClassContains(chatRoot, "ActionBarContainer");
        }
        if (foundBar == null) {
            foundBar = decor.findViewById(ID_ACTION_BAR_CONTAINER);
            if (foundBar == null || !foundBar.getClass().getName().contains("ActionBarContainer")) {
                foundBar = Ui.findByClass(decor, "androidx.appcompat.widget.ActionBarContainer");
            }
            if (foundBar != null) {
                supportActionBar = true;
            }
        }
        actionBar = foundBar;
        Log.i(TAG, "actionBar=" + (foundBar == null ? "null" : foundBar.getClass().getName())
                + " parent=" + (foundBar == null || foundBar.getParent() == null ? "null" : foundBar.getParent().getClass().getName())
                + " support=" + supportActionBar + " h=" + (foundBar == null ? -1 : foundBar.getHeight()));
        // When the bar holds no Toolbar, the bar itself serves as toolbar, so setupTopBar can call
        // toolbar methods without null checks. With no bar, toolbar stays null and setupTopBar is
        // not called.
        toolbar = foundBar == null ? null : Ui.findByClass(foundBar, "androidx.appcompat.widget.Toolbar");
        dumpTopBars(decor, 0);
        if (toolbar == null) {
            toolbar = foundBar;
        }
        HookConfig.installReceiver(activity);
        // The renderer is created before setupTopBar and setupFooter because both pass it to the
        // chips and the footer drawable. Its backdrop is the first ChattingContent view under the
        // scroll layout, which is also kept for the wallpaper and panel code.
        renderer = new GlassRenderer(decor);
        renderer.setHiddenViews(actionBar, footer);
        renderer.setGlassEnabled(HookConfig.glassEnabled(activity));
        View chatContentView = Ui.findByClassContains(scrollLayout, "ChattingContent");
        if (chatContentView instanceof ViewGroup) {
            chatContentGroup = (ViewGroup) chatContentView;
            renderer.setBackdrop(chatContentGroup);
        }
        renderer.addClient(footer);
        // The chips exist only after setupTopBar returns, so they are registered as renderer
        // clients after it.
        if (actionBar != null) {
            setupTopBar();
            renderer.addClient(backChip);
            renderer.addClient(titleChip);
            renderer.addClient(menuChip);
        }
        setupFooter();
        setupList();
        // installListCounterShift uses the list that setupList just found; with no list it does
        // nothing, so these two calls must stay in this order.
        installListCounterShift();
        applyEdgeLayout();
        // Every global layout of the decor re-runs the edge layout. The attached check makes the
        // callback inert once destroy has run.
        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!attached) {
                    return;
                }
                applyEdgeLayout();
            }
        };
        decor.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (renderer != null) {
                    renderer.requestUpdate();
                }
            }
        };
        scrollLayout.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        // Set before updateTopGeometry, which returns at once while attached is false. The
        // global-layout callback, the tick and the list pre-draw listener check it as well.
        attached = true;
        // A delayed footer-glass attempt one second after install, besides the calls made from
        // applyEdgeLayout on each layout.
        decor.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (attached) {
                    ensureFooterGlass();
                }
            }
        }, 1000);
        updateTopGeometry();
        // Baseline for maybeUpdateGeometry, taken after the first geometry pass so an unchanged
        // layout does not re-run it.
        lastGeometrySignature = geometrySignature();
        handler.postDelayed(tick, 600);
        renderer.requestUpdate();
        Log.i(TAG, "chat glass attached: content=" + contentFrame.getClass().getName()
                + " scroll=" + scrollLayout.getClass().getName());
        return true;
    }

    private void limitPanelHeight() {
        if (footerPanel == null) {
            return;
        }
        int h = Ui.dp(activity, 170);
        ViewGroup.LayoutParams lp = footerPanel.getLayoutParams();
        // The params are written only when the height differs, so repeated calls do not request a
        // layout each time. A failure in the reflective field write below is ignored, and the
        // params change stands.
        if (lp != null && lp.height != h) {
            lp.height = h;
            footerPanel.setLayoutParams(lp);
        }
        // also override the panel's internal height field, looked up by name
        try {
            Field heightField = footerPanel.getClass().getDeclaredField("p0");
            heightField.setAccessible(true);
            heightField.setInt(footerPanel, h);
            footerPanel.requestLayout();
        } catch (Throwable ignored) {
        }
    }

    private void clearChatBackgrounds() {
        String[] classes = {"com.tencent.mm.pluginsdk.ui.chat.ChattingUILayout",
                "com.tencent.mm.pluginsdk.ui.chat.ChattingScrollLayout",
                "com.tencent.mm.pluginsdk.ui.chat.ChattingContent"};
        // Gives the first view of each listed class a transparent background color; a class that
        // is not present is skipped.
        for (String cls : classes) {
            View v = Ui.findByClass(decor, cls);
            if (v != null) {
                v.setBackgroundColor(0);
            }
        }
    }

    private void dumpTopBars(View v, int depth) {
        if (v == null) {
            return;
        }
        String name = v.getClass().getName();
        // Logs every view in the subtree whose class name contains ActionBar, Toolbar or Title,
        // with visibility, height, window y, alpha and parent class.
        if (name.contains("ActionBar") || name.contains("Toolbar") || name.contains("Title")) {
            int[] l = new int[2];
            v.getLocationInWindow(l);
            Log.i(TAG, "topbar depth=" + depth + " " + name
                    + " vis=" + v.getVisibility()
                    + " h=" + v.getHeight()
                    + " y=" + l[1]
                    + " a=" + v.getAlpha()
                    + " parent=" + (v.getParent() == null ? "null" : v.getParent().getClass().getName()));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dumpTopBars(g.getChildAt(i), depth + 1);
            }
        }
    }

    private void extendChatToBottom() {
        if (decor == null) {
            return;
        }
        View wrapper = Ui.findByClass(decor, "com.tencent.mm.ui.widget.EdgeToEdgeWrapperLayout");
        // The wrapper's top and bottom padding are zeroed while left and right are kept, and
        // chatRoot is made MATCH_PARENT in height. Each write happens only when the value differs,
        // since this runs on every global layout.
        if (wrapper != null && (wrapper.getPaddingTop() != 0 || wrapper.getPaddingBottom() != 0)) {
            wrapper.setPadding(wrapper.getPaddingLeft(), 0, wrapper.getPaddingRight(), 0);
        }
        if (chatRoot != null && chatRoot.getLayoutParams() != null) {
            ViewGroup.LayoutParams lp = chatRoot.getLayoutParams();
            if (lp.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                chatRoot.setLayoutParams(lp);
                chatRoot.requestLayout();
            }
        }
    }

    private boolean chatRootReachesBottom() {
        if (decor == null || chatRoot == null || chatRoot.getHeight() <= 0) {
            return false;
        }
        int[] l = new int[2];
        // True when chatRoot's bottom edge on screen is at or below the decor height, for example
        // top 0, height 2400 and decor 2400. It is false before chatRoot has a height. Callers add
        // the navigation inset only in the true case.
        chatRoot.getLocationOnScreen(l);
        return l[1] + chatRoot.getHeight() >= decor.getHeight();
    }

    private void applyStatusBar() {
        try {
            // Clears only the status bar color; the window flags are set in applyEdgeToEdge. A
            // missing window throws inside the try and is logged.
            activity.getWindow().setStatusBarColor(0);
        } catch (Throwable t) {
            Log.w(TAG, "status bar color failed", t);
        }
    }

    private void setupTopBar() {
        Ui.clearActionBarBackground(actionBar);
        Ui.transparent(toolbar);
        Ui.transparent(actionBar.findViewById(ID_ACTION_BAR_ROOT));
        toolbar.setBackground(null);
        actionBar.setBackground(null);

        // The back view is taken from the first id, then the second id, then (below) the first
        // class name containing WeImageView. It can stay null, and updateTopGeometry then uses a
        // default back-chip position.
        backView = actionBar.findViewById(ID_BACK);
        if (backView == null) {
            backView = actionBar.findViewById(ID_BACK_BTN);
        }
        titleView = actionBar.findViewById(ID_TITLE);
        // The inner menu id replaces the outer one when the outer is missing or not yet measured
        // (width 0), so that a position can be read from it later.
        View realMenu = actionBar.findViewById(ID_MENU);
        menuView = realMenu;
        if (menuView == null || menuView.getWidth() == 0) {
            View inner = actionBar.findViewById(ID_MENU_INNER);
            if (inner != null) {
                menuView = inner;
            }
        }
        // Without the title id, the platform title or text1 view is looked up in the toolbar, and
        // its parent is used so the chip is sized from the whole title block.
        if (titleView == null) {
            View title = toolbar.findViewById(android.R.id.title);
            if (title == null) {
                title = toolbar.findViewById(android.R.id.text1);
            }
            if (title != null) {
                ViewGroup p = title.getParent() instanceof ViewGroup ? (ViewGroup) title.getParent() : null;
                titleView = p != null ? p : title;
            }
        }
        if (backView == null) {
            backView = Ui.findByClassContains(actionBar, "WeImageView");
        }
        if (titleView != null) {
            titleView.setAlpha(1f);
            if (titleView.getParent() instanceof View && ((View) titleView.getParent()).getBackground() != null) {
                ((View) titleView.getParent()).setBackground(null);
            }
        }

        // The bar is cast to ViewGroup, so a bar of another type throws here. Clipping is turned
        // off so chips and pills can draw past the bar's padding.
        final ViewGroup bar = (ViewGroup) actionBar;
        bar.setClipChildren(false);
        bar.setClipToPadding(false);

        // The back and menu chips get a corner radius of half their height, which gives them round
        // ends; the title chip takes its radius from a separate Ui.dp call.
        int h = Ui.dp(activity, 44);
        backChip = new GlassChipView(activity, renderer, h / 2f, chipTint, chipBorder);
        titleChip = new GlassChipView(activity, renderer, Ui.dp(activity, 22), chipTint, chipBorder);
        menuChip = new GlassChipView(activity, renderer, h / 2f, chipTint, chipBorder);
        // addChip inserts at index 0, so after the three calls the order is menu, title, back at
        // indices 0 to 2. All three draw below the bar's own children.
        addChip(bar, backChip, h);
        addChip(bar, titleChip, h);
        addChip(bar, menuChip, h);
        renderer.addSkipTarget(backChip);
        renderer.addSkipTarget(titleChip);
        renderer.addSkipTarget(menuChip);

        // Starts the 250 ms loop that adds liquid pills and footer glass and installs the pre-draw
        // offset; it is guarded to start once per hook.
        startPillLoop();
        // Logs each bar child. A child whose simple class name is exactly Toolbar also loses its
        // background.
        for (int i = 0; i < bar.getChildCount(); i++) {
            View c = bar.getChildAt(i);
            int[] cl = new int[2];
            c.getLocationOnScreen(cl);
            Log.i(TAG, "barChild[" + i + "]=" + c.getClass().getSimpleName()
                    + " ty=" + c.getTranslationY() + " vis=" + c.getVisibility()
                    + " at=" + cl[0] + "," + cl[1] + " " + c.getWidth() + "x" + c.getHeight());
            if (c.getClass().getSimpleName().equals("Toolbar")) {
                c.setBackground(null);
            }
        }
        Log.i(TAG, "topbar chipTop=" + titleChip.getTop() + " chipH=" + titleChip.getHeight()
                + " barH=" + actionBar.getHeight() + " transY=" + actionBar.getTranslationY()
                + " status=" + Ui.statusBarHeight(decor));
        if (actionBar.getParent() instanceof ViewGroup) {
            ((ViewGroup) actionBar.getParent()).setClipChildren(false);
        }
        // Logs the chip and bar metrics again after the next layout pass, because values read here
        // may not reflect that pass yet.
        actionBar.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "topbar post top=" + titleChip.getTop() + " h=" + titleChip.getHeight()
                        + " barH=" + actionBar.getHeight() + " transY=" + actionBar.getTranslationY()
                        + " parentClip=" + (actionBar.getParent() instanceof ViewGroup
                        && ((ViewGroup) actionBar.getParent()).getClipChildren()));
            }
        });

        // One contiguous background layer for all pills
        if (scrollLayout instanceof ViewGroup && HookConfig.glassEnabled(activity)) {
            ViewGroup scroll = (ViewGroup) scrollLayout;
            ViewGroup chatContent = null;
            for (int i = 0; i < scroll.getChildCount(); i++) {
                View c = scroll.getChildAt(i);
                if (c.getClass().getName().contains("ChattingContent") && c instanceof ViewGroup) {
                    int[] cl = new int[2];
                    c.getLocationOnScreen(cl);
                    // Only a ChattingContent child whose screen x lies within 10 px of 0 is used,
                    // so when several sit side by side the one at the left edge wins. Its first
                    // RecyclerView becomes the layer's backdrop, or the content itself when there
                    // is none.
                    if (Math.abs(cl[0]) < 10) {
                        chatContent = (ViewGroup) c;
                        break;
                    }
                }
            }
            if (chatContent != null) {
                View list = Ui.findByClassContains(chatContent, "RecyclerView");
                ViewGroup backdrop = list instanceof ViewGroup ? (ViewGroup) list : chatContent;
                // The layer goes in at index 0, below the chips, at full width and one chip tall,
                // and the renderer is switched to layer mode. It is kept in topGlassLayer so
                // setTopChromeVisible can hide it.
                renderer.setLayerMode(true);
                GlassLayerView layer = new GlassLayerView(activity, bar);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, h);
                bar.addView(layer, 0, lp);
                layer.setBackdrop(backdrop);
                topGlassLayer = layer;
            }
        }

        // Any layout change of the bar, toolbar, back, title or menu view re-positions the chips.
        // The toolbar listener is skipped when the toolbar is the bar itself, so the bar does not
        // get two.
        View.OnLayoutChangeListener relayout = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                updateTopGeometry();
            }
        };
        actionBar.addOnLayoutChangeListener(relayout);
        if (toolbar != actionBar) {
            toolbar.addOnLayoutChangeListener(relayout);
        }
        if (backView != null) {
            backView.addOnLayoutChangeListener(relayout);
        }
        if (titleView != null) {
            titleView.addOnLayoutChangeListener(relayout);
        }
        if (menuView != null) {
            menuView.addOnLayoutChangeListener(relayout);
        }
    }

    private View topGlassLayer;

    private void addChip(ViewGroup bar, GlassChipView chip, int size) {
        // Square params pinned top-left; updateTopGeometry later sets the real size and margins.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        bar.addView(chip, 0, lp);
    }

    private void reparentActionBar() {
        // Moves the action bar into contentFrame so it overlays the chat. The move is skipped for
        // the support bar, for a bar outside chatRoot, and when the bar already sits in
        // contentFrame or in an overlay layout.
        if (supportActionBar || actionBar == null || contentFrame == null || chatRoot == null || !isDescendant(actionBar, chatRoot)) {
            return;
        }
        ViewParent parent = actionBar.getParent();
        if (parent == contentFrame || (parent != null && parent.getClass().getName().contains("ActionBarOverlayLayout"))) {
            return;
        }
        if (parent instanceof ViewGroup) {
            // Parent, index and params are kept only on the first move, so a later move cannot
            // overwrite them with contentFrame.
            if (actionBarOriginalParent == null) {
                actionBarOriginalParent = (ViewGroup) parent;
                actionBarOriginalIndex = actionBarOriginalParent.indexOfChild(actionBar);
                actionBarOriginalParams = actionBar.getLayoutParams();
            }
            ((ViewGroup) parent).removeView(actionBar);
        }
        // Added last in contentFrame, so it draws above the scroll layout, pinned to the top at
        // full width.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP;
        contentFrame.addView(actionBar, lp);
    }

    private static boolean isDescendant(View child, View possibleParent) {
        // Walks up through parents only, so a view is not its own descendant, and a detached view
        // returns false.
        ViewParent p = child.getParent();
        while (p instanceof View) {
            if (p == possibleParent) {
                return true;
            }
            p = p.getParent();
        }
        return false;
    }

    private void enableSupportActionBarOverlay() {
        if (!supportActionBar || supportActionBarOverlaySet || actionBar == null) {
            return;
        }
        // Finds the nearest ancestor whose class name contains ActionBarOverlayLayout and calls
        // setOverlayMode(true) on it by reflection, then requests layout and insets. The flag is
        // set only on success, so a failed call is retried on the next edge layout. Either way the
        // search stops at the first matching ancestor.
        ViewParent p = actionBar.getParent();
        while (p instanceof View) {
            if (p.getClass().getName().contains("ActionBarOverlayLayout")) {
                try {
                    p.getClass().getMethod("setOverlayMode", boolean.class).invoke(p, true);
                    ((View) p).requestLayout();
                    ((View) p).requestApplyInsets();
                    supportActionBarOverlaySet = true;
                } catch (Throwable t) {
                    Log.w(TAG, "setOverlayMode failed", t);
                }
                return;
            }
            p = p.getParent();
        }
    }

    private void forceContentBehindTop() {
        if (chatRoot == null) {
            return;
        }
        ViewParent p = chatRoot.getParent();
        if (!(p instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) p;
        if (parent.getPaddingTop() != 0) {
            parent.setPadding(parent.getPaddingLeft(), 0, parent.getPaddingRight(), parent.getPaddingBottom());
        }
        // When chatRoot starts below its parent's top, it is made as tall as the parent and
        // translated up by its top, so it covers the parent from y 0. Example: top 200 and parent
        // height 2400 give height 2400 and translationY -200. When top is back at 0, any leftover
        // translation is cleared. A parent with no height yet skips the change.
        int rootTop = chatRoot.getTop();
        int parentH = parent.getHeight();
        if (rootTop > 0 && parentH > 0) {
            ViewGroup.LayoutParams lp = chatRoot.getLayoutParams();
            if (lp != null && lp.height != parentH) {
                lp.height = parentH;
                chatRoot.setLayoutParams(lp);
            }
            if (chatRoot.getTranslationY() != -rootTop) {
                chatRoot.setTranslationY(-rootTop);
            }
        } else if (rootTop == 0 && chatRoot.getTranslationY() != 0f) {
            chatRoot.setTranslationY(0f);
        }
    }

    private void dumpFooterEditors(View v, int depth) {
        if (v == null) {
            return;
        }
        String name = v.getClass().getName();
        // Logs each view whose class name contains EditText or MMFlexEditText, with visibility,
        // height, shown state, hex id and parent class.
        if (name.contains("EditText") || name.contains("MMFlexEditText")) {
            Log.i(TAG, "editor depth=" + depth + " " + name
                    + " vis=" + v.getVisibility()
                    + " h=" + v.getHeight()
                    + " shown=" + v.isShown()
                    + " id=" + Integer.toHexString(v.getId())
                    + " parent=" + (v.getParent() == null ? "null" : v.getParent().getClass().getName()));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dumpFooterEditors(g.getChildAt(i), depth + 1);
            }
        }
    }

    private void dumpVisibleGeometry() {
        // Uses the same numeric id as applyInputHeight. It logs that view's children, up to five
        // ancestors, the EditText metrics and the window positions; the location arrays stay zero
        // for missing views.
        View editor = footer == null ? null : footer.findViewById(2131365761);
        View button = footer instanceof ViewGroup ? findVisibleButton((ViewGroup) footer) : null;
        int[] me = new int[2], mb = new int[2], mf = new int[2];
        if (editor != null) {
            editor.getLocationInWindow(me);
        }
        if (button != null) {
            button.getLocationInWindow(mb);
        }
        if (footer != null) {
            footer.getLocationInWindow(mf);
        }
        if (editor instanceof ViewGroup) {
            ViewGroup eg = (ViewGroup) editor;
            for (int i = 0; i < eg.getChildCount(); i++) {
                View c = eg.getChildAt(i);
                Log.i(TAG, "input child=" + c.getClass().getName()
                        + " top=" + c.getTop()
                        + " h=" + c.getHeight()
                        + " padt=" + c.getPaddingTop()
                        + " padb=" + c.getPaddingBottom()
                        + " bg=" + c.getBackground());
            }
        }
        if (editor != null) {
            View cur = (View) editor.getParent();
            for (int i = 0; i < 5 && cur != null; i++) {
                Log.i(TAG, "visible ancestor " + i + " " + cur.getClass().getName()
                        + " h=" + cur.getHeight()
                        + " top=" + cur.getTop()
                        + " vis=" + cur.getVisibility());
                cur = cur.getParent() instanceof View ? (View) cur.getParent() : null;
            }
        }
        if (editor instanceof ViewGroup) {
            ViewGroup eg = (ViewGroup) editor;
            for (int i = 0; i < eg.getChildCount(); i++) {
                View c = eg.getChildAt(i);
                if (c instanceof EditText) {
                    EditText ev = (EditText) c;
                    Log.i(TAG, "edit metrics minH=" + ev.getMinHeight()
                            + " lineH=" + ev.getLineHeight()
                            + " lines=" + ev.getLineCount()
                            + " gravity=" + ev.getGravity()
                            + " fontPad=" + ev.getIncludeFontPadding()
                            + " pad=" + ev.getPaddingTop() + "/" + ev.getPaddingBottom()
                            + " h=" + ev.getHeight());
                }
            }
        }
        Log.i(TAG, "visible input=" + (editor == null ? "null" : me[1] + "/" + editor.getHeight() + "/" + editor.isShown())
                + " button=" + (button == null ? "null" : mb[1] + "/" + button.getHeight() + "/" + button.isShown())
                + " footer=" + mf[1] + "/" + (footer == null ? -1 : footer.getHeight()));
    }

    private View findVisibleButton(ViewGroup g) {
        // Depth-first search; returns the first descendant whose class name contains
        // WeImageButton, is shown and has a height, or null if there is none.
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (c.getClass().getName().contains("WeImageButton") && c.isShown() && c.getHeight() > 0) {
                return c;
            }
            if (c instanceof ViewGroup) {
                View r = findVisibleButton((ViewGroup) c);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    private boolean wallpaperTried;

    private String readConfig(String key) {
        try {
            // Loads XSharedPreferences by reflection, reloads the named settings file and returns
            // the key's string, or null when the key is absent. Any failure, including the class
            // being unavailable, is logged and returns null.
            Class<?> xsp = Class.forName("de.robv.android.xposed.XSharedPreferences");
            Object p = xsp.getConstructor(String.class, String.class).newInstance("com.norvivik", "settings");
            xsp.getMethod("reload").invoke(p);
            return (String) xsp.getMethod("getString", String.class, String.class).invoke(p, key, null);
        } catch (Throwable t) {
            Log.e(TAG, "CB xsp read fail " + key, t);
            return null;
        }
    }

    private void loadWallpaper() {
        try {
            boolean applied = applyChatBackground();
            // The none message is logged once. applyChatBackground clears the flag whenever it
            // applies a wallpaper, so the next miss is logged again.
            if (!applied && !wallpaperNoneLogged) {
                wallpaperNoneLogged = true;
                Log.i(TAG, "CB wallpaper none");
            }
        } catch (Throwable t) {
            Log.e(TAG, "CB wallpaper fail", t);
        }
    }

    private WeakReference<Bitmap> wallpaperSourceRef;

    private boolean applyChatBackground() {
        if (chatContentGroup == null) {
            return false;
        }
        // Always update from the live view so theme changes are picked up
        Bitmap bmp = backgroundBitmap(chatContentGroup, 0, chatContentGroup);
        // When the source is the same bitmap as last time and the factory still holds a wallpaper,
        // nothing is redone. The source is held only through a WeakReference, so this check does
        // not keep the host's bitmap alive.
        if (bmp != null && !bmp.isRecycled()) {
            WeakReference<Bitmap> prev = wallpaperSourceRef;
            if (prev != null && prev.get() == bmp && LiquidPanelFactory.wallpaperBitmap() != null) {
                return true;
            }
            // The factory gets an immutable ARGB_8888 copy when copying succeeds, and the source
            // bitmap itself when it fails.
            Bitmap copy;
            try {
                copy = bmp.copy(Bitmap.Config.ARGB_8888, false);
            } catch (Throwable ignored) {
                copy = null;
            }
            if (copy == null) {
                copy = bmp;
            }
            LiquidPanelFactory.setWallpaper(copy);
            wallpaperSourceRef = new WeakReference<>(bmp);
            wallpaperHadColor = false;
            wallpaperNoneLogged = false;
            Log.i(TAG, "CB wallpaper auto image " + copy.getWidth() + "x" + copy.getHeight());
            return true;
        }
        // With no large image found, a solid-color background becomes a 2x2 bitmap of that color.
        // It is re-created only when the color changes or the factory holds no wallpaper. Any
        // other drawable type returns false.
        wallpaperSourceRef = null;
        Drawable bg = chatContentGroup.getBackground();
        if (bg instanceof ColorDrawable) {
            int color = ((ColorDrawable) bg).getColor();
            if (wallpaperHadColor && wallpaperColor == color && LiquidPanelFactory.wallpaperBitmap() != null) {
                return true;
            }
            Bitmap cb = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
            cb.eraseColor(color);
            LiquidPanelFactory.setWallpaper(cb);
            wallpaperHadColor = true;
            wallpaperColor = color;
            wallpaperNoneLogged = false;
            Log.i(TAG, "CB wallpaper auto color #" + Integer.toHexString(color));
            return true;
        }
        return false;
    }

    private boolean wallpaperHadColor;

    private Bitmap backgroundBitmap(View v, int depth, View root) {
        if (v == null || depth > 6) {
            return null;
        }
        // Depth-first, at most six levels below the start. It returns the first non-recycled
        // ImageView bitmap whose view covers at least 90% of root in both directions; for a
        // 1080x2000 root the view must be at least 972x1800.
        if (v instanceof ImageView) {
            Drawable d = ((ImageView) v).getDrawable();
            if (d instanceof BitmapDrawable) {
                Bitmap b = ((BitmapDrawable) d).getBitmap();
                if (b != null && !b.isRecycled()
                        && v.getWidth() >= root.getWidth() * 0.9f
                        && v.getHeight() >= root.getHeight() * 0.9f) {
                    return b;
                }
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                Bitmap r = backgroundBitmap(g.getChildAt(i), depth + 1, root);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    private void scanWallpaperConfig() {
        try {
            // Only reads and logs. It lists shared_prefs file names containing background, wall or
            // bg, then the host preference keys that match the same words in lower case, together
            // with their values.
            File sp = new File(activity.getApplicationInfo().dataDir, "shared_prefs");
            File[] files = sp.listFiles();
            if (files != null) {
                for (File f : files) {
                    String n = f.getName();
                    if (n.contains("background") || n.contains("wall") || n.contains("bg")) {
                        Log.i(TAG, "CB bgpref " + n + " " + f.length());
                    }
                }
            }
            android.content.SharedPreferences p = activity.getSharedPreferences("com.tencent.mm_preferences", 0);
            Map<String, ?> all = p.getAll();
            for (String k : all.keySet()) {
                String kl = k.toLowerCase();
                if (kl.contains("bg") || kl.contains("wall") || kl.contains("background")) {
                    Log.i(TAG, "CB bgkey " + k + "=" + all.get(k));
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "CB bgscan fail", t);
        }
    }

    private boolean bgLogged;

    private int wallHits;

    private void scanWall(View v, int depth) {
        // The hit counter lives on the instance, so once 15 bitmap backgrounds have been logged
        // across all calls, later calls return at once. Depth is limited to 9.
        if (v == null || depth > 9 || wallHits >= 15) {
            return;
        }
        Drawable bg = v.getBackground();
        if (bg instanceof BitmapDrawable) {
            wallHits++;
            Log.i(TAG, "CB wall " + v.getClass().getName() + " "
                    + v.getWidth() + "x" + v.getHeight() + " bg=" + bg);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                scanWall(g.getChildAt(i), depth + 1);
            }
        }
    }

    /** A bottom input strip: nearly full width and short, not a padded toolbar. */
    private static boolean looksLikeInputRow(View v) {
        if (v == null) {
            return false;
        }
        // Example: on a display 1080 px wide the view must be wider than 540 px, and its height
        // must lie between the Ui.dp values for 32 and 80, both bounds included.
        int w = v.getWidth();
        int h = v.getHeight();
        return w > v.getResources().getDisplayMetrics().widthPixels * 0.5f
                && h >= Ui.dp(v.getContext(), 32)
                && h <= Ui.dp(v.getContext(), 80);
    }

    /** Widest non-EditText view in the footer that looks like an input row. */
    private View findInputRow() {
        if (footer == null) {
            return null;
        }
        ArrayDeque<View> dq = new ArrayDeque<>();
        dq.add(footer);
        View best = null;
        // Breadth-first over the footer and all its descendants, the footer included, skipping
        // EditText classes. Only a strictly wider match replaces the best, so among equal widths
        // the one reached first, nearer the footer, wins.
        while (!dq.isEmpty()) {
            View v = dq.poll();
            if (!v.getClass().getSimpleName().contains("EditText")
                    && looksLikeInputRow(v) && (best == null || v.getWidth() > best.getWidth())) {
                best = v;
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    dq.add(g.getChildAt(i));
                }
            }
        }
        return best;
    }

    private View footerLiquid;
    private ViewGroup footerLiquidBackdrop;

    private void ensureFooterLiquid() {
        if (decor == null || activity == null || !HookConfig.glassEnabled(activity)) {
            return;
        }
        View row = findInputRow();
        if (!footerProbeLogged) {
            footerProbeLogged = true;
            Log.i(TAG, "CB footer probe footer=" + footer + " "
                    + (footer == null ? "" : (footer.getWidth() + "x" + footer.getHeight()))
                    + " row=" + row + (row == null ? "" : (" " + row.getWidth() + "x" + row.getHeight())));
        }
        if (row == null || row.getWidth() <= 0 || row.getHeight() <= 0) {
            return;
        }
        // Walks up from the row to its nearest FrameLayout ancestor. cur ends as that frame's
        // child containing the row, or the row itself when its parent is the frame. With no
        // FrameLayout ancestor, no panel is made.
        ViewGroup frame = null;
        View cur = row;
        ViewParent par = row.getParent();
        while (par instanceof ViewGroup) {
            ViewGroup pg = (ViewGroup) par;
            if (pg instanceof FrameLayout) {
                frame = pg;
                break;
            }
            cur = pg;
            par = pg.getParent();
        }
        if (frame == null) {
            return;
        }
        ViewGroup bd = chatContentGroup;
        if (bd == null) {
            return;
        }
        // A panel already in this frame with the same backdrop is left alone. One in another
        // frame, or with another backdrop, is removed before a new one is made.
        if (footerLiquid != null && footerLiquid.getParent() == frame && footerLiquidBackdrop == bd) {
            return;
        }
        if (footerLiquid != null && footerLiquid.getParent() instanceof ViewGroup) {
            ((ViewGroup) footerLiquid.getParent()).removeView(footerLiquid);
            footerLiquid = null;
        }
        // The margins are the row's screen position minus the frame's, so the panel lands exactly
        // behind the row. Inserting it at cur's index puts it below cur in drawing order, and the
        // row is stored as its tag.
        int[] rl = new int[2];
        int[] fl = new int[2];
        row.getLocationOnScreen(rl);
        frame.getLocationOnScreen(fl);
        View pv = LiquidPanelFactory.create(activity, bd,
                activity.getResources().getDisplayMetrics().density, Ui.isNight(activity));
        if (pv == null) {
            return;
        }
        pv.setTag(row);
        footerLiquid = pv;
        footerLiquidBackdrop = bd;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(row.getWidth(), row.getHeight());
        lp.leftMargin = rl[0] - fl[0];
        lp.topMargin = rl[1] - fl[1];
        int at = frame.indexOfChild(cur);
        frame.addView(pv, Math.max(0, at), lp);
        Log.i(TAG, "CB liquid footer " + row.getWidth() + "x" + row.getHeight());
    }

    private void removeLiquidPills() {
        ViewGroup dg = decor instanceof ViewGroup ? (ViewGroup) decor : null;
        if (dg == null) {
            return;
        }
        // Goes from the last child down, so removing one does not shift the indices still to
        // visit. Only direct decor children whose class lies in the com.norvivik.liquid package
        // are removed.
        for (int i = dg.getChildCount() - 1; i >= 0; i--) {
            Class<?> cls = dg.getChildAt(i).getClass();
            if (cls.getName().startsWith("com.norvivik.liquid")) {
                dg.removeViewAt(i);
            }
        }
    }

    private boolean pillLoopStarted;

    private void startPillLoop() {
        if (pillLoopStarted || decor == null) {
            return;
        }
        pillLoopStarted = true;
        // Reposted on the decor every 250 ms while attached; once destroy clears attached the loop
        // ends. Edge-to-edge is reapplied only when the decor height changes, and the -1 start
        // makes the first run apply it. The pill, footer-liquid and wallpaper steps and the
        // one-time pre-draw install run on every pass.
        decor.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!attached) {
                    return;
                }
                assertWallScope();
                View dv = decor;
                int h = dv == null ? 0 : dv.getHeight();
                if (h != lastEdgeWindowHeight) {
                    lastEdgeWindowHeight = h;
                    applyEdgeToEdge();
                }
                ensureLiquidPills();
                ensureFooterLiquid();
                ensureWallpaperLayer();
                installTopBarPreDraw();
                if (decor != null) {
                    decor.postDelayed(this, 250);
                }
            }
        }, 250);
        Log.i(TAG, "CB pill loop started");
    }

    private boolean scopeLogged;

    private void assertWallScope() {
        if (activity == null || !activity.hasWindowFocus()) {
            return;
        }
        // Runs only while the window has focus. When a ScrollControlRecyclerView is present,
        // wallpaper capture is enabled in the factory, and this is logged once per hook; nothing
        // here turns capture off again.
        View rv = Ui.findByClassContains(decor, "ScrollControlRecyclerView");
        if (rv instanceof ViewGroup) {
            LiquidPanelFactory.enableCaptureWallpaper(true);
            if (!scopeLogged) {
                scopeLogged = true;
                Log.i(TAG, "CB scope chat ON " + rv.getClass().getSimpleName() + "@"
                        + System.identityHashCode(rv));
            }
        }
    }

    private View findInputRowLocal() {
        if (footer == null) {
            return null;
        }
        // Same breadth-first search and tie rule as findInputRow.
        ArrayDeque<View> dq = new ArrayDeque<>();
        dq.add(footer);
        View best = null;
        while (!dq.isEmpty()) {
            View v = dq.poll();
            if (!v.getClass().getSimpleName().contains("EditText")
                    && looksLikeInputRow(v) && (best == null || v.getWidth() > best.getWidth())) {
                best = v;
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    dq.add(g.getChildAt(i));
                }
            }
        }
        return best;
    }

    private void ensureLiquidPills() {
        if (decor == null || activity == null) {
            return;
        }
        // With both glass and bubble glass switched off, the pills are removed and nothing else
        // runs.
        if (!HookConfig.glassEnabled(activity) && !HookConfig.bubbleGlass(activity)) {
            removeLiquidPills();
            return;
        }
        View rv = Ui.findByClassContains(decor, "ScrollControlRecyclerView");
        if (!(rv instanceof ViewGroup)) {
            return;
        }
        View bd = rv.getParent() instanceof ViewGroup ? (View) rv.getParent() : rv;
        // Wallpaper sync is limited to once per 500 ms, and scanWall logs candidates only while
        // the factory has no wallpaper bitmap.
        long nowSync = SystemClock.uptimeMillis();
        if (nowSync - lastWallpaperSync >= 500) {
            lastWallpaperSync = nowSync;
            if (LiquidPanelFactory.wallpaperBitmap() == null) {
                wallpaperTried = true;
                scanWall(decor, 0);
            }
            loadWallpaper();
        }
        // Logs the recycler's background chain up to the root once per hook.
        if (!bgLogged && rv instanceof View) {
            bgLogged = true;
            View a = rv;
            while (a != null) {
                Log.i(TAG, "CB bg chain " + a.getClass().getSimpleName() + " bg=" + a.getBackground());
                a = a.getParent() instanceof View ? (View) a.getParent() : null;
            }
        }
        View[] chips = new View[]{backChip, titleChip, menuChip};
        final boolean isNight = Ui.isNight(activity);
        final float density = activity.getResources().getDisplayMetrics().density;
        for (int c = 0; c < chips.length; c++) {
            View chip = chips[c];
            if (chip == null || chip.getWidth() <= 0 || chip.getHeight() <= 0) {
                continue;
            }
            // A pill is a sibling tagged with the chip object itself. If one exists the chip is
            // skipped, so each chip gets at most one pill in its parent.
            ViewGroup parent = chip.getParent() instanceof ViewGroup ? (ViewGroup) chip.getParent() : null;
            if (parent != null) {
                if (Ui.childTagged(parent, chip) != null) {
                    continue;
                }
                View pv = LiquidPanelFactory.create(activity, chatContentGroup != null ? chatContentGroup : (ViewGroup) bd, density, isNight);
                if (pv == null) {
                    continue;
                }
                pv.setTag(chip);
                // The pill is 3 px shorter and starts 3 px lower, so its bottom lines up with the
                // chip's. Example: a chip 132 px tall at top 40 gives a 129 px pill at top 43,
                // both ending at 172. Inserted at the chip's index, the pill draws under the chip.
                int kinset = 3;
                int ph = Math.max(1, chip.getHeight() - kinset);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(chip.getWidth(), ph);
                lp.leftMargin = chip.getLeft();
                lp.topMargin = chip.getTop() + kinset;
                int at = parent.indexOfChild(chip);
                parent.addView(pv, Math.max(0, at), lp);
                Log.i(TAG, "CB liquid pill " + chip.getWidth() + "x" + chip.getHeight());
            }
        }
    }

    private boolean footerGlassSet;

    private void ensureFooterGlass() {
        // The root is the scroll layout when it is a ViewGroup, otherwise the decor. A
        // RecyclerView must exist under it, since it is the fallback backdrop when
        // chatContentGroup is null.
        ViewGroup rv = scrollLayout instanceof ViewGroup ? (ViewGroup) scrollLayout
                : (decor instanceof ViewGroup ? (ViewGroup) decor : null);
        if (footer == null || rv == null) {
            Log.i(TAG, "footer glass skip set=" + footerGlassSet + " footerNull=" + (footer == null) + " rootNull=" + (rv == null) + " decorVG=" + (decor instanceof ViewGroup) + " scrollCls=" + (scrollLayout == null ? "null" : scrollLayout.getClass().getSimpleName()));
            return;
        }
        View bd = Ui.findByClassContains(rv, "RecyclerView");
        if (!(bd instanceof ViewGroup)) {
            Log.i(TAG, "footer glass skip rv=null");
            return;
        }
        // The input row is the decor's first EditText, or its nearest ancestor, that passes
        // looksLikeInputRow. If none qualifies, or the row is too tall, a retry is posted 800 ms
        // later; applyEdgeLayout also calls this on each layout.
        View row = Ui.findByClassContains(decor, "EditText");
        while (row != null && !looksLikeInputRow(row)) {
            row = row.getParent() instanceof View ? (View) row.getParent() : null;
        }
        if (row == null || row.getHeight() > Ui.dp(activity, 80)) {
            Log.i(TAG, "footer glass skip bad h=" + (row == null ? -1 : row.getHeight()));
            decor.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (attached) {
                        ensureFooterGlass();
                    }
                }
            }, 800);
            return;
        }
        renderer.addSkipTarget(row);
        renderer.addSkipTarget(footer);
        StringBuilder anchorLine = new StringBuilder("anchor diag");
        View cur = row;
        for (int i = 0; i < 4 && cur != null; i++) {
            int[] cl = new int[2];
            cur.getLocationOnScreen(cl);
            anchorLine.append(' ').append(cur.getClass().getSimpleName())
                    .append('[').append(cl[0]).append(',').append(cl[1]).append(']')
                    .append(cl[0]).append('/').append(cur.getWidth()).append('x').append(cur.getHeight());
            cur = cur.getParent() instanceof View ? (View) cur.getParent() : null;
        }
        Log.i(TAG, anchorLine.toString());
        ViewGroup bg = chatContentGroup != null ? chatContentGroup : (ViewGroup) bd;
        // The glass drawable is installed once, and later calls only swap its backdrop.
        // makeTranslucent then sets alpha 0xCC (204 of 255) on the row's background, which is now
        // the glass drawable, and on the background of every descendant.
        if (!(row.getBackground() instanceof GlassFooterDrawable)) {
            row.setBackground(new GlassFooterDrawable(row, row, bg));
            Log.i(TAG, "CL footer apply on " + row.getClass().getSimpleName() + " h=" + row.getHeight());
            makeTranslucent(row, 0xCC);
        } else {
            ((GlassFooterDrawable) row.getBackground()).setBackdrop(bg);
        }
        inputRow = row;
        footerGlassSet = true;
        Log.i(TAG, "footer glass set on " + row.getClass().getSimpleName());
    }

    private static void makeTranslucent(View v, int alpha) {
        // Recursive over the subtree. Views without a background are skipped, but their children
        // are still visited.
        Drawable bg = v.getBackground();
        if (bg != null) {
            bg.setAlpha(alpha);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                makeTranslucent(g.getChildAt(i), alpha);
            }
        }
    }

    /** The footer's bottom padding and a copy of its background before setupFooter; destroy puts them back. */
    private int footerBasePaddingBottom = -1;
    private Drawable footerBaseBackground;

    private void setupFooter() {
        footerBasePaddingBottom = footer.getPaddingBottom();
        Drawable base = footer.getBackground();
        footerBaseBackground = base == null || base.getConstantState() == null ? base : base.getConstantState().newDrawable();
        Ui.transparent(footer);
        clearFooterBackgrounds();
        // The bottom bar and the app panel are found by class name first, then by id, and either
        // may stay null. A bottom bar that is found has the small spacer just above it collapsed.
        footerBottom = Ui.findByClassContains(footer, "ChatFooterBottom");
        if (footerBottom == null) {
            footerBottom = footer.findViewById(ID_FOOTER_BOTTOM);
        }
        footerPanel = Ui.findByClassContains(footer, "AppPanel");
        if (footerPanel == null) {
            footerPanel = footer.findViewById(ID_FOOTER_PANEL);
        }
        if (footerBottom != null) {
            Ui.transparent(footerBottom);
            removePanelSpacer(footerBottom);
        }
        Log.i(TAG, "footerBottom=" + (footerBottom == null ? "null" : footerBottom.getClass().getName())
                + " footerPanel=" + (footerPanel == null ? "null" : footerPanel.getClass().getName()));
        // extra bottom padding lifts the input bar; the bar drawable gets the same inset
        int bottomBoost = Ui.dp(activity, 8);
        // The boost is added to the footer's existing bottom padding. setupFooter runs once per
        // successful install, and destroy takes the padding back, so it is added once per hook.
        footer.setPadding(footer.getPaddingLeft(), footer.getPaddingTop(),
                footer.getPaddingRight(), footer.getPaddingBottom() + bottomBoost);
        footer.setBackground(new GlassBarDrawable(renderer, footer, Ui.dp(activity, 26), tint, border, bottomBoost));
        dumpFooterEditors(footer, 0);
        dumpVisibleGeometry();
        // Invalidates on every footer layout change so the bar drawable repaints at the new
        // bounds.
        footer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                v.invalidate();
            }
        });
    }

    private void clearFooterBackgrounds() {
        if (footer instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) footer;
            if (g.getChildCount() > 0) {
                Ui.transparent(g.getChildAt(0));
            }
        }
        // Walks from the decor's first EditText up to, but not including, the footer, clearing the
        // backgrounds of ViewGroups only, so the EditText keeps its own background. If that
        // EditText is not inside the footer, the walk continues to the root.
        View editor = Ui.findByClassContains(decor, "EditText");
        while (editor != null && editor != footer) {
            if (editor instanceof ViewGroup) {
                editor.setBackground(null);
            }
            editor = editor.getParent() instanceof View ? (View) editor.getParent() : null;
        }
    }

    private void removePanelSpacer(View panelBottom) {
        ViewParent p = panelBottom.getParent();
        if (!(p instanceof ViewGroup)) {
            return;
        }
        ViewGroup kids = (ViewGroup) p;
        int idx = kids.indexOfChild(panelBottom);
        if (idx <= 0) {
            return;
        }
        // Only a previous sibling whose class is exactly View, with a height param at most the
        // Ui.dp value for 16, is collapsed. MATCH_PARENT and WRAP_CONTENT are negative and so also
        // pass. A bottom bar at index 0 is left alone.
        View prev = kids.getChildAt(idx - 1);
        if (prev != null && prev.getClass() == View.class) {
            ViewGroup.LayoutParams lp = prev.getLayoutParams();
            if (lp != null && lp.height <= Ui.dp(activity, 16)) {
                prev.setVisibility(View.GONE);
                lp.height = 0;
                prev.setLayoutParams(lp);
            }
        }
    }

    private void clearLargePanelBackgrounds(View v, int depth) {
        if (v == null || depth > 2 || footer == null) {
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            boolean isBtn = v.getClass().getName().contains("Button");
            // Within two levels below v, a ViewGroup background is cleared only when the view is
            // not the start view, its class name lacks Button, and its background is not factory
            // panel glass. The view must also be wider than 60% of the footer and taller than the
            // Ui.dp value for 60.
            if (depth > 0 && !isBtn && g.getBackground() != null
                    && !LiquidPanelFactory.isPanelGlass(g.getBackground())
                    && g.getWidth() > footer.getWidth() * 0.6f
                    && g.getHeight() > Ui.dp(activity, 60)) {
                g.setBackground(null);
            }
            for (int i = 0; i < g.getChildCount(); i++) {
                clearLargePanelBackgrounds(g.getChildAt(i), depth + 1);
            }
        }
    }

    private void setupList() {
        list = Ui.findByClassContains(decor, "RecyclerView");
        if (list == null) {
            return;
        }
        // The baseline is captured before any change, so applyListPadding and destroy work from
        // the host's values. Turning off clip-to-padding lets rows draw into the padded areas
        // under the bars.
        listBaseLeft = list.getPaddingLeft();
        listBaseTop = list.getPaddingTop();
        listBaseRight = list.getPaddingRight();
        listBaseBottom = list.getPaddingBottom();
        listBaseSaved = true;
        if (list instanceof ViewGroup) {
            ((ViewGroup) list).setClipToPadding(false);
        }
        // setOnScrollChangeListener replaces any listener already set on this view with one that
        // asks the renderer for an update.
        list.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int sx, int sy, int ox, int oy) {
                if (renderer != null) {
                    renderer.requestUpdate();
                }
            }
        });
    }

    private boolean lastPanelOpenState;

    private void applyEdgeLayout() {
        // Runs here and again after the reparent and margin steps, since those can move the bar.
        // Footer glass is attempted before the renderer check below.
        syncTopBarOffset();
        ensureFooterGlass();
        if (renderer == null) {
            return;
        }
        applyStatusBar();
        extendChatToBottom();
        reparentActionBar();

        // Logs the children of the bar's parent on every call.
        if (actionBar != null && actionBar.getParent() instanceof ViewGroup) {
            ViewGroup bar = (ViewGroup) actionBar.getParent();
            StringBuilder coLine = new StringBuilder("CO order parent=" + bar.getClass().getSimpleName());
            for (int i = 0; i < bar.getChildCount(); i++) {
                View c = bar.getChildAt(i);
                coLine.append(' ').append(i).append(':').append(c.getClass().getSimpleName())
                        .append('@').append(c.getVisibility());
            }
            Log.i(TAG, coLine.toString());
        }

        syncTopBarOffset();
        // The scroll layout's height is pinned to the decor height once per decor-height change,
        // and only after it has been measured. Example: the decor grows from 2340 to 2400, the
        // flag is set, and the next pass with a measured scroll layout sets height 2400 and clears
        // the flag.
        int dh = decor == null ? 0 : decor.getHeight();
        if (dh > 0 && dh != lastDecorHeight) {
            lastDecorHeight = dh;
            scrollHeightDirty = true;
        }
        if (scrollHeightDirty && dh > 0 && scrollLayout != null && scrollLayout.getHeight() > 0) {
            ViewGroup.LayoutParams slp = scrollLayout.getLayoutParams();
            if (slp != null && slp.height != dh) {
                slp.height = dh;
                scrollLayout.setLayoutParams(slp);
            }
            scrollHeightDirty = false;
        }
        enableSupportActionBarOverlay();
        forceContentBehindTop();

        // contentFrame gets MATCH_PARENT height and zero top and bottom margins, written only when
        // its LinearLayout params differ from that.
        if (contentFrame != null) {
            ViewGroup parent = contentFrame.getParent() instanceof ViewGroup
                    ? (ViewGroup) contentFrame.getParent() : null;
            if (parent != null) {
                ViewGroup.LayoutParams lp = contentFrame.getLayoutParams();
                if (lp instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
                    if (llp.height != -1 || llp.topMargin != 0 || llp.bottomMargin != 0) {
                        llp.height = -1;
                        llp.topMargin = 0;
                        llp.bottomMargin = 0;
                        contentFrame.setLayoutParams(llp);
                    }
                }
            }
        }

        // On the closed-to-open edge only, the list's bottom padding becomes its baseline plus the
        // panel height plus a small gap, and the list scrolls to its end 120 ms later. Example:
        // baseline 0 and a 900 px panel give 900 plus the gap.
        boolean panelOpen = isPanelOpen();
        updateDrawerChrome(panelOpen);
        if (panelOpen && !lastPanelOpenState) {
            Log.i(TAG, "panel opened -> scrollToBottom");
            int ph = openPanelHeight();
            if (list != null && ph > 0) {
                list.setPadding(
                        list.getPaddingLeft(), list.getPaddingTop(),
                        list.getPaddingRight(),
                        listBaseBottom + ph + Ui.dp(activity, 8));
            }
            scrollListToBottom();
        }
        lastPanelOpenState = panelOpen;
        // Runs once per change of panel state. Opening restores the footer's host margins and
        // grows chatContentGroup to the decor height; closing undoes that growth.
        if (panelOpen != panelLayoutNeutralized) {
            panelLayoutNeutralized = panelOpen;
            lastFooterHeight = -1; // force footer re-place next
            if (panelOpen) {
                restoreFooterLayout();
                growPanelContent();
            } else {
                restorePanelContent();
            }
        }
        // With the panel closed, a negative top margin of visible height plus navigation inset
        // pulls the footer up over the chat. Example: height 150, original bottom margin 0 and nav
        // 60 give visible 150 and top margin -210. With bottom margin -30, visible is 120, so the
        // bar drawable's bottom inset grows by 30. A sum of zero or less falls back to the plain
        // height.
        int fh = footer == null ? 0 : footer.getHeight();
        boolean reachesBottom = chatRootReachesBottom();
        int nav = reachesBottom ? navigationBarInset() : 0;
        if (!panelOpen && fh > 0 && (fh != lastFooterHeight || nav != lastNavInset)) {
            lastFooterHeight = fh;
            lastNavInset = nav;
            ViewGroup.LayoutParams footerLp = footer.getLayoutParams();
            if (footerLp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) footerLp;
                if (footerOriginalBottomMargin == Integer.MIN_VALUE) {
                    footerOriginalBottomMargin = llp.bottomMargin;
                }
                if (footerOriginalTopMargin == Integer.MIN_VALUE) {
                    footerOriginalTopMargin = llp.topMargin;
                }
                int visibleH = footerOriginalBottomMargin + fh;
                if (visibleH <= 0) {
                    visibleH = fh;
                }
                lastVisibleFooterHeight = visibleH;
                llp.topMargin = -(nav + visibleH);
                llp.bottomMargin = footerOriginalBottomMargin;
                llp.leftMargin = Ui.dp(activity, 10);
                llp.rightMargin = Ui.dp(activity, 10);
                footer.setLayoutParams(llp);
                if (footer.getBackground() instanceof GlassBarDrawable) {
                    ((GlassBarDrawable) footer.getBackground())
                            .setBottomInset(Math.max(0, fh - visibleH) + Ui.dp(activity, 8));
                }
            }
        }

        // These background clears on the bottom bar and the emoji views run on every pass.
        if (footerBottom != null && footerBottom.getBackground() != null) {
            footerBottom.setBackground(null);
        }
        View ep = Ui.findByClassContains(footer, "EmojiPanelGroupView");
        if (ep != null && ep.getBackground() != null) {
            ep.setBackground(null);
        }
        View nb = Ui.findByClassContains(footer, "NestedBounceView");
        if (nb != null && nb.getBackground() != null) {
            nb.setBackground(null);
        }
        View emojiPanel = Ui.findByClassContains(footer, "SmileyPanelImpl");
        if (emojiPanel == null) {
            emojiPanel = Ui.findByClassContains(footer, "ChatFooterPanel");
        }
        boolean panelVisible = isLaidOutVisible(resolveFooterPanel());
        dumpChatLayout(emojiPanel);
        if (footer.getBackground() instanceof GlassBarDrawable) {
            GlassBarDrawable bar = (GlassBarDrawable) footer.getBackground();
            // Re-syncs the bar's bottom inset from the last visible height on every pass, so it
            // holds even when the footer was not re-placed.
            if (fh > 0 && lastVisibleFooterHeight > 0) {
                bar.setBottomInset(Math.max(0, fh - lastVisibleFooterHeight)
                        + Ui.dp(activity, 8));
            }
            if (panelVisible) {
                clearLargePanelBackgrounds(footerBottom, 0);
                clearLargePanelBackgrounds(footerPanel, 0);
            }
        }
        // A radius of half the row height gives the input row round ends.
        if (inputRow != null && inputRow.getBackground() instanceof GlassFooterDrawable) {
            float rr = inputRow.getHeight() / 2f;
            ((GlassFooterDrawable) inputRow.getBackground()).setRadii(rr, rr);
        }
        // List padding and input height are applied only with the panel closed; the open state
        // keeps the padding set on the open edge above. The visible footer height is used once it
        // is known.
        if (!panelOpen) {
            applyListPadding(lastVisibleFooterHeight > 0 ? lastVisibleFooterHeight : fh);
            applyInputHeight();
        }
        // A forced scan, so every panel found on this pass gets glass and a layout watcher.
        scanPanels(true);
        styleEmojiPanel();
        styleFooterPanel();
        debugDumpIfRequested(emojiPanel);
    }

    private long lastLayoutDump;

    private void dumpChatLayout(View emojiPanel) {
        long now = SystemClock.uptimeMillis();
        // Limited to one log line per 1.5 s.
        if (now - lastLayoutDump < 1500) {
            return;
        }
        lastLayoutDump = now;
        StringBuilder l = new StringBuilder()
                .append("LAYOUT screen=").append(decor == null ? 0 : decor.getHeight())
                .append(" visibleFooter=").append(lastVisibleFooterHeight)
                .append(" origBottomMargin=").append(footerOriginalBottomMargin);
        appendLayout(l, "root", chatRoot);
        appendLayout(l, "content", contentFrame);
        appendLayout(l, "scroll", scrollLayout);
        appendLayout(l, "chatContent", chatContentGroup);
        appendLayout(l, "list", list);
        appendLayout(l, "footer", footer);
        appendLayout(l, "panelEmoji", emojiPanel);
        appendLayout(l, "panelPlus", resolveFooterPanel());
        Log.i(TAG, l.toString());
    }

    private static void appendLayout(StringBuilder s, String name, View v) {
        s.append(' ').append(name).append('=');
        if (v == null) {
            s.append("null");
            return;
        }
        int[] l = new int[2];
        v.getLocationOnScreen(l);
        s.append(v.getClass().getSimpleName())
                .append(' ').append(v.getWidth()).append('x').append(v.getHeight())
                .append(" @").append(l[0]).append(',').append(l[1])
                .append(" top=").append(v.getTop())
                .append(" sy=").append(v.getScrollY())
                .append(" ty=").append(Math.round(v.getTranslationY()))
                .append(" pad=").append(v.getPaddingTop()).append('/').append(v.getPaddingBottom())
                .append(" vis=").append(v.getVisibility())
                .append(" a=").append(v.getAlpha());
        // Margins are appended only for params that carry them.
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) lp;
            s.append(" m=").append(m.topMargin).append('/').append(m.bottomMargin);
        }
    }

    private static String prop(String k) {
        try {
            // Reads a system property through the platform SystemProperties class by reflection.
            // Any failure, or a result that is not a string, gives an empty string.
            Object v = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class)
                    .invoke(null, k, "");
            return v instanceof String ? (String) v : "";
        } catch (Throwable t) {
            return "";
        }
    }

    private void debugDumpIfRequested(View emojiPanel) {
    }

    private void ensureWallpaperLayer() {
    }

    private void logPanelStyle(String name, View panel) {
    }

    private boolean wallpaperNoneLogged;

    private View footerPanel;
    private View footerBottom;
    private boolean panelWasOpen;
    private long lastPanelStyleLog;

    private void styleFooterPanel() {
        logPanelStyle("plus", footerPanel);
        // resolveFooterPanel may replace the footerPanel field with a freshly found panel, so it
        // runs before ensurePanelGlass reads that field.
        watchPanel(resolveFooterPanel());
        ensurePanelGlass(footerPanel);
    }

    private void clearPanelBackgrounds(View v, int depth) {
        if (v == null || depth > 6) {
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Below the start view, down to depth 6, clears the backgrounds of ViewGroups whose
            // class name lacks Image; the start view keeps its own.
            if (depth > 0) {
                String n = v.getClass().getName();
                if (!n.contains("Image")) {
                    g.setBackground(null);
                }
            }
            for (int i = 0; i < g.getChildCount(); i++) {
                clearPanelBackgrounds(g.getChildAt(i), depth + 1);
            }
        }
    }

    /**
     * Panels that already have a layout listener, so each panel gets one. They are held by strong
     * references.
     */
    private final HashSet<View> watchedPanels = new HashSet<>();

    private long lastPanelScan;

    private void dumpPanelChain(View panel, boolean open) {
        // Logs the panel and up to eight ancestors, then the chat backdrop and the large footer
        // descendants.
        Log.i(TAG, "CB panel chain open=" + open + " panel=" + (panel == null ? "null" : panel.getClass().getSimpleName()));
        View v = panel;
        for (int i = 0; i < 9 && v != null; i++) {
            int[] lc = new int[2];
            v.getLocationOnScreen(lc);
            Log.i(TAG, "  chain[" + i + "] " + v.getClass().getSimpleName()
                    + " id=0x" + Integer.toHexString(v.getId())
                    + " top=" + v.getTop() + " left=" + v.getLeft()
                    + " y=" + v.getY() + " ty=" + v.getTranslationY()
                    + " size=" + v.getWidth() + "x" + v.getHeight()
                    + " vis=" + v.getVisibility() + " shown=" + v.isShown()
                    + " screen=" + lc[0] + "," + lc[1]
                    + " scrollY=" + v.getScrollY());
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        int[] cl = new int[2];
        if (chatContentGroup != null) {
            chatContentGroup.getLocationOnScreen(cl);
            Log.i(TAG, "  backdrop " + chatContentGroup.getClass().getSimpleName()
                    + " screen=" + cl[0] + "," + cl[1]
                    + " size=" + chatContentGroup.getWidth() + "x" + chatContentGroup.getHeight()
                    + " scrollY=" + chatContentGroup.getScrollY());
        }
        dumpPanelCandidates(footer, 0);
    }

    private void dumpPanelCandidates(View v, int depth) {
        if (v == null || depth > 12) {
            return;
        }
        // The debug property is read at every node. When it is 1, every view down to depth 12 is
        // logged; otherwise only views taller than the Ui.dp value for 40 and wider than half the
        // footer.
        boolean dumpTree = "1".equals(prop("debug.wxglass.panel.tree"));
        if (dumpTree || (v.getHeight() > Ui.dp(activity, 40) && v.getWidth() > footer.getWidth() * 0.5f)) {
            int[] lc = new int[2];
            v.getLocationOnScreen(lc);
            Log.i(TAG, "  cand[" + depth + "] " + v.getClass().getSimpleName()
                    + " id=0x" + Integer.toHexString(v.getId())
                    + " size=" + v.getWidth() + "x" + v.getHeight()
                    + " screen=" + lc[0] + "," + lc[1]
                    + " vis=" + v.getVisibility() + " shown=" + v.isShown()
                    + " alpha=" + v.getAlpha()
                    + " bg=" + describeDrawable(v.getBackground())
                    + " fg=" + describeDrawable(v.getForeground()));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dumpPanelCandidates(g.getChildAt(i), depth + 1);
            }
        }
    }

    private static String describeDrawable(Drawable d) {
        if (d == null) {
            return "null";
        }
        String cls = d.getClass().getSimpleName();
        // Solid and gradient drawables show their color. A gradient drawable without a single
        // color returns null from getColor, and the exception that follows falls through to the
        // plain class name.
        try {
            if (d instanceof ColorDrawable) {
                return cls + "#" + Integer.toHexString(((ColorDrawable) d).getColor());
            }
            if (d instanceof GradientDrawable) {
                GradientDrawable gd = (GradientDrawable) d;
                return cls + "#" + Integer.toHexString(gd.getColor().getDefaultColor());
            }
        } catch (Throwable ignored) {
        }
        return cls;
    }

    private static boolean isLaidOutVisible(View v) {
        // Checks only the view's own visibility, size and parent, so a visible view inside a
        // hidden ancestor still counts.
        return v != null && v.getVisibility() == View.VISIBLE && v.getWidth() > 0
                && v.getHeight() > 0 && v.getParent() != null;
    }

    private View resolveFooterPanel() {
        if (footer == null) {
            return footerPanel;
        }
        // The cached panel is replaced only when it has left the window or its parent and a
        // different panel is found. Otherwise the old reference is returned, even when detached.
        if (footerPanel == null || !footerPanel.isAttachedToWindow()
                || footerPanel.getParent() == null) {
            View fresh = Ui.findByClassContains(footer, "AppPanel");
            if (fresh == null) {
                fresh = footer.findViewById(ID_FOOTER_PANEL);
            }
            if (fresh != null && fresh != footerPanel) {
                footerPanel = fresh;
                Log.i(TAG, "footerPanel resolved " + fresh.getClass().getName());
            }
        }
        return footerPanel;
    }

    private void scanPanels(boolean force) {
        if (footer == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // Unforced scans are limited to one per 48 ms.
        if (!force && now - lastPanelScan < 48) {
            return;
        }
        lastPanelScan = now;
        scanPanels(footer, 0);
    }

    private void scanPanels(View v, int depth) {
        if (v == null || depth > 9) {
            return;
        }
        String cn = v.getClass().getSimpleName();
        // Matches on simple class name and non-zero size. The children of a matching view are
        // still scanned, down to depth 9.
        if ((cn.contains("AppPanel") || cn.contains("SmileyPanelImpl") || cn.contains("ChatFooterPanel"))
                && v.getWidth() > 0 && v.getHeight() > 0) {
            watchPanel(v);
            ensurePanelGlass(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                scanPanels(g.getChildAt(i), depth + 1);
            }
        }
    }

    private void watchPanel(final View panel) {
        if (panel == null || watchedPanels.contains(panel)) {
            return;
        }
        // Glass is reapplied after every layout change of the panel, so it follows the panel's
        // size while open.
        watchedPanels.add(panel);
        panel.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b,
                                       int ol, int ot, int or, int ob) {
                ensurePanelGlass(panel);
            }
        });
        Log.i(TAG, "watch panel " + panel.getClass().getSimpleName());
    }

    /**
     * Weakly keyed flag per panel: FALSE while hidden, TRUE once painted. keepPanelPainting forces
     * a repaint only when the flag was absent or FALSE, that is once per opening.
     */
    private final WeakHashMap<View, Boolean> panelVisibleSeen = new WeakHashMap<>();
    private long lastPanelPaintLog;

    private boolean ensurePanelGlass(View panel) {
        if (!isLaidOutVisible(panel)) {
            panelVisibleSeen.put(panel, Boolean.FALSE);
            return false;
        }
        // A factory glass background is updated in place (radii, insets, content list, capture
        // rect, theme). Any other background is replaced by new glass over chatContentGroup.
        // Returns false when the panel is not laid out or the factory gives null.
        float r = Ui.dp(activity, 26);
        float inset = Ui.dp(activity, 6);
        boolean night = Ui.isNight(activity);
        Drawable bg = panel.getBackground();
        if (LiquidPanelFactory.isPanelGlass(bg)) {
            LiquidPanelFactory.setPanelRadii(bg, r, r);
            LiquidPanelFactory.setPanelInsets(bg, inset, 0f);
            LiquidPanelFactory.setPanelContent(bg, list);
            updatePanelCapture(panel);
            LiquidPanelFactory.setPanelTheme(bg, night);
            keepPanelPainting(panel, bg);
            return true;
        }
        Drawable glass = LiquidPanelFactory.createPanelGlass(
                panel, chatContentGroup, night, r, r);
        if (glass == null) {
            return false;
        }
        LiquidPanelFactory.setPanelInsets(glass, inset, 0f);
        LiquidPanelFactory.setPanelContent(glass, list);
        updatePanelCapture(panel);
        panel.setBackground(glass);
        Log.i(TAG, "panel glass set on " + panel.getClass().getSimpleName()
                + "@" + Integer.toHexString(System.identityHashCode(panel))
                + " drawable@" + Integer.toHexString(System.identityHashCode(glass))
                + " h=" + panel.getHeight());
        keepPanelPainting(panel, glass);
        return true;
    }

    private void scrollListToBottom() {
        final View target = list;
        if (target == null) {
            Log.i(TAG, "scrollToBottom skip: list=null");
            return;
        }
        // Runs 120 ms later. A RecyclerView is driven by reflection: with items, the layout
        // manager scrolls to the last position (with offset, else plain), or the view itself does.
        // A large scrollBy then pushes to the very end. A ListView selects its last row, and an
        // empty adapter leaves either list untouched.
        target.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Class<?> cls = target.getClass();
                    if (cls.getName().contains("RecyclerView")) {
                        Object adapter = cls.getMethod("getAdapter").invoke(target);
                        int count = adapter == null ? -1
                                : (Integer) adapter.getClass().getMethod("getItemCount").invoke(adapter);
                        if (count <= 0) {
                            return;
                        }
                        Object lm = cls.getMethod("getLayoutManager").invoke(target);
                        boolean viaLm = false;
                        if (lm != null) {
                            try {
                                lm.getClass().getMethod("scrollToPositionWithOffset", int.class, int.class)
                                        .invoke(lm, count - 1, 0);
                                viaLm = true;
                            } catch (Throwable ignored) {
                                try {
                                    lm.getClass().getMethod("scrollToPosition", int.class).invoke(lm, count - 1);
                                    viaLm = true;
                                } catch (Throwable ignored2) {
                                }
                            }
                        }
                        Log.i(TAG, "scrollToBottom rv count=" + count
                                + " lm=" + (lm == null ? "null" : lm.getClass().getSimpleName())
                                + " viaLm=" + viaLm);
                        if (!viaLm) {
                            cls.getMethod("scrollToPosition", int.class).invoke(target, count - 1);
                        }
                        cls.getMethod("scrollBy", int.class, int.class).invoke(target, 0, 200000);
                    } else if (target instanceof ListView) {
                        ListView lv = (ListView) target;
                        ListAdapter adapter = lv.getAdapter();
                        int count = adapter == null ? -1 : adapter.getCount();
                        if (count > 0) {
                            lv.setSelection(count - 1);
                        }
                        Log.i(TAG, "scrollToBottom lv count=" + count);
                    } else {
                        Log.i(TAG, "scrollToBottom unsupported " + cls.getName());
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "scrollToBottom failed", t);
                }
            }
        }, 120);
    }

    private void installListCounterShift() {
        if (list == null || decor == null) {
            return;
        }
        final View listView = list;
        decor.getViewTreeObserver().addOnPreDrawListener(listCounterShift = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (!attached) {
                    return true;
                }
                // Before each draw, finds the list's untranslated top on screen. If it is more
                // than 1 px above the screen, the list is translated down by that amount. Example:
                // an untranslated top of -150 gives translationY 150. A shift larger than the
                // decor height is dropped to 0, and changes under 0.5 px are not written.
                int[] l = new int[2];
                listView.getLocationOnScreen(l);
                float ty = listView.getTranslationY();
                float top = l[1] - ty;
                float want = 0;
                if (top < -1) {
                    want = -top;
                }
                float body = decor.getHeight();
                if (body > 0 && want > body) {
                    want = 0;
                }
                if (Math.abs(want - ty) > 0.5f) {
                    listView.setTranslationY(want);
                }
                return true;
            }
        });
    }

    private boolean isPanelOpen() {
        if (footer == null) {
            return false;
        }
        // The emoji panel is checked first, then the plus panel; either one laid out and visible
        // counts as open.
        View panel = Ui.findByClassContains(footer, "SmileyPanelImpl");
        if (isLaidOutVisible(panel)) {
            return true;
        }
        return isLaidOutVisible(resolveFooterPanel());
    }

    private int openPanelHeight() {
        if (footer == null) {
            return 0;
        }
        // Same order as isPanelOpen, returning the first visible panel's height, or 0 when neither
        // is visible.
        View panel = Ui.findByClassContains(footer, "SmileyPanelImpl");
        if (isLaidOutVisible(panel)) {
            return panel.getHeight();
        }
        View plus = resolveFooterPanel();
        if (isLaidOutVisible(plus)) {
            return plus.getHeight();
        }
        return 0;
    }

    private boolean drawerChromeHidden;

    /** Hide the top chrome while an open footer panel's top sits above 35% of the window height. */
    private void updateDrawerChrome(boolean panelOpen) {
        boolean hide = false;
        if (panelOpen) {
            View sp = Ui.findByClassContains(footer, "SmileyPanelImpl");
            if (!isLaidOutVisible(sp)) {
                sp = resolveFooterPanel();
            }
            if (isLaidOutVisible(sp) && decor != null && decor.getHeight() > 0) {
                int[] l = new int[2];
                sp.getLocationOnScreen(l);
                // Example: with a 2400 px decor the threshold is 840, so a panel whose top sits at
                // 700 on screen hides the chrome. Visibility changes only when this decision
                // flips.
                if (l[1] < decor.getHeight() * 0.35f) {
                    hide = true;
                }
            }
        }
        if (hide == drawerChromeHidden) {
            return;
        }
        drawerChromeHidden = hide;
        setTopChromeVisible(!hide);
    }

    private void setTopChromeVisible(boolean visible) {
        if (topGlassLayer != null) {
            topGlassLayer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        // Besides the top glass layer and the chips, any sibling tagged with a chip, which is its
        // liquid pill, is hidden or shown with it.
        View[] chips = new View[]{backChip, titleChip, menuChip};
        for (int c = 0; c < chips.length; c++) {
            View chip = chips[c];
            if (chip != null) {
                chip.setVisibility(visible ? View.VISIBLE : View.GONE);
                if (chip.getParent() instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) chip.getParent();
                    for (int i = 0; i < parent.getChildCount(); i++) {
                        View vh = parent.getChildAt(i);
                        if (vh.getTag() == chip) {
                            vh.setVisibility(visible ? View.VISIBLE : View.GONE);
                        }
                    }
                }
            }
        }
    }

    private void restoreFooterLayout() {
        if (footer == null) {
            return;
        }
        ViewGroup.LayoutParams lp = footer.getLayoutParams();
        if (lp instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
            // Restores the original top margin, or 0 if none was captured; the bottom margin is
            // restored only when it was captured. The side margins match the closed layout.
            llp.topMargin = footerOriginalTopMargin == Integer.MIN_VALUE ? 0 : footerOriginalTopMargin;
            llp.leftMargin = Ui.dp(activity, 10);
            llp.rightMargin = Ui.dp(activity, 10);
            if (footerOriginalBottomMargin != Integer.MIN_VALUE) {
                llp.bottomMargin = footerOriginalBottomMargin;
            }
            footer.setLayoutParams(llp);
        }
    }

    private boolean panelContentGrown;
    private boolean panelLayoutNeutralized;

    private void growPanelContent() {
        if (panelContentGrown || chatContentGroup == null) {
            return;
        }
        int h = decor == null ? 0 : decor.getHeight();
        if (h <= 0) {
            return;
        }
        // The flag is set before the change, so repeated open passes do not reapply it;
        // restorePanelContent resets the flag and sets minimum height 0.
        panelContentGrown = true;
        chatContentGroup.setMinimumHeight(h);
        chatContentGroup.requestLayout();
    }

    private void restorePanelContent() {
        if (!panelContentGrown) {
            return;
        }
        if (chatContentGroup == null) {
            return;
        }
        panelContentGrown = false;
        chatContentGroup.setMinimumHeight(0);
        chatContentGroup.requestLayout();
    }

    private void updatePanelCapture(View panel) {
        if (panel == null) {
            return;
        }
        Drawable bg = panel.getBackground();
        if (!LiquidPanelFactory.isPanelGlass(bg)) {
            return;
        }
        int[] l = new int[2];
        panel.getLocationOnScreen(l);
        int decorHeight = decor == null ? 0 : decor.getHeight();
        // A panel whose screen top is below three quarters of the decor keeps its previous capture
        // rect; with integer math 2400*3/4 gives 1800. The rect starts inset px below the panel
        // top and is inset px shorter, at least 1 px in each direction.
        if (decorHeight > 0 && l[1] > decorHeight * 3 / 4) {
            return;
        }
        int inset = Math.round(Ui.dp(activity, 6));
        int ctop = l[1] + inset;
        int ch = Math.max(1, panel.getHeight() - inset);
        LiquidPanelFactory.setPanelCaptureRect(bg, l[0], ctop,
                Math.max(1, panel.getWidth()), ch);
    }

    private void nudgeOpenPanel() {
        if (footer == null) {
            return;
        }
        // Called from the tick. It invalidates the capture and schedules a redraw for the emoji
        // panel when it is open, otherwise for the plus panel, so at most one panel is handled per
        // tick.
        View sp = Ui.findByClassContains(footer, "SmileyPanelImpl");
        if (isLaidOutVisible(sp)) {
            LiquidPanelFactory.invalidatePanelCapture(sp.getBackground());
            sp.postInvalidateOnAnimation();
            return;
        }
        View plus = resolveFooterPanel();
        if (isLaidOutVisible(plus)) {
            LiquidPanelFactory.invalidatePanelCapture(plus.getBackground());
            plus.postInvalidateOnAnimation();
        }
    }

    private void keepPanelPainting(View panel, Drawable bg) {
        // put returns the previous flag, so this block runs only when the panel was unseen or
        // marked hidden. It invalidates the panel, its parent and grandparent, and the capture,
        // and it logs at most once every 2 s.
        Boolean seen = panelVisibleSeen.put(panel, Boolean.TRUE);
        if (seen == null || !seen) {
            panel.invalidate();
            ViewParent p = panel.getParent();
            if (p instanceof View) {
                View parent = (View) p;
                parent.invalidate();
                p = parent.getParent();
                if (p instanceof View) {
                    ((View) p).invalidate();
                }
            }
            LiquidPanelFactory.invalidatePanelCapture(bg);
            long now = SystemClock.uptimeMillis();
            if (now - lastPanelPaintLog > 2000) {
                lastPanelPaintLog = now;
                Log.i(TAG, "panel repaint on open, target@" + Integer.toHexString(System.identityHashCode(panel)));
            }
        }
    }

    private void styleEmojiPanel() {
        if (footer == null) {
            return;
        }
        View panel = Ui.findByClassContains(footer, "SmileyPanelImpl");
        if (panel == null) {
            panel = Ui.findByClassContains(footer, "ChatFooterPanel");
        }
        logPanelStyle("emoji", panel);
        float r = Ui.dp(activity, 26);
        boolean open = isLaidOutVisible(panel);
        // The panel chain is logged and dumped only when the open state flips.
        if (open != panelWasOpen) {
            panelWasOpen = open;
            Log.i(TAG, "CB panel open=" + open + " cls=" + (panel == null ? "null" : panel.getClass().getSimpleName())
                    + " size=" + (panel == null ? 0 : panel.getWidth()) + "x" + (panel == null ? 0 : panel.getHeight())
                    + " bg=" + (panel == null ? "null" : panel.getBackground())
                    + " backdrop=" + (chatContentGroup != null ? chatContentGroup.getClass().getSimpleName() : "null")
                    + " night=" + Ui.isNight(activity));
            dumpPanelChain(panel, open);
        }
        // The footer bar gets the same corner radius whether or not a panel is open.
        if (panel == null || !open) {
            if (footer.getBackground() instanceof GlassBarDrawable) {
                ((GlassBarDrawable) footer.getBackground()).setRadii(r, r);
            }
            return;
        }
        watchPanel(panel);
        ensurePanelGlass(panel);
        if (footer.getBackground() instanceof GlassBarDrawable) {
            ((GlassBarDrawable) footer.getBackground()).setRadii(r, r);
        }
        // With a panel open, backgrounds inside it are cleared, including the RecyclerView,
        // NestedBounceView and EmojiPanelGroupView by name, and the sticker group is passed to
        // ChatBubbleStyler.roundStickerPanel.
        clearEmojiBackgrounds(panel, 0);
        View rv = Ui.findByClassContains(panel, "RecyclerView");
        if (rv != null) {
            rv.setBackground(null);
        }
        View nb = Ui.findByClassContains(panel, "NestedBounceView");
        if (nb != null) {
            nb.setBackground(null);
        }
        View empv = Ui.findByClassContains(panel, "EmojiPanelGroupView");
        if (empv != null) {
            empv.setBackground(null);
            ChatBubbleStyler.roundStickerPanel(empv, activity);
        }
    }

    private void clearEmojiBackgrounds(View v, int depth) {
        if (v == null || depth > 6) {
            return;
        }
        // Unlike clearPanelBackgrounds, this clears any view below the start, not only ViewGroups,
        // skipping class names that contain Image; depth is limited to 6.
        if (depth > 0) {
            String n = v.getClass().getName();
            if (!n.contains("Image")) {
                v.setBackground(null);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                clearEmojiBackgrounds(g.getChildAt(i), depth + 1);
            }
        }
    }

    private void applyInputHeight() {
        if (footer == null) {
            return;
        }
        View input = footer.findViewById(2131365761);
        if (input == null || !input.isShown() || input.getHeight() == 0) {
            return;
        }
        EditText edit = null;
        if (input instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) input;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                if (c instanceof EditText && c.isShown()) {
                    edit = (EditText) c;
                    break;
                }
            }
        }
        if (edit == null) {
            return;
        }
        // Example: a 50 px line, one line, and Ui.dp values of 96 for 32 and 36 for 12 give
        // textBlock 50, target max(96, 86) = 96 and extra 46, so 23 px top and 23 px bottom. Two
        // lines give textBlock 100, target 136 and 18 px each. An odd extra puts the spare pixel
        // at the bottom.
        int lines = Math.max(1, edit.getLineCount());
        int lineH = Math.max(1, edit.getLineHeight());
        int textBlock = lineH * lines;
        int target = Math.max(Ui.dp(activity, 32), Ui.dp(activity, 12) + textBlock);
        int extra = Math.max(0, target - textBlock);
        int padTop = extra / 2;
        int padBottom = extra - padTop;
        if (edit.getMinHeight() != target) {
            edit.setMinHeight(target);
        }
        if (edit.getPaddingTop() != padTop || edit.getPaddingBottom() != padBottom) {
            edit.setPadding(edit.getPaddingLeft(), padTop, edit.getPaddingRight(), padBottom);
        }
        // The input container and its direct parent get the same fixed height, and each write
        // happens only when the value differs.
        ViewGroup.LayoutParams ilp = input.getLayoutParams();
        if (ilp != null && ilp.height != target) {
            ilp.height = target;
            input.setLayoutParams(ilp);
        }
        ViewParent p = input.getParent();
        if (p instanceof View) {
            View outer = (View) p;
            ViewGroup.LayoutParams olp = outer.getLayoutParams();
            if (olp != null && olp.height != target) {
                olp.height = target;
                outer.setLayoutParams(olp);
            }
        }
    }

    private int navigationBarInset() {
        if (decor == null) {
            return 0;
        }
        WindowInsets insets = decor.getRootWindowInsets();
        if (insets == null) {
            return 0;
        }
        // API 30+ reads the navigation-bar inset type, while older releases fall back to the
        // system-window bottom inset. With no decor or no insets yet, the result is 0.
        if (Build.VERSION.SDK_INT >= 30) {
            return insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
        }
        return insets.getSystemWindowInsetBottom();
    }

    private void applyListPadding(int fh) {
        if (list == null || !listBaseSaved) {
            return;
        }
        // Padding is computed from the saved baseline each time, so repeated calls give the same
        // result and do not stack. Example: baseline 0, bar 150 and a top gap of 18 give top 168;
        // footer 150, nav 60 and a bottom gap of 42 give bottom 252. Left and right are reset to
        // baseline, and the write happens only if any side differs.
        int barH = actionBar == null ? 0 : actionBar.getHeight();
        int topAdd = barH + Ui.dp(activity, 6);
        boolean reachesBottom = chatRootReachesBottom();
        int nav = reachesBottom ? navigationBarInset() : 0;
        int bottomAdd = Math.max(0, fh) + nav + Ui.dp(activity, 14);
        int newTop = listBaseTop + topAdd;
        int newBottom = listBaseBottom + bottomAdd;
        if (list.getPaddingTop() != newTop || list.getPaddingBottom() != newBottom
                || list.getPaddingLeft() != listBaseLeft || list.getPaddingRight() != listBaseRight) {
            appliedTopPad = topAdd;
            appliedBottomPad = bottomAdd;
            list.setPadding(listBaseLeft, newTop, listBaseRight, newBottom);
        }
    }

    private void updateTopGeometry() {
        if (!attached || actionBar == null || actionBar.getWidth() <= 0 || actionBar.getHeight() <= 0) {
            return;
        }
        syncTopBarOffset();
        int w = actionBar.getWidth();
        int s = Ui.dp(activity, 44);
        int padLeft = actionBar.getPaddingLeft();
        int top = actionBar.getPaddingTop();
        int[] al = new int[2];
        int[] bl = new int[2];
        actionBar.getLocationOnScreen(al);
        // The chip top is the back view's vertical center minus half a chip, relative to the bar's
        // padding top. It is then raised so the chip starts at least the status value plus a small
        // gap down the screen. Example: status 80, gap 12 and the bar at screen 0 give cy at least
        // 92.
        int cy = Ui.dp(activity, 4);
        if (backView != null && backView.getHeight() > 0) {
            backView.getLocationOnScreen(bl);
            cy = bl[1] - al[1] - top + (backView.getHeight() - s) / 2;
        }
        cy = Math.max(cy, Math.max(0, Ui.statusBarHeight(decor) + Ui.dp(activity, 4) - al[1]));

        // The back chip is centered on the back view horizontally, or placed at a default offset,
        // then clamped inside the bar. Example: w 1080, s 132 and a back view centered 60 px from
        // the content edge give x0 = 60 - 66 = -6, which clamp raises to the lower bound.
        int x0;
        if (backView != null && backView.getWidth() > 0) {
            backView.getLocationOnScreen(bl);
            x0 = bl[0] - al[0] - padLeft + backView.getWidth() / 2 - s / 2;
        } else {
            x0 = Ui.dp(activity, 8);
        }
        x0 = clamp(x0, Ui.dp(activity, 4), w - s - Ui.dp(activity, 4));

        // By default the title chip is the smaller of a fixed cap and the bar width minus a
        // margin, centered in the bar. With a measured title it becomes the title width plus a
        // margin, not below a minimum, centered on the title. It is then kept right of the back
        // chip and inside the bar.
        int tw = Math.min(Ui.dp(activity, 220), w - Ui.dp(activity, 120));
        int centerX = (w - tw) / 2;
        if (titleView != null && titleView.getWidth() > 0) {
            titleView.getLocationOnScreen(bl);
            int center = bl[0] - al[0] - padLeft + titleView.getWidth() / 2;
            tw = Math.max(Ui.dp(activity, 120), titleView.getWidth() + Ui.dp(activity, 28));
            centerX = center - tw / 2;
        }
        centerX = clamp(centerX, x0 + s + Ui.dp(activity, 4), w - tw - Ui.dp(activity, 4));

        // The menu chip is at least one chip wide and right-aligned to the menu view with a small
        // overhang, then kept right of the title chip and inside the bar.
        int mw = s;
        int x1 = w - s - Ui.dp(activity, 8);
        if (menuView != null && menuView.getWidth() > 0) {
            menuView.getLocationOnScreen(bl);
            int menuRight = bl[0] - al[0] - padLeft + menuView.getWidth();
            mw = Math.max(s, menuView.getWidth() + Ui.dp(activity, 20));
            x1 = menuRight - mw + Ui.dp(activity, 8);
        }
        x1 = clamp(x1, centerX + tw + Ui.dp(activity, 4), w - mw - Ui.dp(activity, 4));
        // If the title chip would reach the menu chip, it shrinks to the gap, but not below a
        // minimum. It then moves left when it would pass the bar's right edge.
        int safeTw = tw;
        int availableTw = x1 - Ui.dp(activity, 4) - centerX;
        if (tw > availableTw) {
            safeTw = Math.max(Ui.dp(activity, 90), availableTw);
        }
        if (centerX + safeTw > w - Ui.dp(activity, 4)) {
            centerX = Math.max(Ui.dp(activity, 4), w - Ui.dp(activity, 4) - safeTw);
        }

        applyChip(backChip, x0, cy, s, s, s / 2f);
        applyChip(titleChip, centerX, cy, safeTw, s, Ui.dp(activity, 22));
        applyChip(menuChip, x1, cy, mw, s, s / 2f);
    }

    private void applyChip(GlassChipView chip, int x, int y, int w, int h, float radius) {
        if (chip == null) {
            return;
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) chip.getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(w, h);
            lp.gravity = Gravity.TOP | Gravity.LEFT;
        }
        // Comparing first means setLayoutParams, which requests a new layout, runs only on a real
        // change. This matters because the method runs from layout-change listeners. The glass
        // parameters below are passed on every call.
        boolean geometryChanged = lp.width != w || lp.height != h
                || lp.leftMargin != x || lp.topMargin != y;
        lp.width = w;
        lp.height = h;
        lp.leftMargin = x;
        lp.topMargin = y;
        // Only set layout params when geometry actually changes.
        if (geometryChanged) {
            chip.setLayoutParams(lp);
        }
        chip.setGlass(radius, chipTint, chipBorder);
    }

    private static int clamp(int value, int min, int max) {
        // An empty range returns min rather than failing, for example clamp(500, 12, 0) is 12.
        if (max < min) {
            return min;
        }
        return Math.max(min, Math.min(value, max));
    }

    private void ensureStatusScrim() {
        if (statusScrim != null || decor == null) {
            return;
        }
        boolean night = Ui.isNight(activity);
        int statusH = Ui.statusBarHeight(decor);
        int cutoutH = Ui.dp(activity, 8);
        final View scrim = new View(activity);
        scrim.setClickable(false);
        scrim.setFocusable(false);
        // A top-to-bottom gradient from opaque through alpha 0xD9 (about 85 percent) to clear, in
        // black or white by the night check. It is twice the status value plus a small extra tall,
        // and it starts one status height above its parent's top.
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, night
                ? new int[]{0xFF000000, 0xD9000000, 0x00000000}
                : new int[]{0xFFFFFFFF, 0xD9FFFFFF, 0x00FFFFFF}));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, statusH * 2 + cutoutH, Gravity.TOP);
        lp.topMargin = -statusH;
        // Clipping is turned off on the bar and its parent so the negative margin can draw. The
        // scrim goes into the bar at index 0, else into contentFrame, else into the decor; with
        // none of these, it is not created.
        ViewGroup barParent = actionBar instanceof ViewGroup ? (ViewGroup) actionBar : null;
        if (barParent != null) {
            barParent.setClipChildren(false);
            if (barParent.getParent() instanceof ViewGroup) {
                ((ViewGroup) barParent.getParent()).setClipChildren(false);
            }
        }
        if (barParent != null) {
            barParent.addView(scrim, 0, lp);
        } else if (contentFrame != null) {
            contentFrame.addView(scrim, lp);
        } else if (decor instanceof ViewGroup) {
            ((ViewGroup) decor).addView(scrim, lp);
        } else {
            return;
        }
        statusScrim = scrim;
    }

    private void destroy() {
        // attached is cleared first so the tick and the layout and pre-draw callbacks become
        // no-ops right away. Then the tick is dropped, the global-layout, scroll and pre-draw
        // listeners removed, the status scrim, glass layer and footer liquid panel removed, list
        // and footer padding and the footer background restored, the renderer destroyed, the
        // pills and chips removed and the bar returned to its original parent.
        attached = false;
        handler.removeCallbacksAndMessages(null);
        if (globalLayoutListener != null && decor != null) {
            decor.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            globalLayoutListener = null;
        }
        if (scrollListener != null && scrollLayout != null) {
            scrollLayout.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
            scrollListener = null;
        }
        for (ViewTreeObserver.OnPreDrawListener preDraw : new ViewTreeObserver.OnPreDrawListener[]{topBarPreDraw, listCounterShift}) {
            if (preDraw != null && decor != null) {
                decor.getViewTreeObserver().removeOnPreDrawListener(preDraw);
            }
        }
        for (View added : new View[]{statusScrim, topGlassLayer, footerLiquid}) {
            if (added != null && added.getParent() instanceof ViewGroup) {
                ((ViewGroup) added.getParent()).removeView(added);
            }
        }
        statusScrim = null;
        if (list != null && listBaseSaved) {
            list.setPadding(listBaseLeft, listBaseTop, listBaseRight, listBaseBottom);
        }
        if (footer != null && footerBasePaddingBottom >= 0) {
            footer.setPadding(footer.getPaddingLeft(), footer.getPaddingTop(), footer.getPaddingRight(), footerBasePaddingBottom);
            footer.setBackground(footerBaseBackground);
        }
        if (renderer != null) {
            renderer.destroy();
            renderer = null;
        }
        if (actionBar instanceof ViewGroup) {
            ViewGroup bar = (ViewGroup) actionBar;
            for (int i = bar.getChildCount() - 1; i >= 0; i--) {
                Object tag = bar.getChildAt(i).getTag();
                if (tag != null && (tag == backChip || tag == titleChip || tag == menuChip)) {
                    bar.removeViewAt(i);
                }
            }
            if (backChip != null) {
                bar.removeView(backChip);
            }
            if (titleChip != null) {
                bar.removeView(titleChip);
            }
            if (menuChip != null) {
                bar.removeView(menuChip);
            }
        }
        restoreActionBarParent();
    }

    private void restoreActionBarParent() {
        if (actionBar == null || actionBarOriginalParent == null) {
            return;
        }
        // Nothing moves if the bar is still in its original parent. Otherwise it is removed from
        // its current parent and reinserted with whichever of index and params were recorded; a
        // failure is logged. The saved state is cleared in every case, so a second call does
        // nothing.
        ViewParent currentParent = actionBar.getParent();
        if (currentParent == actionBarOriginalParent) {
            actionBarOriginalParent = null;
            return;
        }
        if (currentParent instanceof ViewGroup) {
            ((ViewGroup) currentParent).removeView(actionBar);
        }
        try {
            if (actionBarOriginalParams != null && actionBarOriginalIndex >= 0) {
                actionBarOriginalParent.addView(actionBar, actionBarOriginalIndex, actionBarOriginalParams);
            } else if (actionBarOriginalParams != null) {
                actionBarOriginalParent.addView(actionBar, actionBarOriginalParams);
            } else if (actionBarOriginalIndex >= 0) {
                actionBarOriginalParent.addView(actionBar, actionBarOriginalIndex);
            } else {
                actionBarOriginalParent.addView(actionBar);
            }
        } catch (Throwable t) {
            Log.w(TAG, "restore actionbar failed", t);
        }
        actionBarOriginalParent = null;
        actionBarOriginalParams = null;
        actionBarOriginalIndex = -1;
    }

    private void dumpTree(View v, int depth) {
        if (v == null || depth > 40) {
            return;
        }
        // Logs each view indented two spaces per level, with hex id, bounds, visibility, alpha,
        // translation and background class, down to depth 40.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            sb.append("  ");
        }
        sb.append(v.getClass().getName());
        int id = v.getId();
        if (id != View.NO_ID) {
            sb.append(" id=0x").append(Integer.toHexString(id));
        }
        sb.append(" ").append(v.getLeft()).append(',').append(v.getTop())
                .append(',').append(v.getRight()).append(',').append(v.getBottom());
        sb.append(" vis=").append(v.getVisibility());
        sb.append(" a=").append(v.getAlpha());
        sb.append(" ty=").append(v.getTranslationY());
        if (v.getBackground() != null) {
            sb.append(" bg=").append(v.getBackground().getClass().getSimpleName());
        }
        Log.i(TAG, sb.toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dumpTree(g.getChildAt(i), depth + 1);
            }
        }
    }
}
