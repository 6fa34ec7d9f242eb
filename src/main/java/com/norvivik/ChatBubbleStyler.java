/*
 * Restyles the chat message rows of the host app's message list with custom bubble backgrounds,
 * rounded avatars and stickers, recoloured text and cards, and an overlaid send-time label, and
 * can undo all of it. attach starts a per-activity main-looper poller that copies the settings
 * into shared static flags and passes each visible list row to styleItem. styleItem classifies the
 * row as plain text, media or rich card and styles the chosen view. Every change is preceded by
 * remember, which snapshots the view's original state once into ORIGINAL; restoreOriginalViews
 * replays those snapshots, removes overlays, listeners and added views, and clears the weak
 * per-view maps, which is how detach and the native-list setting undo the styling. The send time
 * is found by reflectively scanning the row's tags, view models and view holder for timestamp-like
 * values, cached per row under a signature of its view tree.
 */
package com.norvivik;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvivik.m3.M3ColorScheme;
import com.norvivik.m3.M3Theme;
import com.norvivik.m3.M3Type;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/** Styles WeChat chat message rows with custom bubble backgrounds. */
final class ChatBubbleStyler {
    /**
     * Keyed by activity so a destroyed activity's session can be dropped; attach uses presence
     * here to avoid starting a second poller for the same activity, and updateActive scans the
     * values.
     */
    private static final WeakHashMap<Activity, Session> SESSIONS = new WeakHashMap<>();
    /**
     * The BubbleDrawable most recently installed on each text bubble, card or media view; styling
     * compares against it to skip redundant work, and the glass loop invalidates every key each
     * frame.
     */
    private static final WeakHashMap<View, BubbleDrawable> APPLIED = new WeakHashMap<>();
    /**
     * Original state of each touched view, recorded once by remember before its first change;
     * restoreOriginalViews replays and clears it.
     */
    private static final WeakHashMap<View, ViewState> ORIGINAL = new WeakHashMap<>();
    private static final WeakHashMap<ViewGroup, Boolean> DECORATED = new WeakHashMap<>();
    /**
     * Sticker views already seen, used so the rounded-sticker log line is written once per view.
     */
    private static final WeakHashMap<View, Boolean> ROUNDED_STICKERS = new WeakHashMap<>();
    /**
     * One outline provider per sticker view, reused while its radius, kept in
     * STICKER_OUTLINE_RADII, is unchanged, so the identity check in roundStickers does not
     * reinstall the outline on every poll.
     */
    private static final WeakHashMap<View, ViewOutlineProvider> STICKER_OUTLINES = new WeakHashMap<>();
    private static final WeakHashMap<View, Float> STICKER_OUTLINE_RADII = new WeakHashMap<>();
    /**
     * Avatars whose ancestor chain has already been logged.
     */
    private static final WeakHashMap<View, Boolean> AVATAR_CHAIN_LOGGED = new WeakHashMap<>();
    /**
     * Last detection summary logged per row, so a row is logged again only when its layout or
     * classification changes.
     */
    private static final WeakHashMap<View, String> DIAGNOSTIC_SNAPSHOTS = new WeakHashMap<>();
    /**
     * Last applied-surface summary logged per styled container.
     */
    private static final WeakHashMap<View, String> APPLIED_DIAGNOSTICS = new WeakHashMap<>();
    /**
     * Overlay time label per row, with the ViewGroup overlay it was added to in the next map; both
     * are needed to remove the label later.
     */
    private static final WeakHashMap<View, TextView> MESSAGE_TIME_LABELS = new WeakHashMap<>();
    private static final WeakHashMap<View, ViewGroup> MESSAGE_TIME_HOSTS = new WeakHashMap<>();
    /**
     * Per-row record of the row's own padding plus the extra bottom padding added so the time
     * label fits.
     */
    private static final WeakHashMap<View, MessageTimePadding> MESSAGE_TIME_PADDING = new WeakHashMap<>();
    /**
     * Result of the last reflective time scan per row.
     */
    private static final WeakHashMap<View, CachedMessageTime> MESSAGE_TIME_CACHE = new WeakHashMap<>();
    /**
     * Last logged time-source description per row, so only changes are logged.
     */
    private static final WeakHashMap<View, String> MESSAGE_TIME_SOURCES = new WeakHashMap<>();
    /**
     * Last time-missing diagnostic per row; cleared once a time is found.
     */
    private static final WeakHashMap<View, String> TIME_DIAGNOSTICS = new WeakHashMap<>();
    /**
     * Fill colour last applied to each label's pill background, so the drawable is rebuilt only
     * when the theme flips between light and dark.
     */
    private static final WeakHashMap<TextView, Integer> MESSAGE_TIME_BG = new WeakHashMap<>();
    /**
     * Shared outline provider clipping to an oval that fills the view; roundAvatar compares
     * against this exact instance to tell whether it already applied.
     */
    private static final ViewOutlineProvider CIRCLE_OUTLINE = new ViewOutlineProvider() {
        @Override public void getOutline(View view, Outline outline) {
            outline.setOval(0, 0, view.getWidth(), view.getHeight());
        }
    };
    /**
     * Caps for diagnostic logging: views listed per row, rows logged in total, and card candidates
     * logged per row.
     */
    private static final int MAX_DIAGNOSTIC_VIEWS = 32;
    private static final int MAX_DIAGNOSTIC_ITEMS = 48;
    private static final int MAX_DIAGNOSTIC_CANDIDATES = 12;
    /**
     * Upper bound on distinct objects the time scan visits per row, across view tree, view models
     * and view holder combined.
     */
    private static final int MAX_TIME_GRAPH_OBJECTS = 160;
    /**
     * Settings copied from HookConfig on every poll; they are shared by all sessions, so the most
     * recent poll of any activity wins.
     */
    private static volatile boolean bubbleTail, bubbleGlass, bubbleGlassTint, bubbleNoRim;
    private static volatile boolean bubbleStyleOn;
    /**
     * Guards against starting a second glass redraw loop; it is read and written only on the main
     * looper.
     */
    private static boolean glassLoopRunning;
    /**
     * Defaults until the first poll replaces them with the configured colours.
     */
    private static volatile int bubbleGlassTintColor = HookConfig.DEFAULT_GLASS_TINT_COLOR;
    private static volatile int bubbleColorValue = HookConfig.DEFAULT_BUBBLE_COLOR;
    private static volatile boolean stickerRoundOn;
    private static volatile boolean redPacketIconOn;
    /**
     * Rows logged by logRuntimeDetection since the last restoreOriginalViews; compared against
     * MAX_DIAGNOSTIC_ITEMS.
     */
    private static int diagnosticItemsLogged;
    /**
     * Avatar chains logged so far; roundChatAvatars stops at four, and restoreOriginalViews does
     * not reset this counter.
     */
    private static int avatarChainDiag;
    /**
     * True while at least one session has custom styling enabled; recomputed by updateActive.
     */
    private static volatile boolean active;
    /**
     * When set, message text is forced to white and its original colour is kept in TEXT_ORIGINAL.
     */
    private static volatile boolean forceWhiteText;
    /**
     * Red-packet animation views hidden by hidePagLayer, and below, the original drawables of
     * icons replaced by replaceCardIcon; restoreNativeRedPacket reverses both.
     */
    private static final WeakHashMap<View, Boolean> PAG_HIDDEN = new WeakHashMap<>();
    private static final WeakHashMap<ImageView, Drawable> ICON_ORIGINAL = new WeakHashMap<>();
    /**
     * Original text colour per message text view while white text is forced.
     */
    private static final WeakHashMap<View, Integer> TEXT_ORIGINAL = new WeakHashMap<>();
    /**
     * Icons already replaced, so a second pass never records a themed drawable as an icon's
     * original.
     */
    private static final WeakHashMap<View, Boolean> CARD_ICONS = new WeakHashMap<>();
    /**
     * Card roots already dumped by dumpRichCardTree.
     */
    private static final WeakHashMap<View, Boolean> CARD_DUMPED = new WeakHashMap<>();
    /**
     * Layout listener per styled media view, removed again in restoreOriginalViews.
     */
    private static final WeakHashMap<View, View.OnLayoutChangeListener> MEDIA_WATCHERS = new WeakHashMap<>();
    private static final WeakHashMap<View, View> MEDIA_TARGET = new WeakHashMap<>();
    /**
     * Views stored as values here are detached from their parents by restoreOriginalViews.
     */
    private static final WeakHashMap<View, View> MEDIA_BUBBLE = new WeakHashMap<>();
    private static final WeakHashMap<View, View> ROW_BUBBLE = new WeakHashMap<>();
    /**
     * Views in this set are skipped by the media, diagnostic and media-visual scans through
     * isOurBubble.
     */
    private static final WeakHashMap<View, Boolean> OUR_BUBBLES = new WeakHashMap<>();
    /**
     * Lets other code ask whether any attached activity currently has custom bubbles enabled.
     */
    static boolean isActive() { return active; }
    // The message-time switch is re-read at most once per second.
    private static long messageTimeSwitchCheckedAt;
    /**
     * Cached result of HookConfig.messageTimeEnabled, valid while the timestamp above is under a
     * second old.
     */
    private static boolean messageTimeSwitchOn;
    static boolean bubbleNoRim() { return bubbleNoRim; }
    private ChatBubbleStyler() {}

    /**
     * Registers a polling session for the activity; a second call for an attached activity does
     * nothing. The poller first runs 300 ms after attach and then every 600 ms on the main looper,
     * rereading every setting each time, so settings changes take effect without restarting the
     * activity. It stops itself through detach once the activity is finishing or destroyed.
     */
    static void attach(Activity activity) {
        if (activity == null || SESSIONS.containsKey(activity)) return;
        Session session = new Session();
        SESSIONS.put(activity, session);
        session.poller = new Runnable() { @Override public void run() {
            // Checked before any work, so a dying activity is detached and the return skips the
            // reschedule at the end.
            if (activity.isFinishing() || activity.isDestroyed()) { detach(activity); return; }
            try {
                boolean nativeBubble = HookConfig.nativeList(activity);
                // With the native list setting on, this session's styling is off; updateActive
                // then derives the global active flag from all sessions.
                session.enabled = !nativeBubble;
                bubbleTail = HookConfig.bubbleTail(activity);
                forceWhiteText = HookConfig.chatTextWhite(activity);
                redPacketIconOn = HookConfig.redPacketIcon(activity);
                bubbleGlass = HookConfig.bubbleGlass(activity);
                bubbleGlassTint = HookConfig.bubbleGlassTint(activity);
                bubbleNoRim = HookConfig.bubbleNoRim(activity);
                bubbleGlassTintColor = HookConfig.bubbleGlassTintColor(activity);
                stickerRoundOn = HookConfig.stickerRound(activity);
                bubbleStyleOn = HookConfig.bubbleStyle(activity);
                bubbleColorValue = HookConfig.bubbleColor(activity);
                updateActive();
                if (!nativeBubble) {
                    View root = activity.getWindow() == null ? null : activity.getWindow().getDecorView();
                    // Finds the message list by a class-name fragment; only its current children,
                    // the rows on screen, are styled, and recycled rows are restyled on later
                    // polls.
                    View recycler = root == null ? null : Ui.findByClassContains(root, "ScrollControlRecyclerView");
                    if (recycler instanceof ViewGroup) {
                        ViewGroup list = (ViewGroup) recycler;
                        for (int i = 0; i < list.getChildCount(); i++) styleItem(list.getChildAt(i), activity);
                    }
                } else restoreOriginalViews();
            } catch (Throwable ignored) {}
            session.handler.postDelayed(this, 600);
        }};
        session.handler.postDelayed(session.poller, 300);
    }

    /**
     * Starts one self-reposting main-looper loop that invalidates every view in APPLIED about
     * every 16 ms so glass drawables redraw continuously. On the first tick after bubbleGlass
     * turns off, the loop ends and clears glassLoopRunning so a later call can start it again. The
     * host only has to be non-null; it is not otherwise used.
     */
    private static void ensureGlassLoop(View host) {
        if (glassLoopRunning || host == null) return;
        glassLoopRunning = true;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override public void run() {
                if (!bubbleGlass) { glassLoopRunning = false; return; }
                for (View bubble : APPLIED.keySet()) if (bubble != null) bubble.invalidate();
                main.postDelayed(this, 16L);
            }
        });
    }

    /**
     * Reads a colour from a custom view exposing a public no-argument getTextColor; returns null
     * when the method is missing, throws or returns a non-number.
     */
    private static Integer readReflectedTextColor(View view) {
        try {
            Object value = view.getClass().getMethod("getTextColor").invoke(view);
            if (value instanceof Number) return ((Number) value).intValue();
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Stops the activity's poller and forgets its session, then restores every recorded view and
     * recomputes active; a null activity still triggers the restore.
     */
    static void detach(Activity activity) {
        if (activity != null) {
            Session session = SESSIONS.remove(activity);
            if (session != null && session.poller != null) session.handler.removeCallbacks(session.poller);
        }
        restoreOriginalViews();
        updateActive();
    }

    /**
     * Sets active when any remaining session is enabled; with no sessions it stays false.
     */
    private static void updateActive() {
        active = false;
        for (Session session : SESSIONS.values()) { if (session != null && session.enabled) { active = true; return; } }
    }

    /**
     * Only the first snapshot of a view is kept, so later calls after the view has been restyled
     * never overwrite the original with styled state; every styling step calls this before it
     * first changes a view.
     */
    private static void remember(View view) { if (view != null && !ORIGINAL.containsKey(view)) ORIGINAL.put(view, new ViewState(view)); }

    /**
     * Undoes all styling: replays each snapshot, restores red-packet cards, removes time labels
     * from their overlays, detaches media layout listeners and added bubble views, and clears the
     * per-view caches so the next poll starts from scratch. Padding added for time labels comes
     * back through the row's own snapshot, because the row is remembered before that padding
     * changes.
     */
    private static void restoreOriginalViews() {
        for (Map.Entry<View, ViewState> entry : ORIGINAL.entrySet()) {
            View view = entry.getKey(); ViewState state = entry.getValue();
            if (view != null && state != null) {
                // A failure on one view must not stop the others from being restored.
                try { state.restore(view); } catch (Throwable ignored) {}
            }
        }
        ORIGINAL.clear();
        restoreNativeRedPacket();
        for (Map.Entry<View, TextView> entry : MESSAGE_TIME_LABELS.entrySet()) {
            View item = entry.getKey();
            TextView label = entry.getValue();
            ViewGroup host = MESSAGE_TIME_HOSTS.get(item);
            // Falls back to the row itself, which is where updateMessageTimeInternal adds the
            // label.
            if (host == null && item instanceof ViewGroup) host = (ViewGroup) item;
            if (host != null && label != null) {
                try { host.getOverlay().remove(label); } catch (Throwable ignored) {}
            }
        }
        MESSAGE_TIME_LABELS.clear();
        MESSAGE_TIME_HOSTS.clear();
        MESSAGE_TIME_PADDING.clear();
        MESSAGE_TIME_CACHE.clear();
        MESSAGE_TIME_SOURCES.clear();
        // Forces the message-time setting to be reread at the next check.
        messageTimeSwitchCheckedAt = 0L;
        TIME_DIAGNOSTICS.clear();
        APPLIED.clear(); ROUNDED_STICKERS.clear(); STICKER_OUTLINES.clear(); STICKER_OUTLINE_RADII.clear();
        for (Map.Entry<View, View.OnLayoutChangeListener> entry : MEDIA_WATCHERS.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) entry.getKey().removeOnLayoutChangeListener(entry.getValue());
        }
        MEDIA_WATCHERS.clear(); MEDIA_TARGET.clear();
        for (View bubble : MEDIA_BUBBLE.values()) {
            if (bubble != null && bubble.getParent() instanceof ViewGroup) {
                try { ((ViewGroup) bubble.getParent()).removeView(bubble); } catch (Throwable ignored) {}
            }
        }
        MEDIA_BUBBLE.clear(); ROW_BUBBLE.clear(); OUR_BUBBLES.clear();
        DIAGNOSTIC_SNAPSHOTS.clear();
        APPLIED_DIAGNOSTICS.clear();
        // Lets diagnostics log up to MAX_DIAGNOSTIC_ITEMS rows again.
        diagnosticItemsLogged = 0;
    }

    /**
     * Styles one list row. Stickers and avatars are handled first, then the best compact text
     * target is chosen. With no usable target, the row is styled as media or, failing that, as a
     * rich card. With a target but media in the row, media wins, then a card. Otherwise the text's
     * parent becomes the bubble unless simpleBubbleFailure rejects it, in which case a rich card
     * is tried. Every branch ends by updating the time label against the view it styled.
     */
    private static void styleItem(View item, Context context) {
        if (item == null || !bubbleStyleOn) return;
        boolean avatarOn = HookConfig.roundAvatarEnabled(context);
        boolean mediaOn = HookConfig.mediaBubbleEnabled(context);
        // Runs before classification, so stickers are rounded even in rows that later fall into
        // another branch.
        roundStickers(item, context, 0);
        View avatar = findAvatar(item);
        if (avatarOn) roundChatAvatars(item, avatar); else restoreAvatar(avatar);
        // findBubbleTarget returns null when no avatar was found, so rows without an avatar always
        // take the media or card branch.
        View text = findBubbleTarget(item, item, avatar, context, null, 0);
        if (text == null || text.getWidth() <= 0 || text.getHeight() <= 0 || text.getVisibility() != View.VISIBLE) {
            View media = findMediaBubbleContainer(item, avatar, context);
            // A rich card is looked for only when no media container exists.
            View card = media == null ? findRichCardObject(item, avatar, null, context) : null;
            View anchor = card == null ? media : card;
            logRuntimeDetection(item, avatar, text, null, anchor,
                    card != null ? "rich-hit:no-text-target"
                            : media != null ? "media-hit:no-text-target" : "miss:no-text-target",
                    context, anchor == null);
            if (media != null) {
                // With media bubbles off, a bubble installed earlier is taken down again.
                if (mediaOn) styleMediaBubble(media, item, avatar, context); else clearMediaBubble(media);
            } else if (card != null) {
                styleRichCard(card, item, null, avatar, context);
            }
            updateMessageTime(item, anchor, avatar, context);
            return;
        }
        // A text target exists, but an image, surface or sticker anywhere in the row means media,
        // then a card, takes priority over a plain text bubble.
        if (containsDiagnosticMedia(item, avatar, 0)) {
            View media = findMediaBubbleContainer(item, avatar, context);
            if (media != null) {
                logRuntimeDetection(item, avatar, text, null, media, "media-hit", context, false);
                if (mediaOn) styleMediaBubble(media, item, avatar, context); else clearMediaBubble(media);
                updateMessageTime(item, media, avatar, context);
                return;
            }
            View card = findRichCardObject(item, avatar, text, context);
            if (card != null) {
                logRuntimeDetection(item, avatar, text, null, card, "rich-hit", context, false);
                styleRichCard(card, item, text, avatar, context);
                updateMessageTime(item, card, avatar, context);
                return;
            }
        }
        // The bubble is normally the text's direct parent; the row itself is never used as the
        // bubble.
        View target = text.getParent() instanceof View ? (View) text.getParent() : null;
        if (target == item) target = null;
        // If the parent also holds a sender-name label, style the text itself instead.
        if (target instanceof ViewGroup && containsSenderName((ViewGroup) target, text)) target = text;
        // Falls back to a view with a fixed id inside the row when the text has no usable parent.
        if (target == null) target = item.findViewById(0x7F0A0F8A);
        // The reason string is both the rejection flag, with null meaning accepted, and part of
        // the detection log.
        String simpleReject = target == null ? "bubble-missing"
                : target == item ? "bubble-is-row"
                : simpleBubbleFailure(item, target, text, avatar);
        if (simpleReject != null) {
            View bigCard = findRichCardObject(item, avatar, text, context);
            logRuntimeDetection(item, avatar, text, target, bigCard,
                    bigCard == null ? ("miss:" + simpleReject) : ("rich-hit;simple-reject:" + simpleReject),
                    context, bigCard == null);
            if (bigCard != null) styleRichCard(bigCard, item, text, avatar, context);
            // The time is anchored to the card when found, else to the rejected target unless it
            // is the row; a null target yields no label.
            updateMessageTime(item, bigCard != null ? bigCard : target != item ? target : text, avatar, context);
            return;
        }
        logRuntimeDetection(item, avatar, text, target, null,
                containsDiagnosticMedia(item, avatar, 0) ? "simple-hit;media-present" : "simple-hit",
                context, containsDiagnosticMedia(item, avatar, 0));
        // Direction comes from the avatar's screen position; without an avatar the bubble is
        // outgoing when it sits farther from the left edge than from the right. Example: on a 1080
        // px screen a bubble at x 600 and 300 wide leaves 180 on the right, and 600 > 180 gives
        // outgoing.
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int[] bubbleLocation = new int[2]; target.getLocationOnScreen(bubbleLocation);
        boolean outgoing = isOutgoingByAvatar(avatar, screenWidth);
        if (avatar == null) {
            int rightDistance = screenWidth - (bubbleLocation[0] + target.getWidth());
            outgoing = bubbleLocation[0] > rightDistance;
        }

        M3ColorScheme.forContext(context, true);
        // The fill is the user's configured bubble colour.
        int fill = bubbleColorValue;
        readableTextColor(fill);

        // Clear the backgrounds of the wrappers between the text and the bubble target.
        for (View wrapper = text; wrapper != null && wrapper != target; ) {
            // Each cleared wrapper is snapshotted first, so restore brings its background back;
            // when the target is the text itself the loop does nothing.
            if (wrapper.getBackground() != null) {
                remember(wrapper);
                wrapper.setBackground(null);
            }
            wrapper = wrapper.getParent() instanceof View ? (View) wrapper.getParent() : null;
        }

        // Radii in pixels: 20 dp for the bubble's corners and 7 dp for the tail-side corner passed
        // to BubbleDrawable.
        float maxCorner = M3Theme.dpF(context, 20);
        float tailCorner = M3Theme.dpF(context, 7);
        BubbleDrawable desired = new BubbleDrawable(fill, maxCorner, tailCorner, outgoing, bubbleTail);
        desired.setAnchor(target);
        desired.setGlass(bubbleGlass, bubbleGlassTint);
        desired.setGlassTintColor(bubbleGlassTintColor);
        // Skips reinstalling when the view still carries the drawable installed last time and
        // every parameter is unchanged, so polls every 600 ms do not reset padding or relayout the
        // row; only the text colour, which follows the white-text setting, and the time label are
        // refreshed.
        BubbleDrawable current = APPLIED.get(target);
        if (current != null && target.getBackground() == current && current.matches(fill, maxCorner, tailCorner, outgoing, bubbleTail)
                && current.glassMode() == bubbleGlass && current.tintMode() == bubbleGlassTint
                && current.glassTintColor() == bubbleGlassTintColor) { applyMessageTextColor(text); updateMessageTime(item, target, avatar, context); return; }

        // The snapshot is taken before the first change, so background and padding return on
        // restore.
        remember(target); target.setBackground(desired);
        if (bubbleGlass) ensureGlassLoop(target);
        // Clears any background tint so it does not recolour the bubble drawable.
        target.setBackgroundTintList(null);
        // Bounds are set at once so the drawable can draw at the right size before the next layout
        // pass.
        desired.setBounds(0, 0, target.getWidth(), target.getHeight()); target.invalidate(); APPLIED.put(target, desired);
        // Fixed 14 dp horizontal and 10 dp vertical padding inside the bubble.
        target.setPadding(M3Theme.dp(context, 14), M3Theme.dp(context, 10), M3Theme.dp(context, 14), M3Theme.dp(context, 10)); target.requestLayout();
        // Turning off child clipping on the parent and on the bubble keeps anything drawn outside
        // the bubble's own bounds from being cut off.
        if (target.getParent() instanceof ViewGroup) { ViewGroup p = (ViewGroup) target.getParent(); remember(p); p.setClipChildren(false); }
        if (target instanceof ViewGroup) { remember(target); ((ViewGroup) target).setClipChildren(false); }
        // When the bubble is a wrapper, the text's own background and padding are removed so only
        // the new bubble shows.
        if (target != text) {
            remember(text);
            text.setBackground(null);
            text.setPadding(0, 0, 0, 0);
        }
        // Text colour follows the white-text setting, then a type style from M3Type is applied.
        if (text instanceof TextView) { remember(text); applyMessageTextColor(text); M3Type.apply((TextView) text, M3Type.BODY_LARGE); }
        else {
            // Custom text views may still expose setTextColor(int) through reflection.
            try { remember(text); applyMessageTextColor(text); } catch (Throwable ignored) {}
        }
        // Clears backgrounds of nested wrappers holding two or more text views so old surfaces do
        // not cover the new bubble.
        flattenNestedBubbles(target, text);
        logAppliedSurface("text", target);
        updateMessageTime(item, target, avatar, context);
    }

    /**
     * Returns the message-time setting, rereading HookConfig at most once per second. Example:
     * checks at uptime 5000, 5400 and 6200 ms read the setting at 5000 and 6200 only.
     */
    private static boolean messageTimeEnabled(Context context) {
        long now = SystemClock.uptimeMillis();
        if (now - messageTimeSwitchCheckedAt < 1_000L) return messageTimeSwitchOn;
        messageTimeSwitchCheckedAt = now;
        messageTimeSwitchOn = HookConfig.messageTimeEnabled(context);
        return messageTimeSwitchOn;
    }

    /**
     * Entry point for the time label: removes it when the setting is off or the context is
     * missing, and logs and removes it on any failure so a broken row never keeps a stale label.
     */
    private static void updateMessageTime(View item, View anchor, View avatar, Context context) {
        if (context == null || !messageTimeEnabled(context)) {
            removeMessageTime(item);
            return;
        }
        try {
            updateMessageTimeInternal(item, anchor, avatar, context);
        } catch (Throwable error) {
            String itemClass = item == null ? "-" : item.getClass().getName();
            String anchorClass = anchor == null ? "-" : anchor.getClass().getName();
            // Only the top stack frame is logged.
            StackTraceElement top = error.getStackTrace().length == 0 ? null : error.getStackTrace()[0];
            Log.e("NorviVik", "CB time update failed row=" + itemClass + " anchor=" + anchorClass
                    + " error=" + error.getClass().getName() + " at=" + (top == null ? "-" : top.toString()));
            removeMessageTime(item);
        }
    }

    /**
     * Places a pill-shaped time label in the row's overlay just below the anchor, aligned to the
     * anchor's outer edge. The anchor must be a visible, attached, sized view inside the row and
     * not the row itself; otherwise the label is removed. Overlay views take no part in layout, so
     * the label is measured and positioned by hand here, and the row's bottom padding grows when
     * the label would not fit.
     */
    private static void updateMessageTimeInternal(View item, View anchor, View avatar, Context context) {
        ViewGroup host = item instanceof ViewGroup ? (ViewGroup) item : null;
        if (host == null || anchor == null || anchor == item || anchor.getWidth() <= 0 || anchor.getHeight() <= 0
                || anchor.getVisibility() != View.VISIBLE || !anchor.isAttachedToWindow() || !isDescendantOf(anchor, host)) {
            removeMessageTime(item);
            return;
        }

        // The scan result is cached per row, keyed by the row's binding signature and refreshed
        // after 30 seconds.
        int bindingSignature = messageBindingSignature(item);
        long now = SystemClock.uptimeMillis();
        CachedMessageTime cached = MESSAGE_TIME_CACHE.get(item);
        // Rescans when there is no cache entry, the row was rebound to other content, or 30
        // seconds have passed.
        if (cached == null || cached.bindingSignature != bindingSignature || now - cached.scannedAt > 30_000L) {
            TimeSearch search = new TimeSearch();
            // View models are scanned before tags, views and the view holder; a candidate replaces
            // the best only with a strictly lower rank, so on ties the earlier source keeps
            // priority.
            collectMvvmViewModels(item, search, 0);
            collectMessageTime(item, search);
            cached = new CachedMessageTime();
            cached.bindingSignature = bindingSignature;
            cached.scannedAt = now;
            cached.millis = search.bestMillis;
            cached.path = search.bestPath;
            cached.objectsVisited = search.objectsVisited;
            cached.modelPaths.addAll(search.modelPaths);
            cached.timeFields.addAll(search.timeFields);
            MESSAGE_TIME_CACHE.put(item, cached);
        }
        // No valid timestamp: a trace rebuilt from the cache lets the missing-time log compare
        // against what it logged last.
        if (cached.millis <= 0L) {
            TimeSearch trace = new TimeSearch();
            trace.objectsVisited = cached.objectsVisited;
            trace.modelPaths.addAll(cached.modelPaths);
            trace.timeFields.addAll(cached.timeFields);
            logMissingMessageTime(item, anchor, trace);
            removeMessageTime(item);
            return;
        }
        // A found time clears the missing-time diagnostic so a later miss is logged again.
        TIME_DIAGNOSTICS.remove(item);

        TextView label = MESSAGE_TIME_LABELS.get(item);
        // The label is created once per row and added to the row's overlay, so it draws above the
        // row without becoming a child or affecting layout.
        if (label == null) {
            label = new TextView(context);
            label.setSingleLine(true);
            label.setIncludeFontPadding(false);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            label.setTextColor(0xFF1F1F1F);
            label.setBackground(null);
            label.setPadding(0, 0, 0, 0);
            // Not clickable, focusable or exposed to accessibility, so it never takes touches or
            // focus from the row.
            label.setClickable(false); label.setLongClickable(false); label.setFocusable(false);
            label.setFocusableInTouchMode(false);
            label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            label.setElevation(0f);
            host.getOverlay().add(label);
            MESSAGE_TIME_LABELS.put(item, label);
            MESSAGE_TIME_HOSTS.put(item, host);
        } else if (MESSAGE_TIME_HOSTS.get(item) != host) {
            ViewGroup oldHost = MESSAGE_TIME_HOSTS.get(item);
            if (oldHost != null) oldHost.getOverlay().remove(label);
            host.getOverlay().add(label);
            MESSAGE_TIME_HOSTS.put(item, host);
        }

        String text = formatMessageTime(cached.millis);
        // Identical text is not set again, avoiding a needless relayout request on the label.
        boolean unchanged = text.contentEquals(label.getText());
        if (!unchanged) label.setText(text);
        applyTimePill(label, item, context);
        // Re-measure only when the text changed or the previous measurement is unusable.
        if (!unchanged || label.getMeasuredWidth() <= 0 || label.getMeasuredHeight() <= 0
                || label.getMeasuredWidth() > host.getWidth()) {
            // Measured with the host's size as an upper bound; AT_MOST lets the label wrap its
            // text.
            label.measure(View.MeasureSpec.makeMeasureSpec(host.getWidth(), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(host.getHeight(), View.MeasureSpec.AT_MOST));
        }

        int width = label.getMeasuredWidth();
        int height = label.getMeasuredHeight();
        // Anchor bounds converted into the row's coordinates, which is the frame the overlay draws
        // in.
        Rect anchorInHost = new Rect(0, 0, anchor.getWidth(), anchor.getHeight());
        host.offsetDescendantRectToMyCoords(anchor, anchorInHost);

        int gap = M3Theme.dp(context, 2);
        MessageTimePadding padding = MESSAGE_TIME_PADDING.get(item);
        if (padding == null) {
            padding = new MessageTimePadding(item);
            MESSAGE_TIME_PADDING.put(item, padding);
        }
        int basePadding = padding.bottom;
        // Extra padding needed so the label fits below the anchor within the row's padded content.
        // Example: row height 200, base bottom padding 10, anchor bottom 180, no extra yet, gap 6
        // and label height 40 give 180 + 0 + 6 + 40 − 190 = 36 px.
        int extraBottom = Math.max(0, anchorInHost.bottom + padding.extraBottom + gap + height - (item.getHeight() - basePadding));
        // Padding only grows, since extraBottom keeps the maximum seen, so a smaller later result
        // never shrinks the row and makes it jump back and forth.
        if (extraBottom > padding.extraBottom || padding.extraTop != 0) {
            // The row is snapshotted before its padding changes, so restore returns its original
            // padding.
            remember(item);
            padding.extraBottom = Math.max(padding.extraBottom, extraBottom);
            padding.extraTop = 0;
            item.setPadding(padding.left, padding.top, padding.right, padding.bottom + padding.extraBottom);
            item.requestLayout();
            // After the relayout the update runs again so the label is placed against the new row
            // height; it is skipped when the row has been detached meanwhile.
            item.post(new Runnable() {
                @Override public void run() {
                    if (item.isAttachedToWindow()) updateMessageTime(item, anchor, avatar, context);
                }
            });
        }

        // Direction from the avatar when there is one, else whether the anchor's centre, in row
        // coordinates, lies right of half the screen width.
        boolean outgoing = avatar != null ? isOutgoingByAvatar(avatar, context.getResources().getDisplayMetrics().widthPixels)
                : anchorInHost.centerX() > context.getResources().getDisplayMetrics().widthPixels / 2;
        // Outgoing labels align to the anchor's right edge and incoming ones to its left, one gap
        // below it.
        int desiredLeft = outgoing ? anchorInHost.right - width : anchorInHost.left;
        int desiredTop = anchorInHost.bottom + gap;
        // A label overflowing the bottom moves up to end at the host's bottom; both coordinates
        // are then clamped into the host, with 0 as the floor when the label is larger than the
        // host.
        if (desiredTop + height > host.getHeight()) desiredTop = Math.max(0, host.getHeight() - height);
        desiredLeft = Math.max(0, Math.min(desiredLeft, Math.max(0, host.getWidth() - width)));
        desiredTop = Math.max(0, Math.min(desiredTop, Math.max(0, host.getHeight() - height)));
        // layout is called only when position or size changed, avoiding an invalidate on every
        // poll.
        if (label.getLeft() != desiredLeft || label.getTop() != desiredTop ||
                label.getRight() != desiredLeft + width || label.getBottom() != desiredTop + height) {
            label.layout(desiredLeft, desiredTop, desiredLeft + width, desiredTop + height);
            label.invalidate();
        }
        // Describes where the time came from; logged only when it changes for this row.
        String source = item.getClass().getName() + ":" + cached.path + ":anchor=" + anchor.getClass().getName()
                + ":host=" + host.getClass().getName() + ":binding=" + bindingSignature;
        if (!source.equals(MESSAGE_TIME_SOURCES.get(item))) {
            MESSAGE_TIME_SOURCES.put(item, source);
            Log.i("NorviVik", "CB time source=" + source + " row=" + item.getClass().getName()
                    + " label=" + label.getWidth() + "x" + label.getHeight());
        }
    }

    /**
     * Logs which model paths and time-like fields the scan saw when no valid time was found, once
     * per distinct result per row.
     */
    private static void logMissingMessageTime(View item, View anchor, TimeSearch search) {
        StringBuilder models = new StringBuilder();
        for (int i = 0; i < search.modelPaths.size(); i++) {
            if (i > 0) models.append('|');
            models.append(search.modelPaths.get(i));
        }
        StringBuilder fields = new StringBuilder();
        for (int i = 0; i < search.timeFields.size(); i++) {
            if (i > 0) fields.append('|');
            fields.append(search.timeFields.get(i));
        }
        String diagnostic = "row=" + item.getClass().getName()
                + ",anchor=" + (anchor == null ? "-" : anchor.getClass().getName())
                + ",objects=" + search.objectsVisited
                + ",models=" + models
                + ",timeFields=" + fields;
        if (diagnostic.equals(TIME_DIAGNOSTICS.get(item))) return;
        TIME_DIAGNOSTICS.put(item, diagnostic);
        Log.i("NorviVik", "CB time missing " + diagnostic);
    }

    // Hashes ids, classes, tags, texts and view models of the row's view tree to detect rebinding.
    private static int messageBindingSignature(View root) {
        if (root == null) return 0;
        ArrayList<View> pending = new ArrayList<>();
        pending.add(root);
        // Each step multiplies the 64-bit accumulator by 31 and adds the next value, so order
        // matters as well as content.
        long signature = 0x9E3779B97F4A7C15L;
        int visits = 0;
        // Stack-based pre-order walk capped at 256 views, so very large rows are only partly
        // hashed.
        while (!pending.isEmpty() && visits < 256) {
            View view = pending.remove(pending.size() - 1);
            visits++;
            signature = signature * 31L + view.getId();
            signature = signature * 31L + view.getClass().getName().hashCode();
            signature = signature * 31L + System.identityHashCode(view.getTag());
            if (view instanceof TextView) {
                CharSequence text = ((TextView)view).getText();
                signature = signature * 31L + (text == null ? 0 : text.hashCode());
            }
            Class<?> type = view.getClass();
            while (type != null && type != Object.class && !"com.tencent.mm.mvvm.MvvmView".equals(type.getName())) type = type.getSuperclass();
            // Only views whose class extends the MvvmView type contribute a view-model identity.
            if (type != null && type != Object.class) {
                try {
                    Object model = view.getClass().getMethod("getViewModel").invoke(view);
                    signature = signature * 31L + System.identityHashCode(model);
                } catch (Throwable ignored) {}
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup)view;
                signature = signature * 31L + group.getChildCount();
                // Children are pushed in reverse so the stack pops them in their natural order.
                for (int i = group.getChildCount() - 1; i >= 0; i--) pending.add(group.getChildAt(i));
            }
        }
        signature = signature * 31L + visits;
        // The accumulator is folded to an int by XORing its high and low halves; different content
        // almost always changes the value, but equal values do not prove equal content.
        return (int)(signature ^ (signature >>> 32));
    }

    /**
     * Recursively finds views extending the MvvmView type, to depth 18, and scans each one's
     * getViewModel() result for timestamps as an object reached from a view.
     */
    private static void collectMvvmViewModels(View view, TimeSearch search, int depth) {
        if (view == null || depth > 18 || search.objectsVisited >= MAX_TIME_GRAPH_OBJECTS) return;
        Class<?> type = view.getClass();
        while (type != null && type != Object.class && !"com.tencent.mm.mvvm.MvvmView".equals(type.getName())) {
            type = type.getSuperclass();
        }
        if (type != null && type != Object.class) {
            try {
                Object model = view.getClass().getMethod("getViewModel").invoke(view);
                if (model != null) scanTimeObject(model, search, 0, "viewModel:" + view.getClass().getName(), true);
            } catch (Throwable ignored) {}
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            for (int i = 0; i < group.getChildCount(); i++) collectMvvmViewModels(group.getChildAt(i), search, depth + 1);
        }
    }

    /**
     * Gives the label a rounded pill background and a text colour for light or dark theme; the
     * drawable and padding are replaced only when the fill changes.
     */
    private static void applyTimePill(TextView label, View row, Context context) {
        boolean dark = isDarkTheme(context, row);
        int fill = dark ? 0xFF2C2C2C : 0xFFF2F2F2;
        int foreground = dark ? 0xFFE6E6E6 : 0xFF1F1F1F;
        Integer cachedFill = MESSAGE_TIME_BG.get(label);
        if (cachedFill == null || cachedFill != fill) {
            GradientDrawable pill = new GradientDrawable();
            pill.setColor(fill);
            // Uses the system display density rather than the context's.
            pill.setCornerRadius(dp(10));
            label.setBackground(pill);
            label.setPadding(dp(8), dp(3), dp(8), dp(3));
            MESSAGE_TIME_BG.put(label, fill);
        }
        if (label.getCurrentTextColor() != foreground) label.setTextColor(foreground);
    }

    /**
     * Dark when Ui.isNight says so; otherwise the first ColorDrawable with non-zero alpha on the
     * row or its next seven ancestors decides by luminance on a 0–255 scale. Example: a grey with
     * channels 44 gives 44 < 115, dark; channels 237 give light. No coloured background within
     * those eight views means light.
     */
    private static boolean isDarkTheme(Context context, View row) {
        if (Ui.isNight(context)) return true;
        View probe = row; int depth = 0;
        while (probe != null && depth++ < 8) {
            Drawable background = probe.getBackground();
            if (background instanceof ColorDrawable) {
                int color = ((ColorDrawable) background).getColor();
                if (Color.alpha(color) > 0)
                    return Color.red(color) * 0.2126 + Color.green(color) * 0.7152 + Color.blue(color) * 0.0722 < 115.0;
            }
            probe = probe.getParent() instanceof View ? (View) probe.getParent() : null;
        }
        return false;
    }

    /**
     * Removes the label from its overlay and puts back the row's padding as recorded before any
     * extra was added; rows without a label or padding record are left as they are.
     */
    private static void removeMessageTime(View item) {
        TextView label = MESSAGE_TIME_LABELS.remove(item);
        ViewGroup host = MESSAGE_TIME_HOSTS.remove(item);
        MESSAGE_TIME_SOURCES.remove(item);
        MessageTimePadding padding = MESSAGE_TIME_PADDING.remove(item);
        if (padding != null && item != null) item.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        if (host == null && item instanceof ViewGroup) host = (ViewGroup) item;
        if (label != null && host != null) {
            try { host.getOverlay().remove(label); } catch (Throwable ignored) {}
        }
    }

    /**
     * Times from today show hours, minutes and seconds only; other days add the full date. Today
     * means the same era, year and day of year in the default time zone.
     */
    private static String formatMessageTime(long milliseconds) {
        Calendar message = Calendar.getInstance(); message.setTimeInMillis(milliseconds);
        Calendar now = Calendar.getInstance();
        boolean today = message.get(Calendar.ERA) == now.get(Calendar.ERA)
                && message.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && message.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
        return new SimpleDateFormat(today ? "HH:mm:ss" : "yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(milliseconds));
    }

    /**
     * Scans the row's view tree first, then walks up to the first RecyclerView ancestor and scans
     * the view holder of that ancestor's direct child on the path, which is the row itself when
     * the row is a direct child. The walk stops at the nearest RecyclerView.
     */
    private static void collectMessageTime(View item, TimeSearch search) {
        collectTimeFromView(item, search, 0);
        View previous = item;
        for (View node = item; node != null; previous = node, node = node.getParent() instanceof View ? (View) node.getParent() : null) {
            if (isRecyclerViewObject(node)) {
                try {
                    // previous is the child of node on the path up from the row.
                    Object holder = node.getClass().getMethod("getChildViewHolder", View.class).invoke(node, previous);
                    scanTimeObject(holder, search, 0, "holder", true);
                } catch (Throwable ignored) {}
                return;
            }
        }
    }

    /**
     * Matches by class name along the superclass chain, so subclasses count without referencing
     * the RecyclerView class directly.
     */
    private static boolean isRecyclerViewObject(View view) {
        for (Class<?> type = view == null ? null : view.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            if ("androidx.recyclerview.widget.RecyclerView".equals(type.getName())) return true;
        }
        return false;
    }

    /**
     * Scans each view's tag and the view object itself, to depth 16, stopping once the object
     * budget is spent.
     */
    private static void collectTimeFromView(View view, TimeSearch search, int depth) {
        if (view == null || depth > 16 || search.objectsVisited >= MAX_TIME_GRAPH_OBJECTS) return;
        Object tag = view.getTag();
        scanTimeObject(tag, search, 0, "view.tag", true);
        scanTimeObject(view, search, 0, "view." + view.getClass().getName(), true);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTimeFromView(group.getChildAt(i), search, depth + 1);
        }
    }

    /**
     * Depth-limited reflective search for timestamps. Numbers, Dates and Calendars go straight to
     * the search; text, booleans, characters, enums, classes, contexts and drawables are skipped,
     * as are views not reached from a view. Arrays, iterables and map values are sampled. Other
     * objects have timestamp getters tried, then declared instance fields read, highest priority
     * first, climbing superclasses while they are application or RecyclerView inner classes. A
     * framework object reached directly from a view gets only the getter check, since the field
     * loop stops at its first framework class.
     */
    private static void scanTimeObject(Object value, TimeSearch search, int depth, String path, boolean viewContext) {
        if (value == null || depth > 8 || search.objectsVisited >= MAX_TIME_GRAPH_OBJECTS) return;
        if (value instanceof Number) { search.consider(((Number) value).longValue(), depth, path); return; }
        if (value instanceof Date) { search.consider(((Date) value).getTime(), depth, path); return; }
        if (value instanceof Calendar) { search.consider(((Calendar) value).getTimeInMillis(), depth, path); return; }
        Class<?> type = value.getClass();
        if (type.isPrimitive() || value instanceof CharSequence || value instanceof Boolean || value instanceof Character
                || value instanceof Enum || value instanceof Class || value instanceof Context || value instanceof Drawable
                || (value instanceof View && !viewContext) || search.seen.put(value, Boolean.TRUE) != null) return;
        // Only new non-leaf objects count against the budget; the identity map in the check above
        // doubles as the visited set and stops cycles.
        search.objectsVisited++;
        if (type.isArray()) {
            // Elements are one level deeper, and only the first 24 are sampled.
            int n = Math.min(Array.getLength(value), 24);
            for (int i = 0; i < n; i++) scanTimeObject(Array.get(value, i), search, depth + 1, path + "[" + i + "]", false);
            return;
        }
        if (value instanceof Iterable) {
            int n = 0;
            for (Object child : (Iterable<?>) value) { if (n++ >= 24) return; scanTimeObject(child, search, depth + 1, path + "[]", false); }
            return;
        }
        if (value instanceof Map) {
            int n = 0;
            for (Object child : ((Map<?, ?>) value).values()) { if (n++ >= 24) return; scanTimeObject(child, search, depth + 1, path + "{}", false); }
            return;
        }
        // Only application model types and RecyclerView inner classes are traversed, unless the
        // object was reached directly from a view.
        String className = type.getName();
        if (!isApplicationModelClass(className) && !className.startsWith("androidx.recyclerview.widget.RecyclerView$") && !viewContext) return;
        // Model class paths, up to 16, are recorded only for the missing-time diagnostic.
        if ((isApplicationModelClass(className) || className.startsWith("androidx.recyclerview.widget.RecyclerView$"))
                && search.modelPaths.size() < 16) {
            String labelPath = path + "<" + className + ">";
            if (!search.modelPaths.contains(labelPath)) search.modelPaths.add(labelPath);
        }
        scanTimestampGetters(value, search, depth, path);
        // The scanned counter is shared across all superclass levels, so at most 48 fields are
        // read per object in total.
        for (int scanned = 0; type != null && type != Object.class && scanned < 48 && search.objectsVisited < MAX_TIME_GRAPH_OBJECTS; type = type.getSuperclass()) {
            String nodeClass = type.getName();
            // Stops at the first framework superclass, so inherited framework fields are never
            // read.
            if (!isApplicationModelClass(nodeClass) && !nodeClass.startsWith("androidx.recyclerview.widget.RecyclerView$")) break;
            Field[] declaredFields;
            try { declaredFields = type.getDeclaredFields(); } catch (Throwable ignored) { break; }
            ArrayList<Field> ordered = new ArrayList<>();
            Collections.addAll(ordered, declaredFields);
            // Sorts by descending priority; Collections.sort is stable, so fields of equal
            // priority keep their declared order.
            Collections.sort(ordered, new Comparator<Field>() {
                @Override public int compare(Field left, Field right) {
                    return fieldScanPriority(right) - fieldScanPriority(left);
                }
            });
            for (Field field : ordered) {
                if (scanned++ >= 48) break;
                if (Modifier.isStatic(field.getModifiers())) continue;
                try {
                    field.setAccessible(true);
                    Object child = field.get(value);
                    String childPath = path + "." + field.getName();
                    // Field values are considered one level deeper than their owner, so direct
                    // fields outrank values found further down.
                    if (child instanceof Number) search.consider(((Number) child).longValue(), depth + 1, childPath);
                    else if (child instanceof Date) search.consider(((Date) child).getTime(), depth + 1, childPath);
                    else if (child instanceof Calendar) search.consider(((Calendar) child).getTimeInMillis(), depth + 1, childPath);
                    else scanTimeObject(child, search, depth + 1, childPath, false);
                } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Treats anything outside common runtime, platform, Kotlin and org.* packages as application
     * code; only such classes, plus RecyclerView inner classes, have their fields read.
     */
    private static boolean isApplicationModelClass(String className) {
        return className != null && !className.startsWith("java.") && !className.startsWith("javax.")
                && !className.startsWith("android.") && !className.startsWith("androidx.")
                && !className.startsWith("kotlin.") && !className.startsWith("kotlinx.")
                && !className.startsWith("dalvik.") && !className.startsWith("sun.") && !className.startsWith("org.");
    }

    // Orders fields so that time-like names and message-model types are scanned before the
    // object budget runs out; context/manager-like types go last.
    private static int fieldScanPriority(Field field) {
        String name = field.getName().toLowerCase(Locale.ROOT);
        String type = field.getType().getName().toLowerCase(Locale.ROOT);
        int priority = 0;
        // Example: a field createTime of type long scores 12, as the name bonus applies once
        // although two words match; a field msgInfo whose type name contains msginfo scores 5 + 12
        // = 17; a field mContext of a Context type scores −12 and is read last.
        if (name.contains("create") || name.contains("send") || name.contains("time")) priority += 12;
        if (name.contains("msg") || name.contains("message") || name.contains("item") || name.contains("data")
                || name.contains("model") || name.contains("info") || name.contains("param") || name.contains("record")) priority += 5;
        if (type.contains("storage.e9") || type.contains("msginfo")
                || type.contains("ym5.") || type.contains("fo5.")) priority += 12;
        if (type.contains("context") || type.contains("activity") || type.contains("manager") || type.contains("controller")) priority -= 12;
        return priority;
    }

    /**
     * Tries four common public no-argument getter names and offers their long, int or Date
     * results; a missing method throws and is skipped.
     */
    private static void scanTimestampGetters(Object value, TimeSearch search, int depth, String path) {
        String[] getters = {"getCreateTime", "getMsgTime", "getSendTime", "getTimestamp"};
        for (String getter : getters) {
            try {
                Method method = value.getClass().getMethod(getter);
                if (method.getParameterTypes().length != 0) continue;
                Class<?> returnType = method.getReturnType();
                if (returnType != long.class && returnType != Long.class && returnType != int.class
                        && returnType != Integer.class && !Date.class.isAssignableFrom(returnType)) continue;
                Object child = method.invoke(value);
                if (child instanceof Number) search.consider(((Number) child).longValue(), depth + 1, path + "." + getter + "()");
                else if (child instanceof Date) search.consider(((Date) child).getTime(), depth + 1, path + "." + getter + "()");
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Accepts a raw value in seconds, milliseconds or microseconds and returns milliseconds, or 0
     * when it fits none of the three ranges. Each range has the same lower bound scaled to its
     * unit and ends one day after the current time. Example: 1_700_000_000 falls in the seconds
     * range and becomes 1_700_000_000_000; 1_700_000_000_000 is returned unchanged; 42 or a
     * negative value gives 0.
     */
    private static long normalizeTimestamp(long value) {
        long now = System.currentTimeMillis();
        long maxSeconds = now / 1_000L + 86_400L;
        if (value >= 946_684_800L && value <= maxSeconds) return value * 1_000L;
        long maxMillis = now + 86_400_000L;
        if (value >= 946_684_800_000L && value <= maxMillis) return value;
        if (value >= 946_684_800_000_000L && value <= maxMillis * 1_000L) return value / 1_000L;
        return 0L;
    }

    /**
     * Logs one row's classification: a summary line, one line per view up to 32, and, when asked,
     * why each card candidate would match or be rejected. Nothing is logged when the snapshot
     * equals the last one for this row, and logging stops after MAX_DIAGNOSTIC_ITEMS rows until
     * restoreOriginalViews resets the counter.
     */
    private static void logRuntimeDetection(View item, View avatar, View mainText, View selectedText,
                                            View selectedEnvelope, String branch, Context context,
                                            boolean includeCandidates) {
        ArrayList<String> objects = new ArrayList<>();
        collectDiagnosticViews(item, avatar, mainText, selectedText, selectedEnvelope, 0, objects);
        String summary = "branch=" + branch
                + " item=" + objectName(item)
                + " avatar=" + objectName(avatar)
                + " target=" + objectName(mainText)
                + " bubble=" + objectName(selectedText)
                + " card=" + objectName(selectedEnvelope)
                + " textCount=" + countVisibleTextObjects(item, mainText, 0)
                + " imageCount=" + countVisibleContentImages(item, avatar, 0)
                + " interactive=" + hasInteractiveContent(item, item, mainText, 0)
                + " surface=" + hasBackgroundSurface(item, avatar, 0);
        String snapshot = summary + objects.toString();
        // The snapshot is stored before the global cap check, so a row past the cap is not
        // rechecked against the cap on every poll.
        if (snapshot.equals(DIAGNOSTIC_SNAPSHOTS.get(item))) return;
        DIAGNOSTIC_SNAPSHOTS.put(item, snapshot);
        if (diagnosticItemsLogged >= MAX_DIAGNOSTIC_ITEMS) return;
        diagnosticItemsLogged++;
        Log.i("NorviVik", "CB detect " + summary);
        for (int i = 0; i < objects.size(); i++) Log.i("NorviVik", "CB object " + i + " " + objects.get(i));
        if (includeCandidates) {
            int[] count = new int[] {0};
            logCardCandidateReasons(item, item, avatar, mainText, context, 0, count);
        }
    }

    /**
     * Pre-order list of the row's views to depth 10 with position, size, drawables, clickability
     * and role letters: A avatar, T text target, B bubble, C card.
     */
    private static void collectDiagnosticViews(View view, View avatar, View mainText, View selectedText,
                                               View selectedEnvelope, int depth, ArrayList<String> output) {
        if (view == null || depth > 10 || output.size() >= MAX_DIAGNOSTIC_VIEWS) return;
        String background = view.getBackground() == null ? "-" : view.getBackground().getClass().getSimpleName();
        String foreground = view.getForeground() != null
                ? view.getForeground().getClass().getSimpleName() : "-";
        int children = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() : 0;
        String role = (view == avatar ? "A" : "") + (view == mainText ? "T" : "")
                + (view == selectedText ? "B" : "") + (view == selectedEnvelope ? "C" : "");
        output.add("depth=" + depth + " class=" + view.getClass().getName()
                + " object=" + Integer.toHexString(System.identityHashCode(view))
                + " id=0x" + Integer.toHexString(view.getId())
                + " at=" + view.getLeft() + "," + view.getTop()
                + " size=" + view.getWidth() + "x" + view.getHeight()
                + " bg=" + background + " fg=" + foreground
                + " visible=" + (view.getVisibility() == View.VISIBLE)
                + " click=" + view.isClickable() + " longClick=" + view.isLongClickable()
                + " children=" + children + " role=" + role);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount() && output.size() < MAX_DIAGNOSTIC_VIEWS; i++) {
                collectDiagnosticViews(group.getChildAt(i), avatar, mainText, selectedText, selectedEnvelope, depth + 1, output);
            }
        }
    }

    /**
     * Walks the row and logs each visible ViewGroup other than the row and avatar that is at least
     * 48x24 dp, with its counts and the verdict of cardCandidateRejection, until 12 lines have
     * been written for this row.
     */
    private static void logCardCandidateReasons(View item, View node, View avatar, View mainText, Context context,
                                                int depth, int[] emitted) {
        if (node == null || depth > 18 || emitted[0] >= MAX_DIAGNOSTIC_CANDIDATES
                || node.getVisibility() != View.VISIBLE || node.getAlpha() <= 0f) return;
        if (node != item && node != avatar && node instanceof ViewGroup
                && node.getWidth() >= M3Theme.dp(context, 48) && node.getHeight() >= M3Theme.dp(context, 24)) {
            int textCount = countVisibleTextObjects(node, mainText, 0);
            int imageCount = countVisibleContentImages(node, avatar, 0);
            boolean interactive = node.isClickable() || node.isLongClickable() || hasInteractiveContent(node, node, mainText, 0);
            boolean surface = hasBackgroundSurface(node, avatar, 0);
            boolean target = mainText == null || isDescendantOf(mainText, node);
            boolean avatarInside = isDescendantOf(avatar, node);
            String reject = cardCandidateRejection(item, node, mainText, avatar, context,
                    textCount, imageCount, surface, target, avatarInside);
            Log.i("NorviVik", "CB candidate class=" + node.getClass().getName()
                    + " object=" + Integer.toHexString(System.identityHashCode(node))
                    + " id=0x" + Integer.toHexString(node.getId())
                    + " size=" + node.getWidth() + "x" + node.getHeight()
                    + " text=" + textCount + " image=" + imageCount
                    + " interactive=" + interactive + " surface=" + surface
                    + " targetInside=" + target + " avatarInside=" + avatarInside
                    + " result=" + reject);
            emitted[0]++;
        }
        if (node instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) node;
            for (int i = 0; i < group.getChildCount() && emitted[0] < MAX_DIAGNOSTIC_CANDIDATES; i++) {
                logCardCandidateReasons(item, group.getChildAt(i), avatar, mainText, context, depth + 1, emitted);
            }
        }
    }

    /**
     * Applies the tests of findRichCardObject in a fixed order and names the first that fails.
     * Example at density 3: a 240x90 px node is under 88x36 dp (264x108 px) and reports too-small
     * before any content check.
     */
    private static String cardCandidateRejection(View item, View node, View mainText, View avatar, Context context,
                                                 int textCount, int imageCount, boolean surface,
                                                 boolean targetInside, boolean avatarInside) {
        if (avatarInside) return "contains-avatar";
        if (node.getWidth() < M3Theme.dp(context, 88) || node.getHeight() < M3Theme.dp(context, 36)) return "too-small";
        if (node.getWidth() > item.getWidth() * 96 / 100 || node.getHeight() > item.getHeight() * 98 / 100) return "too-large";
        if (textCount < 2) return "insufficient-content";
        if (imageCount > 2) return "too-many-images";
        if (!surface) return "no-background";
        return "would-match";
    }

    private static String objectName(View view) {
        if (view == null) return "-";
        return view.getClass().getName() + "#" + Integer.toHexString(System.identityHashCode(view))
                + "/" + view.getWidth() + "x" + view.getHeight();
    }

    /**
     * True when any visible, sized image, surface, texture or sticker view outside the avatar lies
     * in the tree, to depth 18; image views need no minimum size here, so small icons count too.
     */
    private static boolean containsDiagnosticMedia(View node, View avatar, int depth) {
        if (node == null || node == avatar || isDescendantOf(node, avatar) || depth > 18 || isOurBubble(node)
                || node.getVisibility() != View.VISIBLE || node.getAlpha() <= 0f) return false;
        if (node.getWidth() > 0 && node.getHeight() > 0
                && (node instanceof ImageView || node instanceof SurfaceView
                || node instanceof TextureView || isStickerView(node))) return true;
        if (node instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) node;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (containsDiagnosticMedia(group.getChildAt(i), avatar, depth + 1)) return true;
            }
        }
        return false;
    }

    /**
     * Chooses the view that carries a media bubble. Walking up from the largest visual to the row,
     * one-child wrappers of exactly the visual's size are skipped; each other ViewGroup not in the
     * avatar that holds the visual, is at most 96% by 98% of the row and at most 120 dp larger
     * each way is scored by total slack. The tightest one with 8 dp horizontal and 16 dp vertical
     * inset wins, else the tightest fitting one, else the visual.
     */
    private static View findMediaBubbleContainer(View item, View avatar, Context context) {
        // Use the largest media visual in the row.
        View[] match = new View[1]; long[] matchArea = new long[1];
        findLargestMediaVisual(item, avatar, context, 0, match, matchArea);
        View visual = match[0];
        if (visual == null) return null;
        // Stickers bind to the innermost sticker view itself.
        if (isStickerView(visual)) {
            View innermost = innermostSticker(visual);
            return innermost == null ? visual : innermost;
        }
        int minimumInset = M3Theme.dp(context, 8);
        int minimumVerticalInset = M3Theme.dp(context, 16);
        // Prefer the smallest ancestor with a bubble-like inset, falling back to the smallest
        // ancestor that fits the size limits.
        View bestTight = null, bestContrast = null;
        int bestTightSlack = Integer.MAX_VALUE, bestContrastSlack = Integer.MAX_VALUE;
        View node = visual.getParent() instanceof View ? (View) visual.getParent() : null;
        while (node != null && node != item) {
            boolean onlyChild = node instanceof ViewGroup && ((ViewGroup) node).getChildCount() == 1
                    && ((ViewGroup) node).getChildAt(0) == visual;
            if (onlyChild && node.getWidth() == visual.getWidth() && node.getHeight() == visual.getHeight()) {
                node = node.getParent() instanceof View ? (View) node.getParent() : null;
                continue;
            }
            if (node instanceof ViewGroup) {
                boolean safeContainer = node != avatar && !isDescendantOf(avatar, node)
                        && node.getWidth() >= visual.getWidth() && node.getHeight() >= visual.getHeight()
                        && node.getWidth() <= item.getWidth() * 96 / 100
                        && node.getHeight() <= item.getHeight() * 98 / 100
                        && node.getWidth() - visual.getWidth() <= M3Theme.dp(context, 120)
                        && node.getHeight() - visual.getHeight() <= M3Theme.dp(context, 120);
                if (safeContainer) {
                    int slack = node.getWidth() - visual.getWidth() + node.getHeight() - visual.getHeight();
                    // Example at density 3: a 900x600 visual in a 930x660 node has 30 and 60 px of
                    // inset, meeting the 24 and 48 px minimums, with slack 90.
                    boolean hasBubbleInset = node.getWidth() - visual.getWidth() >= minimumInset
                            && node.getHeight() - visual.getHeight() >= minimumVerticalInset;
                    if (hasBubbleInset && slack < bestTightSlack) { bestTight = node; bestTightSlack = slack; }
                    if (slack < bestContrastSlack) { bestContrast = node; bestContrastSlack = slack; }
                }
            }
            node = node.getParent() instanceof View ? (View) node.getParent() : null;
        }
        return bestTight != null ? bestTight : bestContrast != null ? bestContrast : visual;
    }

    /**
     * Depth-first search, to depth 20, for the largest visible visual outside the avatar: images,
     * surfaces and textures of at least 72x56 dp, any sticker view, or a non-text leaf view of at
     * least 120x72 dp. Area is computed as long so large sizes cannot overflow; on equal area the
     * first found is kept.
     */
    private static void findLargestMediaVisual(View node, View avatar, Context context, int depth,
                                               View[] match, long[] matchArea) {
        if (node == null || node == avatar || isDescendantOf(node, avatar) || depth > 20 || isOurBubble(node)
                || node.getVisibility() != View.VISIBLE || node.getAlpha() <= 0f) return;
        int width = node.getWidth(), height = node.getHeight();
        boolean rendered = width > 0 && height > 0 && ((node instanceof ImageView)
                ? width >= M3Theme.dp(context, 72) && height >= M3Theme.dp(context, 56)
                : (node instanceof SurfaceView || node instanceof TextureView)
                ? width >= M3Theme.dp(context, 72) && height >= M3Theme.dp(context, 56)
                : isStickerView(node) || (!(node instanceof ViewGroup) && !(node instanceof TextView)
                        && width >= M3Theme.dp(context, 120) && height >= M3Theme.dp(context, 72)));
        if (rendered) {
            long area = (long) width * (long) height;
            if (area > matchArea[0]) { matchArea[0] = area; match[0] = node; }
        }
        if (node instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) node;
            for (int i = 0; i < group.getChildCount(); i++)
                findLargestMediaVisual(group.getChildAt(i), avatar, context, depth + 1, match, matchArea);
        }
    }

    /**
     * Converts dp to pixels with the system display density.
     */
    private static int dp(float value) { return Math.round(value * Resources.getSystem().getDisplayMetrics().density); }

    /**
     * Clips the avatar to a circle two ways: an oval outline with clipping, and for image views an
     * OvalClipDrawable around the image. A view already using CIRCLE_OUTLINE or an oval wrapper is
     * left alone, so polls do not stack wrappers, and each change is snapshotted first. Unsized
     * avatars wait until laid out.
     */
    private static void roundAvatar(View avatar) {
        if (avatar == null || avatar.getWidth() <= 0 || avatar.getHeight() <= 0) return;
        boolean changed = false;
        if (avatar.getOutlineProvider() != CIRCLE_OUTLINE) {
            remember(avatar); avatar.setOutlineProvider(CIRCLE_OUTLINE); changed = true;
        }
        if (!avatar.getClipToOutline()) { remember(avatar); avatar.setClipToOutline(true); changed = true; }
        if (changed) avatar.invalidateOutline();
        if (avatar instanceof ImageView) {
            ImageView image = (ImageView) avatar; Drawable current = image.getDrawable();
            if (current != null && !(current instanceof OvalClipDrawable)) {
                remember(avatar); image.setImageDrawable(new OvalClipDrawable(current));
            }
        }
    }

    /**
     * Rounds the detected avatar and logs the ancestor chain of the first four distinct avatars.
     */
    private static void roundChatAvatars(View item, View primary) {
        if (primary == null) return;
        roundAvatar(primary);
        if (avatarChainDiag < 4 && AVATAR_CHAIN_LOGGED.put(primary, Boolean.TRUE) == null) {
            avatarChainDiag++;
            logAvatarObjectChain(item, primary);
        }
    }

    /**
     * Restores and forgets the avatar's snapshot when rounding is off, so turning it on again
     * snapshots the unrounded state afresh.
     */
    private static void restoreAvatar(View avatar) {
        if (avatar == null) return;
        ViewState state = ORIGINAL.get(avatar);
        if (state != null) {
            try { state.restore(avatar); } catch (Throwable ignored) {}
            ORIGINAL.remove(avatar);
        }
    }

    /**
     * Logs the avatar and up to nine ancestors, stopping at the row, with bounds, screen position,
     * background kind and clipping.
     */
    private static void logAvatarObjectChain(View item, View avatar) {
        View node = avatar;
        for (int depth = 0; node != null && depth < 10; depth++) {
            int[] location = new int[2]; node.getLocationOnScreen(location);
            View parent = node.getParent() instanceof View ? (View) node.getParent() : null;
            Drawable background = node.getBackground();
            String backgroundName = background instanceof ColorDrawable
                    ? "color:#" + Integer.toHexString(((ColorDrawable) background).getColor())
                    : background instanceof GradientDrawable ? "gradient"
                    : background == null ? "none" : "set alpha=" + background.getAlpha();
            int childCount = node instanceof ViewGroup ? ((ViewGroup) node).getChildCount() : 0;
            Log.i("NorviVik", "CB avatar chain depth=" + depth
                    + " object=" + Integer.toHexString(System.identityHashCode(node))
                    + " parent=" + (parent == null ? "none" : Integer.toHexString(System.identityHashCode(parent)))
                    + " bounds=" + node.getLeft() + "," + node.getTop()
                    + "," + node.getWidth() + "x" + node.getHeight()
                    + " screen=" + location[0] + "," + location[1]
                    + " bg=" + backgroundName
                    + " fg=" + (node.getForeground() != null)
                    + " clip=" + node.getClipToOutline()
                    + " oval=" + (node.getOutlineProvider() == CIRCLE_OUTLINE)
                    + " children=" + childCount);
            if (node == item) break;
            node = parent;
        }
    }

    private static int dp(float value, float density) { return Math.round(value * density); }
    /**
     * Entry for a sticker panel: the same walk as for rows, but square-ish panel thumbnails are
     * rounded too, with a smaller radius.
     */
    static void roundStickerPanel(View panel, Context context) { roundStickers(panel, context, 0, true); }

    /**
     * Returns the first image view with a drawable in pre-order, at most three levels below the
     * view.
     */
    private static ImageView stickerImageView(View view, int depth) {
        if (view == null || depth > 3) return null;
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) return (ImageView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ImageView nested = stickerImageView(group.getChildAt(i), depth + 1);
                if (nested != null) return nested;
            }
        }
        return null;
    }

    private static void roundStickers(View item, Context context, int depth) { roundStickers(item, context, depth, false); }

    /**
     * Rounds sticker views found to depth 16. A static image is wrapped in a
     * RoundedRectClipDrawable; an animated one stays unwrapped and the view is clipped through a
     * rounded outline instead, so animation keeps driving the original drawable. The radius is 10
     * dp for messages, 4 dp for panel thumbnails and 0 when rounding is off. Each view is
     * snapshotted before it changes.
     */
    private static void roundStickers(View item, Context context, int depth, boolean panel) {
        if (item == null || depth > 16) return;
        boolean panelSticker = panel && isPanelStickerThumbnail(item, context);
        if (isStickerView(item) || panelSticker) {
            float radius = stickerRoundOn ? M3Theme.dpF(context, panelSticker ? 4 : 10) : 0f;
            boolean firstApply = ROUNDED_STICKERS.put(item, Boolean.TRUE) == null;
            boolean drawableApplied = false;
            // Re-wrap only when no wrapper is present or its radius changed.
            ImageView sticker = stickerImageView(item, 0);
            if (sticker != null) {
                Drawable current = sticker.getDrawable();
                // Unwrap a previous wrapper around an Animatable so playback keeps using the original drawable.
                if (current instanceof RoundedRectClipDrawable && ((RoundedRectClipDrawable) current).getWrappedDrawable() instanceof Animatable) {
                    current = ((RoundedRectClipDrawable) current).getWrappedDrawable();
                    remember(sticker); sticker.setImageDrawable(current);
                }
                // A wrapper with the current radius is kept; one with another radius is replaced
                // by a new wrapper around the same inner drawable, never a wrapper of a wrapper.
                boolean appliedRadius = current instanceof RoundedRectClipDrawable && ((RoundedRectClipDrawable) current).hasRadius(radius);
                boolean animated = current instanceof Animatable;
                if (current != null && !appliedRadius && !animated) {
                    Drawable wrapped = current instanceof RoundedRectClipDrawable ? ((RoundedRectClipDrawable) current).getWrappedDrawable() : current;
                    remember(sticker);
                    sticker.setImageDrawable(new RoundedRectClipDrawable(wrapped, radius));
                    drawableApplied = true;
                }
            }
            if (drawableApplied) {
                // With the drawable doing the clipping, outline clipping on the view is switched
                // off.
                if (item.getClipToOutline()) { remember(item); item.setClipToOutline(false); }
            } else {
                // Fall back to clipping the view itself with a rounded outline.
                ViewOutlineProvider provider = STICKER_OUTLINES.get(item);
                if (provider == null || !Float.valueOf(radius).equals(STICKER_OUTLINE_RADII.get(item))) {
                    provider = new ViewOutlineProvider() {
                        @Override public void getOutline(View view, Outline outline) {
                            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                        }
                    };
                    STICKER_OUTLINES.put(item, provider);
                    STICKER_OUTLINE_RADII.put(item, radius);
                }
                boolean needsInvalidation = false;
                if (item.getOutlineProvider() != provider) {
                    remember(item);
                    item.setOutlineProvider(provider);
                    needsInvalidation = true;
                }
                if (!item.getClipToOutline()) {
                    remember(item);
                    item.setClipToOutline(true);
                    needsInvalidation = true;
                }
                if (needsInvalidation) { item.invalidateOutline(); item.invalidate(); }
            }
            // Logged once per sticker view, on first sight.
            if (firstApply) Log.i("NorviVik", "CB rounded sticker " + (panel ? "panel " : "message ") +
                    item.getClass().getName() + " " + item.getWidth() + "x" + item.getHeight() + " drawable=" + drawableApplied);
        }
        if (item instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) item;
            for (int i = 0; i < group.getChildCount(); i++) roundStickers(group.getChildAt(i), context, depth + 1, panel);
        }
    }

    /**
     * A panel thumbnail is a visible image view with a drawable, at least 44 dp on each side, with
     * width/height from 0.62 to 1.62. Example: 150x120 gives 1.25 and qualifies; 200x100 gives 2.0
     * and does not.
     */
    private static boolean isPanelStickerThumbnail(View item, Context context) {
        if (!(item instanceof ImageView) || item.getVisibility() != View.VISIBLE
                || ((ImageView) item).getDrawable() == null) return false;
        int min = M3Theme.dp(context, 44);
        if (item.getWidth() < min || item.getHeight() < min) return false;
        float ratio = item.getWidth() / (float) item.getHeight();
        return ratio >= 0.62f && ratio <= 1.62f;
    }

    /**
     * Recognises sticker views by class-name fragments, and only when visible and at least 32 dp
     * on each side at system density.
     */
    private static boolean isStickerView(View item) {
        if (item.getVisibility() != View.VISIBLE || item.getWidth() < dp(32) || item.getHeight() < dp(32)) return false;
        String name = item.getClass().getName();
        return name.contains("MMAnimateView") || name.contains("EmojiImageView")
                || name.contains("EmojiView") || name.contains("GifImageView");
    }

    /**
     * Descends through nested sticker children; when several siblings qualify, the innermost
     * sticker of the last one is returned, and the root when none qualifies.
     */
    private static View innermostSticker(View root) {
        View result = root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (isStickerView(child)) {
                    View deeper = innermostSticker(child); if (deeper != null) result = deeper;
                }
            }
        }
        return result;
    }

    /**
     * Outgoing when the avatar's centre lies right of the screen's midpoint. Example: on a 1080 px
     * screen an avatar at x 960 and 120 wide has centre 1020 > 540, so outgoing. A null avatar
     * counts as incoming.
     */
    private static boolean isOutgoingByAvatar(View avatar, int screenWidth) {
        if (avatar == null) return false;
        // Use the avatar's physical position on screen rather than the layout direction.
        int[] location = new int[2]; avatar.getLocationOnScreen(location);
        return location[0] + avatar.getWidth() / 2 > screenWidth / 2;
    }

    /**
     * Finds the most avatar-like image in the row; an unlaid row returns null.
     */
    private static View findAvatar(View item) {
        if (item == null || item.getWidth() <= 0) return null;
        AvatarSearch search = new AvatarSearch(item); findAvatar(item, search, 0);
        return search.best;
    }
    /**
     * Candidates are visible image views of 24–70 dp (mean of both sides), aspect 0.84–1.19, whose
     * nearer side is within 64 dp of a row edge with up to 4 dp overhang. Score = |size − 40| +
     * |ratio − 1| × 80 + edge × 2, lowest wins. Example: a 48 dp square 10 dp from the edge scores
     * 8 + 0 + 20 = 28 and loses to a 40 dp square at the edge scoring 0.
     */
    private static void findAvatar(View node, AvatarSearch search, int depth) {
        if (node == null || depth > 24 || node.getVisibility() != View.VISIBLE || node.getAlpha() <= 0f) return;
        if (node instanceof ImageView && node.getWidth() > 0 && node.getHeight() > 0) {
            float width = node.getWidth(), height = node.getHeight();
            float dp = (width + height) / (search.density * 2f);
            float ratio = width / height;
            int[] location = new int[2]; node.getLocationOnScreen(location);
            float edge = Math.min((location[0] - search.itemLocation[0]) / search.density,
                    (search.itemLocation[0] + search.itemWidth - location[0] - width) / search.density);
            // Square-ish images of avatar size near either edge of the row; the closest to 40dp wins.
            if (dp >= 24 && dp <= 70 && ratio >= 0.84f && ratio <= 1.19f && edge >= -4 && edge <= 64) {
                float score = Math.abs(dp - 40) + Math.abs(ratio - 1) * 80 + Math.max(0, edge) * 2;
                if (score < search.bestScore) { search.best = node; search.bestScore = score; }
            }
        }
        if (node instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) node;
            for (int i = 0; i < group.getChildCount(); i++) findAvatar(group.getChildAt(i), search, depth + 1);
        }
    }

    /**
     * Searches the whole row, passing the running best down, for the highest-scoring text that
     * sits in a compact ancestor per isCompactMessageText. Views whose class name has a Neat text
     * fragment qualify without a text check; plain TextViews need non-empty text that is neither
     * chrome nor a sender name. With no avatar it returns the best passed in, so a row without an
     * avatar yields null.
     */
    private static View findBubbleTarget(View node, View item, View avatar, Context context, View best, int bestScore) {
        if (node == null || avatar == null) return best;
        // Scan every branch and keep the highest-scoring compact text target.
        String nodeName = node.getClass().getName();
        if ((nodeName.contains("MMNeat7extView") || nodeName.contains("NeatTextView"))
                && node.getVisibility() == View.VISIBLE && node.getWidth() > 0 && node.getHeight() > 0
                && isCompactMessageText(node, item, avatar, context)) {
            int score = bubbleTargetScore(node);
            if (score > bestScore) { best = node; bestScore = score; }
        }
        if (node instanceof TextView) {
            TextView text = (TextView) node;
            CharSequence value = text.getText();
            if (value != null && value.length() > 0 && text.getVisibility() == View.VISIBLE
                    && text.getWidth() > 0 && text.getHeight() > 0
                    && isCompactMessageText(text, item, avatar, context)
                    && !isChromeText(value.toString()) && !isSenderNameLabel(text)) {
                int score = bubbleTargetScore(text);
                if (score > bestScore) { best = text; bestScore = score; }
            }
        }
        if (node instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) node;
            for (int i = 0; i < group.getChildCount(); i++) {
                View candidate = findBubbleTarget(group.getChildAt(i), item, avatar, context, best, bestScore);
                // A child's result is the best found so far, including earlier branches, so its
                // score is recomputed from it.
                if (candidate != null) {
                    best = candidate;
                    bestScore = bubbleTargetScore(candidate);
                }
            }
        }
        return best;
    }

    /**
     * True when another direct child of the container is a sender-name label.
     */
    private static boolean containsSenderName(ViewGroup container, View textTarget) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child != textTarget && child instanceof TextView && isSenderNameLabel((TextView) child)) return true;
        }
        return false;
    }

    private static boolean isSenderNameLabel(TextView label) {
        // A plain text label with a rich-content sibling (emoji, image, video or voice record) is
        // treated as a sender name; MM text views are never sender names.
        if (label.getClass().getName().contains("MMNeat7extView") || label.getClass().getName().contains("NeatTextView")) return false;
        // A label without a ViewGroup parent is never taken as a sender name.
        ViewParent parent = label.getParent();
        if (!(parent instanceof ViewGroup)) return false;
        ViewGroup group = (ViewGroup) parent;
        for (int i = 0; i < group.getChildCount(); i++) {
            View sibling = group.getChildAt(i);
            if (sibling == label) continue;
            String name = sibling.getClass().getName();
            if (name.contains("MMNeat7extView") || name.contains("Emoji")
                    || name.contains("Image") || name.contains("Video")
                    || name.contains("Record") || name.contains("Voice")) return true;
        }
        return false;
    }

    /**
     * Accepts the text when some ancestor within ten levels, below the row and outside the avatar,
     * encloses it, is no wider than the row and under 99% of its height, and adds at most 160 dp
     * of width and 96 dp of height. Text whose parent is the row is rejected, since the walk
     * starts at the parent and stops at the row.
     */
    private static boolean isCompactMessageText(View text, View item, View avatar, Context context) {
        if (text == item || text == avatar || isDescendantOf(text, avatar)) return false;
        int textWidth = text.getWidth(), textHeight = text.getHeight();
        int depth = 0;
        for (View node = text.getParent() instanceof View ? (View) text.getParent() : null;
             node != null && node != item && depth++ < 10;
             node = node.getParent() instanceof View ? (View) node.getParent() : null) {
            if (node instanceof ViewGroup && node != avatar && !isDescendantOf(avatar, node)) {
                boolean expanded = node.getWidth() >= textWidth && node.getHeight() >= textHeight;
                boolean stillCompact = node.getWidth() <= item.getWidth() && node.getHeight() < item.getHeight() * 99 / 100;
                boolean plausibleInset = node.getWidth() - textWidth <= M3Theme.dp(context, 160)
                        && node.getHeight() - textHeight <= M3Theme.dp(context, 96);
                if (expanded && stillCompact && plausibleInset) return true;
            }
        }
        return false;
    }

    /**
     * Larger views score higher; plain TextViews use width × text length instead of area.
     * Clickable or long-clickable views get a quarter. Example: a 300x100 Neat text view scores
     * 60000, or 15000 when clickable; a 300-wide TextView with 20 characters scores 6000.
     */
    private static int bubbleTargetScore(View target) {
        if (target == null) return 0;
        String name = target.getClass().getName();
        if (name.contains("MMNeat7extView") || name.contains("NeatTextView")) {
            int score = target.getWidth() * target.getHeight() * 2;
            if (target.isClickable() || target.isLongClickable()) score /= 4;
            return score;
        }
        if (target instanceof TextView) {
            CharSequence value = ((TextView) target).getText();
            int score = target.getWidth() * Math.max(1, value == null ? 1 : value.length());
            if (target.isClickable() || target.isLongClickable()) score /= 4;
            return score;
        }
        int score = target.getWidth() * target.getHeight() * 2;
        if (target.isClickable() || target.isLongClickable()) score /= 4;
        return score;
    }

    /**
     * Returns null when the bubble passes, else a reason. The text must be inside a sized bubble
     * at most 96 dp wider and 48 dp taller than it; the bubble must hold exactly one visible text
     * and no other clickable view; and no ancestor within eight levels below the row may hold more
     * than two texts or more than one content image.
     */
    private static String simpleBubbleFailure(View item, View bubble, View text, View avatar) {
        if (!isDescendantOf(text, bubble) || bubble.getWidth() <= 0 || bubble.getHeight() <= 0) {
            return "target-not-in-sized-bubble";
        }
        if (bubble.getWidth() > text.getWidth() + dp(96) || bubble.getHeight() > text.getHeight() + dp(48)) {
            return "bubble-larger-than-target";
        }
        int textCount = countVisibleTextObjects(bubble, text, 0);
        if (textCount != 1) return "bubble-text-count-" + textCount;
        if (hasInteractiveContent(bubble, bubble, text, 0)) return "nested-interactive-content";
        // Only rich ancestors inside the row, up to eight levels up, reject the bubble.
        int depth = 0;
        for (View node = bubble.getParent() instanceof View ? (View) bubble.getParent() : null;
             node != null && node != item && depth++ < 8; node = node.getParent() instanceof View ? (View) node.getParent() : null) {
            if (countVisibleTextObjects(node, text, 0) > 2 || countVisibleContentImages(node, avatar, 0) > 1) {
                return "ancestor-has-rich-content";
            }
        }
        return null;
    }

    /**
     * Searches from the row itself for a card-like container.
     */
    private static View findRichCardObject(View row, View avatar, View target, Context context) {
        return findRichCardObject(row, row, avatar, target, context, 0);
    }

    /**
     * A candidate is a visible ViewGroup other than the row, outside the avatar, at least 88x36
     * dp, at most 96% by 98% of the row, with two or more visible texts, at most two content
     * images and a background somewhere in its subtree. Children are searched first and the first
     * match returned, so the innermost match in the earliest branch wins over its ancestors.
     */
    private static View findRichCardObject(View item, View node, View avatar, View target, Context context, int depth) {
        if (node == null || node == avatar || depth > 18 || node.getVisibility() != View.VISIBLE || node.getAlpha() <= 0f) return null;
        // Post-order: a matching descendant wins over its ancestors.
        boolean candidate = node != item && node instanceof ViewGroup && !isDescendantOf(avatar, node)
                && node.getWidth() >= M3Theme.dp(context, 88) && node.getHeight() >= M3Theme.dp(context, 36)
                && node.getWidth() <= item.getWidth() * 96 / 100 && node.getHeight() <= item.getHeight() * 98 / 100;
        // Content is counted only for views that pass the size test.
        if (candidate) {
            int textObjects = countVisibleTextObjects(node, target, 0);
            int contentImages = countVisibleContentImages(node, avatar, 0);
            candidate = textObjects >= 2 && contentImages <= 2 && hasBackgroundSurface(node, avatar, 0);
        }
        if (node instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) node;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = findRichCardObject(item, group.getChildAt(i), avatar, target, context, depth + 1);
                if (child != null) return child;
            }
        }
        return candidate ? node : null;
    }

    /**
     * True if the view or any visible descendant, to depth 16, has a background.
     */
    private static boolean hasBackgroundSurface(View node, View avatar, int depth) {
        if (node == null || node == avatar || depth > 16 || node.getVisibility() != View.VISIBLE || node.getAlpha() <= 0f) return false;
        if (node.getBackground() != null) return true;
        if (node instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) node;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasBackgroundSurface(group.getChildAt(i), avatar, depth + 1)) return true;
            }
        }
        return false;
    }

    /**
     * Installs the bubble drawable as the card's background, then tints inner backgrounds to the
     * bubble fill, recolours texts for contrast and handles red-packet cards. The drawable is
     * reinstalled only when the card lost it or a parameter changed; theming and red-packet
     * handling run on every call.
     */
    private static void styleRichCard(View card, View item, View target, View avatar, Context context) {
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        boolean outgoing;
        if (avatar != null) outgoing = isOutgoingByAvatar(avatar, screenWidth);
        else { int[] location = new int[2]; card.getLocationOnScreen(location); outgoing = location[0] > screenWidth - (location[0] + card.getWidth()); }

        M3ColorScheme.forContext(context, true);
        int fill = bubbleColorValue;
        // Dark text on light fills, white on darker ones; see readableTextColor.
        int text = readableTextColor(fill);
        float maxCorner = M3Theme.dpF(context, 20), tailCorner = M3Theme.dpF(context, 7);
        BubbleDrawable desired = new BubbleDrawable(fill, maxCorner, tailCorner, outgoing, bubbleTail);
        desired.setAnchor(card);
        desired.setGlass(bubbleGlass, bubbleGlassTint);
        desired.setGlassTintColor(bubbleGlassTintColor);
        BubbleDrawable current = APPLIED.get(card);
        if (current == null || card.getBackground() != current || !current.matches(fill, maxCorner, tailCorner, outgoing, bubbleTail)
                || current.glassMode() != bubbleGlass || current.tintMode() != bubbleGlassTint
                || current.glassTintColor() != bubbleGlassTintColor) {
            // Card padding is left unchanged.
            remember(card);
            card.setBackground(desired);
            if (bubbleGlass) ensureGlassLoop(card);
            card.setBackgroundTintList(null);
            desired.setBounds(0, 0, card.getWidth(), card.getHeight());
            APPLIED.put(card, desired);
            if (card instanceof ViewGroup) ((ViewGroup) card).setClipChildren(false);
            View cardParent = card.getParent() instanceof View ? (View) card.getParent() : null;
            if (cardParent instanceof ViewGroup) { remember(cardParent); ((ViewGroup) cardParent).setClipChildren(false); }
        }
        applyCardTheme(card, card, avatar, target, fill, text, 0);
        styleRedPacketCard(card);
        logAppliedSurface("card", card);
    }

    /**
     * With white text forced, the first call records the original colour, storing a missing or
     * white one as black, and every call writes white. Example: text originally grey keeps grey in
     * TEXT_ORIGINAL and shows white until the setting is turned off.
     */
    private static void applyMessageTextColor(View view) {
        if (forceWhiteText) {
            if (TEXT_ORIGINAL.get(view) == null) {
                Integer original = readTextColor(view);
                TEXT_ORIGINAL.put(view, original == null || original == Color.WHITE ? Color.BLACK : original);
            }
            writeTextColor(view, Color.WHITE);
        } else {
            // Restore the saved colour; a missing or white original falls back to black.
            Integer original = TEXT_ORIGINAL.remove(view);
            writeTextColor(view, original == null || original == Color.WHITE ? Color.BLACK : original);
        }
    }

    /**
     * Reads the current colour from a TextView directly, else through a public getCurrentTextColor
     * method; null when neither works.
     */
    private static Integer readTextColor(View view) {
        if (view instanceof TextView) return ((TextView) view).getCurrentTextColor();
        try {
            Object value = view.getClass().getMethod("getCurrentTextColor").invoke(view);
            if (value instanceof Integer) return (Integer) value;
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Writes through TextView, else through a public setTextColor(int) found by reflection;
     * failures are ignored.
     */
    private static void writeTextColor(View view, int color) {
        if (view instanceof TextView) ((TextView) view).setTextColor(color);
        else {
            try { view.getClass().getMethod("setTextColor", int.class).invoke(view, color); }
            catch (Throwable ignored) {}
        }
    }

    /**
     * Red-packet styling applies only to cards holding a PAGView within six levels: the animation
     * is hidden and small icons are replaced with white themed icons. With the option off,
     * whatever was changed earlier is restored instead.
     */
    private static void styleRedPacketCard(View root) {
        if (!redPacketIconOn) { restoreNativeRedPacket(); return; }
        if (!hasPagLayer(root, 0)) return;
        hidePagLayer(root, 0);
        replaceCardIcon(root, 0);
    }

    /**
     * Returns at once when nothing was changed, so the off state costs little per poll; hidden
     * views become visible and each replaced icon gets its recorded drawable back.
     */
    private static void restoreNativeRedPacket() {
        if (PAG_HIDDEN.isEmpty() && ICON_ORIGINAL.isEmpty()) return;
        for (View pag : PAG_HIDDEN.keySet()) if (pag != null) pag.setVisibility(View.VISIBLE);
        for (Map.Entry<ImageView, Drawable> entry : ICON_ORIGINAL.entrySet()) {
            if (entry.getKey() != null) entry.getKey().setImageDrawable(entry.getValue());
        }
        PAG_HIDDEN.clear(); ICON_ORIGINAL.clear(); CARD_ICONS.clear();
    }

    private static boolean hasPagLayer(View view, int depth) {
        if (view == null || depth > 6) return false;
        if (view.getClass().getName().contains("PAGView")) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasPagLayer(group.getChildAt(i), depth + 1)) return true;
            }
        }
        return false;
    }

    /**
     * INVISIBLE rather than GONE, so the card's layout does not shift.
     */
    private static void hidePagLayer(View view, int depth) {
        if (view == null || depth > 6) return;
        if (view.getClass().getName().contains("PAGView")) {
            PAG_HIDDEN.put(view, Boolean.TRUE);
            if (view.getVisibility() != View.INVISIBLE) view.setVisibility(View.INVISIBLE);
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) hidePagLayer(group.getChildAt(i), depth + 1);
        }
    }

    /**
     * Icon height is not checked. The original drawable is recorded, and tint and colour filter
     * are cleared so they do not recolour the white ThemedIconDrawable; CARD_ICONS makes each icon
     * handled once.
     */
    private static void replaceCardIcon(View view, int depth) {
        if (view == null || depth > 6) return;
        if (view instanceof ImageView) {
            ImageView icon = (ImageView) view;
            if (CARD_ICONS.containsKey(icon)) return;
            int width = icon.getWidth(), height = icon.getHeight();
            // Only small icons (up to 48dp wide) are replaced.
            if (width > 0 && height > 0 && width <= M3Theme.dp(icon.getContext(), 48) && icon.getDrawable() != null) {
                CARD_ICONS.put(icon, Boolean.TRUE);
                ICON_ORIGINAL.put(icon, icon.getDrawable());
                icon.setImageTintList(null);
                icon.setColorFilter(null);
                icon.setImageDrawable(new ThemedIconDrawable(Color.WHITE));
            }
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) replaceCardIcon(group.getChildAt(i), depth + 1);
        }
    }

    /**
     * Searches to depth 4 and marks each replaced icon in CARD_ICONS so it is replaced only once.
     */
    private static void tintCardIcons(View view, Context context, int depth) {
        if (view == null || depth > 4) return;
        if (view instanceof ImageView) {
            ImageView icon = (ImageView) view;
            if (CARD_ICONS.containsKey(icon)) return;
            int width = icon.getWidth(), height = icon.getHeight();
            int min = M3Theme.dp(context, 12), max = M3Theme.dp(context, 48);
            // Only icons between 12dp and 48dp in both dimensions are replaced.
            if (width >= min && width <= max && height >= min && height <= max
                    && icon.getDrawable() != null) {
                CARD_ICONS.put(icon, Boolean.TRUE);
                icon.setImageDrawable(new ThemedIconDrawable(Color.WHITE));
            }
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) tintCardIcons(group.getChildAt(i), context, depth + 1);
        }
    }

    /**
     * Renders the drawable into a size×size bitmap, then paints white with SRC_IN, which keeps
     * only the drawable's alpha shape, giving a white silhouette. A fresh drawable from the
     * constant state is drawn when available so the source's bounds stay untouched; any failure
     * returns the source.
     */
    private static Drawable whiteSilhouette(Context context, Drawable source, int size) {
        try {
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, size), Math.max(1, size), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Drawable draw = source.getConstantState() == null ? source : source.getConstantState().newDrawable();
            draw.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            draw.draw(canvas);
            canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);
            return new BitmapDrawable(context.getResources(), bitmap);
        } catch (Throwable ignored) { return source; }
    }

    /**
     * Logs a card's view tree to depth 5 under its own log tag, once per root view.
     */
    private static void dumpRichCardTree(View view, int depth) {
        if (view == null || depth > 5) return;
        if (depth == 0) {
            if (CARD_DUMPED.containsKey(view)) return;
            CARD_DUMPED.put(view, Boolean.TRUE);
        }
        StringBuilder line = new StringBuilder("card[")
                .append(depth).append("] ").append(view.getClass().getName())
                .append(" id=0x").append(Integer.toHexString(view.getId()))
                .append(' ').append(view.getWidth()).append('x').append(view.getHeight());
        Drawable background = view.getBackground();
        if (background != null) line.append(" bg=").append(background.getClass().getSimpleName());
        if (view instanceof ImageView) {
            Drawable image = ((ImageView) view).getDrawable();
            line.append(" img=").append(image == null ? "null" : image.getClass().getSimpleName());
        }
        Log.i("NorviVikCard", line.toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) dumpRichCardTree(group.getChildAt(i), depth + 1);
        }
    }

    private static void flattenNestedBubbles(View root, View keep) {
        // Clear the backgrounds of nested non-text wrappers that hold two or more text views.
        if (root instanceof ViewGroup) flattenNested(root, keep, 0);
    }

    /**
     * Walks to depth 4 below the bubble, skipping the kept text and any class whose simple name
     * contains Image or Avatar together with its subtree, and clears the background of non-text
     * children holding two or more text views, snapshotting each first.
     */
    private static void flattenNested(View view, View keep, int depth) {
        if (depth > 4 || !(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i); if (child == keep) continue;
            String name = child.getClass().getSimpleName(); if (name.contains("Image") || name.contains("Avatar")) continue;
            if (!(child instanceof TextView) && child.getBackground() != null && countTextViews(child, 0) >= 2) {
                remember(child); child.setBackground(null);
            }
            flattenNested(child, keep, depth + 1);
        }
    }

    /**
     * Counts TextViews to depth 4, including empty or hidden ones.
     */
    private static int countTextViews(View view, int depth) {
        if (view == null || depth > 4) return 0;
        int count = view instanceof TextView ? 1 : 0;
        if (view instanceof ViewGroup) { ViewGroup group = (ViewGroup) view; for (int i = 0; i < group.getChildCount(); i++) count += countTextViews(group.getChildAt(i), depth + 1); }
        return count;
    }

    /**
     * Replaces only a bubble drawable with the view's snapshotted background, leaving any other
     * background, forgets the view in APPLIED and stops its layout watcher.
     */
    private static void clearMediaBubble(View media) {
        if (media == null) return;
        if (media.getBackground() instanceof BubbleDrawable) {
            ViewState state = ORIGINAL.get(media);
            media.setBackground(state == null ? null : state.background);
            media.invalidate();
        }
        APPLIED.remove(media);
        View.OnLayoutChangeListener watcher = MEDIA_WATCHERS.remove(media);
        if (watcher != null) media.removeOnLayoutChangeListener(watcher);
    }

    /**
     * Installs a bubble behind a media view. Two extra corner parameters scale with the view, 5.9%
     * of its width and of its height: 35.4 and 23.6 px for a 600x400 view. Inner media visuals
     * lose their backgrounds, and the view and its parent lose outline clipping, so the bubble is
     * not hidden or cut. After installing, clipping ancestors are opened and a layout watcher
     * reapplies the bubble.
     */
    private static void styleMediaBubble(View media, View item, View avatar, Context context) {
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        boolean outgoing;
        if (avatar != null) outgoing = isOutgoingByAvatar(avatar, screenWidth);
        else { int[] location = new int[2]; media.getLocationOnScreen(location); outgoing = location[0] > screenWidth - (location[0] + media.getWidth()); }
        M3ColorScheme.forContext(context, true);
        int fill = bubbleColorValue;
        float corner = M3Theme.dpF(context, 20), tailCorner = M3Theme.dpF(context, 7);
        float verticalTailCorner = media.getWidth() * 0.059f;
        float hiddenCorner = media.getHeight() * 0.059f;
        BubbleDrawable desired = new BubbleDrawable(fill, corner, tailCorner, outgoing, verticalTailCorner, hiddenCorner, bubbleTail);
        desired.setAnchor(media);
        desired.setGlass(bubbleGlass, bubbleGlassTint);
        desired.setGlassTintColor(bubbleGlassTintColor);
        clearMediaVisualBackgrounds(media, media, avatar, context, 0);
        if (media.getClipToOutline()) {
            remember(media); media.setClipToOutline(false);
        }
        View envelope = media.getParent() instanceof View ? (View) media.getParent() : null;
        if (envelope != null && envelope.getClipToOutline()) {
            remember(envelope);
            envelope.setClipToOutline(false);
        }
        BubbleDrawable current = APPLIED.get(media);
        // Returns before reinstalling when nothing changed; because the corner parameters depend
        // on size, the watcher's re-run does work only when the view's size changed.
        if (current != null && media.getBackground() == current && current.matches(fill, corner, tailCorner, outgoing, verticalTailCorner, hiddenCorner, bubbleTail)
                && current.glassMode() == bubbleGlass && current.tintMode() == bubbleGlassTint
                && current.glassTintColor() == bubbleGlassTintColor) return;
        remember(media);
        media.setBackground(desired);
        if (bubbleGlass) ensureGlassLoop(media);
        media.setBackgroundTintList(null);
        desired.setBounds(0, 0, media.getWidth(), media.getHeight());
        media.invalidate();
        APPLIED.put(media, desired);
        unclipMediaAncestors(media, item);
        watchMedia(media, item, avatar, context);
        logAppliedSurface("media", media);
    }

    /**
     * Turns off child clipping on the media view and up to seven ancestors, stopping at the row,
     * whose parent is opened too; each is snapshotted first.
     */
    private static void unclipMediaAncestors(View media, View item) {
        View node = media;
        for (int depth = 0; node != null && depth < 8; depth++) {
            if (node instanceof ViewGroup && ((ViewGroup) node).getClipChildren()) {
                remember(node); ((ViewGroup) node).setClipChildren(false);
            }
            // Once the row is reached, unclip its parent as well and stop.
            if (node == item) {
                View parent = node.getParent() instanceof View ? (View) node.getParent() : null;
                if (parent instanceof ViewGroup && ((ViewGroup) parent).getClipChildren()) {
                    remember(parent); ((ViewGroup) parent).setClipChildren(false);
                }
                break;
            }
            node = node.getParent() instanceof View ? (View) node.getParent() : null;
        }
    }

    private static boolean isOurBubble(View view) { return view != null && OUR_BUBBLES.containsKey(view); }

    /**
     * Reads an Android system property through SystemProperties by reflection, returning an empty
     * string on any failure.
     */
    private static String prop(String key) {
        try { Object value = Class.forName("android.os.SystemProperties")
                .getMethod("get", String.class, String.class).invoke(null, key, ""); return value instanceof String ? (String) value : ""; }
        catch (Throwable ignored) { return ""; }
    }

    /**
     * Logs the media subtree to depth 9, indented by depth, with position, translation, size,
     * visibility, clipping and background identity.
     */
    private static void dumpMediaTree(View view, int depth) {
        if (view == null || depth > 9) return;
        Drawable background = view.getBackground();
        StringBuilder line = new StringBuilder("MT ");
        for (int i = 0; i < depth; i++) line.append("  ");
        line.append(view.getClass().getSimpleName())
                .append(" id=0x").append(Integer.toHexString(view.getId()))
                .append(" pos=").append(view.getLeft()).append(',').append(view.getTop())
                .append(" ty=").append(view.getTranslationY())
                .append(' ').append(view.getWidth()).append('x').append(view.getHeight())
                .append(" vis=").append(view.getVisibility())
                .append(" clip=").append(view.getClipToOutline())
                .append(" bg=").append(background == null ? "null"
                        : background.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(background)));
        Log.i("NorviVik", line.toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) dumpMediaTree(group.getChildAt(i), depth + 1);
        }
    }

    /**
     * Adds one layout listener per media view. Each layout change posts styleMediaBubble instead
     * of calling it, so the background is not changed during the layout pass; restoreOriginalViews
     * removes the listener.
     */
    private static void watchMedia(final View media, final View item, final View avatar, final Context context) {
        if (media == null || MEDIA_WATCHERS.containsKey(media)) return;
        View.OnLayoutChangeListener listener = new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View view, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                media.post(new Runnable() {
                    @Override public void run() { styleMediaBubble(media, item, avatar, context); }
                });
            }
        };
        MEDIA_WATCHERS.put(media, listener);
        media.addOnLayoutChangeListener(listener);
    }

    /**
     * Walks to depth 18, skipping the avatar subtree and invisible or transparent branches; each
     * cleared view is snapshotted first.
     */
    private static void clearMediaVisualBackgrounds(View view, View container, View avatar, Context context, int depth) {
        if (view == null || view == avatar || isDescendantOf(view, avatar) || depth > 18
                || view.getVisibility() != View.VISIBLE || view.getAlpha() <= 0f) return;
        // Remove backgrounds from media visuals below the container, leaving the container itself.
        if (view != container && isMediaVisual(view, context) && view.getBackground() != null) {
            remember(view); view.setBackground(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                clearMediaVisualBackgrounds(group.getChildAt(i), container, avatar, context, depth + 1);
            }
        }
    }

    /**
     * Same thresholds as media detection: 72x56 dp for images, surfaces and textures, or any
     * sticker view; views in OUR_BUBBLES never count.
     */
    private static boolean isMediaVisual(View view, Context context) {
        if (isOurBubble(view)) return false;
        int width = view.getWidth(), height = view.getHeight();
        return width > 0 && height > 0 && (
                view instanceof ImageView && width >= M3Theme.dp(context, 72) && height >= M3Theme.dp(context, 56)
                || view instanceof SurfaceView && width >= M3Theme.dp(context, 72) && height >= M3Theme.dp(context, 56)
                || view instanceof TextureView && width >= M3Theme.dp(context, 72) && height >= M3Theme.dp(context, 56)
                || isStickerView(view));
    }

    /**
     * Logs what a styled container ends up with: background class and identity, bubble fill,
     * bounds, foreground, tint, clipping, attachment, size and up to eight children. Logged only
     * when the summary differs from the last one for that container.
     */
    private static void logAppliedSurface(String kind, View container) {
        if (container == null) return;
        Drawable background = container.getBackground();
        Drawable foreground = container.getForeground();
        String childSummary = "-";
        if (container instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) container;
            StringBuilder children = new StringBuilder();
            for (int i = 0; i < group.getChildCount() && i < 8; i++) {
                View child = group.getChildAt(i);
                if (i > 0) children.append('|');
                Drawable childBackground = child.getBackground();
                children.append(child.getClass().getSimpleName()).append('@')
                        .append(child.getWidth()).append('x').append(child.getHeight()).append("/bg=")
                        .append(childBackground == null ? "-" : childBackground.getClass().getSimpleName()).append("/vis=")
                        .append(child.getVisibility());
            }
            childSummary = children.toString();
        }
        String summary = kind + ":bg=" + (background == null ? "-"
                : background.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(background)))
                + ",color=" + (background instanceof BubbleDrawable
                        ? "#" + Integer.toHexString(((BubbleDrawable) background).fillColor()) : "-")
                + ",bounds=" + (background == null ? "-" : background.getBounds().toShortString())
                + ",fg=" + (foreground == null ? "-" : foreground.getClass().getSimpleName())
                + ",tint=" + (container.getBackgroundTintList() == null ? "-" : "set")
                + ",clip=" + container.getClipToOutline()
                + ",attached=" + container.isAttachedToWindow()
                + ",size=" + container.getWidth() + "x" + container.getHeight()
                + ",children=" + childSummary;
        if (summary.equals(APPLIED_DIAGNOSTICS.get(container))) return;
        APPLIED_DIAGNOSTICS.put(container, summary);
        Log.i("NorviVik", "CB applied " + summary);
    }

    /**
     * Recurses through the card to depth 18, skipping the avatar and invisible branches. Inner
     * backgrounds are tinted with the fill unless already tinted to it, TextViews get the contrast
     * colour, and a non-TextView text target gets it by reflection only when its snapshot found a
     * readable colour. Changed views are snapshotted first.
     */
    private static void applyCardTheme(View view, View card, View avatar, View text, int fill, int textColor, int depth) {
        if (view == null || view == avatar || depth > 18 || view.getVisibility() != View.VISIBLE || view.getAlpha() <= 0f) return;
        if (view != card && view.getBackground() != null) {
            ColorStateList tint = view.getBackgroundTintList();
            if (tint == null || tint.getDefaultColor() != fill) { remember(view); view.setBackgroundTintList(ColorStateList.valueOf(fill)); }
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (textView.getCurrentTextColor() != textColor) { remember(textView); textView.setTextColor(textColor); }
        } else if (view == text) {
            // Custom text views are recoloured only when they expose a readable text colour.
            remember(view);
            ViewState state = ORIGINAL.get(view);
            if (state != null && state.reflectedTextColor != null) {
                try { view.getClass().getMethod("setTextColor", int.class).invoke(view, textColor); }
                catch (Throwable ignored) {}
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) applyCardTheme(group.getChildAt(i), card, avatar, text, fill, textColor, depth + 1);
        }
    }

    /**
     * Includes the view itself; false when either argument is null, since the walk never meets a
     * null ancestor.
     */
    private static boolean isDescendantOf(View view, View possibleAncestor) {
        for (View node = view; node != null; node = node.getParent() instanceof View ? (View) node.getParent() : null) {
            if (node == possibleAncestor) return true;
        }
        return false;
    }

    /**
     * Counts visible non-empty, non-chrome text views, plus the selected text regardless of
     * content, to depth 16, and stops at 3 because callers only compare against 1, 2 and 3.
     */
    private static int countVisibleTextObjects(View view, View selectedText, int depth) {
        if (view == null || depth > 16 || view.getVisibility() != View.VISIBLE || view.getAlpha() <= 0f) return 0;
        int count = 0;
        if (view == selectedText) count = 1;
        else if (view instanceof TextView) { CharSequence text = ((TextView) view).getText(); count = text != null && text.length() > 0 && !isChromeText(text.toString()) ? 1 : 0; }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount() && count < 3; i++) count += countVisibleTextObjects(group.getChildAt(i), selectedText, depth + 1);
            if (count > 3) count = 3;
        }
        return count;
    }

    /**
     * Counts visible, sized image views outside the avatar, to depth 16, capped at 2.
     */
    private static int countVisibleContentImages(View view, View avatar, int depth) {
        if (view == null || view == avatar || isDescendantOf(view, avatar) || depth > 16
                || view.getVisibility() != View.VISIBLE || view.getAlpha() <= 0f) return 0;
        int count = view instanceof ImageView && view.getWidth() > 0 && view.getHeight() > 0 ? 1 : 0;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount() && count < 2; i++) count += countVisibleContentImages(group.getChildAt(i), avatar, depth + 1);
            if (count > 2) count = 2;
        }
        return count;
    }

    /**
     * True when any visible view other than the given item and the selected text is clickable or
     * long-clickable.
     */
    private static boolean hasInteractiveContent(View view, View item, View selectedText, int depth) {
        if (view == null || depth > 16 || view.getVisibility() != View.VISIBLE || view.getAlpha() <= 0f) return false;
        if (view != item && view != selectedText && (view.isClickable() || view.isLongClickable())) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasInteractiveContent(group.getChildAt(i), item, selectedText, depth + 1)) return true;
            }
        }
        return false;
    }

    /**
     * Returns the outermost sized ancestor of the text below the item, stopping at the first
     * avatar, mask or check-box view.
     */
    private static View contentContainer(View item, TextView text) {
        View result = text.getParent() instanceof View ? (View) text.getParent() : null;
        for (View node = result; node != null && node != item; node = node.getParent() instanceof View ? (View) node.getParent() : null) {
            String name = node.getClass().getSimpleName();
            if (name.contains("Avatar") || name.contains("Mask") || name.contains("CheckBox")) break;
            if (node.getWidth() > 0 && node.getHeight() > 0) result = node;
        }
        return result;
    }

    /**
     * Uses the text's parent only when it is sized, at most 86% of the row width and no more than
     * 48 dp taller than the text; otherwise the text itself.
     */
    private static View tightParent(TextView text, Context context, int itemWidth) {
        View parent = text.getParent() instanceof View ? (View) text.getParent() : null;
        return parent instanceof ViewGroup && parent.getWidth() > 0 && parent.getHeight() > 0
                && parent.getWidth() <= itemWidth * 86 / 100
                && parent.getHeight() <= text.getHeight() + M3Theme.dp(context, 48) ? parent : text;
    }

    private static TextView findMessageText(View item) { return findBest(item, null, 0); }

    /**
     * Depth-first search for the visible non-chrome text with the largest width × length score;
     * the running best is passed into each child and its score recomputed from the result.
     */
    private static TextView findBest(View view, TextView best, int bestScore) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view; CharSequence value = textView.getText();
            if (value != null && value.length() > 0 && textView.getVisibility() == View.VISIBLE && textView.getWidth() > 0
                    && textView.getHeight() > 0 && !isChromeText(value.toString())) {
                int score = textView.getWidth() * Math.max(1, value.length());
                if (score > bestScore) { best = textView; bestScore = score; }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView candidate = findBest(group.getChildAt(i), best, bestScore);
                if (candidate != null) {
                    best = candidate; bestScore = best.getWidth() * Math.max(1, best.getText() == null ? 1 : best.getText().length());
                }
            }
        }
        return best;
    }

    /**
     * Recognises list chrome rather than message text: a whole string like 9:05 or 12:34, a whole
     * string like 3/14, or text containing one of four fixed phrases. 123:45 does not match, as
     * the patterns must cover the whole string.
     */
    static boolean isChromeText(String text) {
        return text.matches("\\d{1,2}:\\d{2}") || text.matches("\\d{1,2}/\\d{1,2}")
                || text.contains("昨日") || text.contains("星期") || text.contains("メッセージはもうありません")
                || text.contains("以下は新しいメッセージです");
    }

    /**
     * First visible, sized, non-empty text view in pre-order.
     */
    private static TextView findText(View view) {
        if (view instanceof TextView) { TextView text = (TextView) view; if (text.getText() != null && text.getText().length() > 0 && text.getVisibility() == View.VISIBLE && text.getWidth() > 0 && text.getHeight() > 0) return text; }
        if (view instanceof ViewGroup) { ViewGroup group = (ViewGroup) view; for (int i = 0; i < group.getChildCount(); i++) { TextView text = findText(group.getChildAt(i)); if (text != null) return text; } }
        return null;
    }

    static void attachText(TextView view) {}

    static void force(TextView view) {}

    static void mark(TextView view) {}

    /**
     * Picks a contrast text colour from the fill's weighted channel luminance: above 0.60 gives
     * near-black, otherwise white. Example: the default fill has red 7, green 193 and blue 96,
     * giving 0.006 + 0.541 + 0.027 ≈ 0.574, so white.
     */
    private static int readableTextColor(int color) {
        double luminance = ((color >> 16) & 255) / 255d * 0.2126 + ((color >> 8) & 255) / 255d * 0.7152 + (color & 255) / 255d * 0.0722;
        return luminance > 0.60 ? 0xFF1A1A1A : Color.WHITE;
    }

    /**
     * One per attached activity: its main-looper handler and poller, and whether custom styling is
     * on for that activity.
     */
    private static final class Session {
        final Handler handler = new Handler(Looper.getMainLooper());
        Runnable poller; boolean enabled;
    }

    /** Snapshot of a view's original state, restored when the styling is undone. */
    private static final class ViewState {
        final Drawable background, foreground, imageDrawable;
        final ColorStateList backgroundTint, textColors;
        final PorterDuff.Mode backgroundTintMode;
        final int visibility, paddingLeft, paddingTop, paddingRight, paddingBottom, paddingStart, paddingEnd;
        final boolean paddingRelative, clipToOutline, clipChildren, includeFontPadding;
        final ViewOutlineProvider outlineProvider;
        final float textSize, letterSpacing, lineSpacingExtra, lineSpacingMultiplier;
        final Typeface typeface; final Integer reflectedTextColor;
        /**
         * Text properties are captured only for TextViews; other views keep a reflectively read
         * colour when available, which applyCardTheme uses to decide whether a custom text view
         * can be recoloured.
         */
        ViewState(View view) {
            background = view.getBackground(); backgroundTint = view.getBackgroundTintList();
            backgroundTintMode = view.getBackgroundTintMode();
            foreground = view.getForeground();
            visibility = view.getVisibility(); paddingLeft = view.getPaddingLeft(); paddingTop = view.getPaddingTop();
            paddingRight = view.getPaddingRight(); paddingBottom = view.getPaddingBottom();
            paddingStart = view.getPaddingStart();
            paddingEnd = view.getPaddingEnd();
            paddingRelative = view.isPaddingRelative();
            clipToOutline = view.getClipToOutline();
            outlineProvider = view.getOutlineProvider();
            clipChildren = view instanceof ViewGroup && ((ViewGroup) view).getClipChildren();
            imageDrawable = view instanceof ImageView ? ((ImageView) view).getDrawable() : null;
            if (view instanceof TextView) {
                TextView text = (TextView) view; textColors = text.getTextColors(); textSize = text.getTextSize();
                letterSpacing = text.getLetterSpacing();
                lineSpacingExtra = text.getLineSpacingExtra(); lineSpacingMultiplier = text.getLineSpacingMultiplier();
                includeFontPadding = text.getIncludeFontPadding(); typeface = text.getTypeface(); reflectedTextColor = null;
            } else { textColors = null; textSize = letterSpacing = lineSpacingExtra = 0f; lineSpacingMultiplier = 1f;
                includeFontPadding = true; typeface = null; reflectedTextColor = readReflectedTextColor(view); }
        }
        /**
         * Puts back background, tint, foreground, visibility, padding, child clipping, outline and
         * outline clipping. Image views are unwrapped from rounding wrappers, an oval wrapper only
         * when it wraps the recorded drawable. TextViews get their text attributes back and
         * return; other views get their reflected colour back when one was recorded.
         */
        void restore(View view) {
            view.setBackground(background);
            view.setBackgroundTintList(backgroundTint); view.setBackgroundTintMode(backgroundTintMode);
            view.setForeground(foreground);
            view.setVisibility(visibility);
            // Relative padding is restored as start and end so right-to-left layouts keep their
            // sides.
            if (paddingRelative) view.setPaddingRelative(paddingStart, paddingTop, paddingEnd, paddingBottom);
            else view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            if (view instanceof ViewGroup) ((ViewGroup) view).setClipChildren(clipChildren);
            view.setOutlineProvider(outlineProvider);
            view.setClipToOutline(clipToOutline);
            if (view instanceof ImageView) {
                ImageView image = (ImageView) view; Drawable current = image.getDrawable();
                if (current instanceof RoundedRectClipDrawable) image.setImageDrawable(((RoundedRectClipDrawable) current).getWrappedDrawable());
                else if (imageDrawable != null && current instanceof OvalClipDrawable && ((OvalClipDrawable) current).wraps(imageDrawable)) image.setImageDrawable(imageDrawable);
            }
            if (view instanceof TextView && textColors != null) {
                TextView text = (TextView) view; text.setTextColor(textColors); text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                text.setLetterSpacing(letterSpacing);
                text.setLineSpacing(lineSpacingExtra, lineSpacingMultiplier); text.setIncludeFontPadding(includeFontPadding); text.setTypeface(typeface);
                return;
            }
            if (reflectedTextColor != null) {
                try { view.getClass().getMethod("setTextColor", int.class).invoke(view, reflectedTextColor); }
                catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Row screen position, width and density, captured once per search so every candidate is
     * measured against the same row.
     */
    private static final class AvatarSearch {
        final int[] itemLocation = new int[2];
        final int itemWidth;
        final float density;
        View best; float bestScore = Float.MAX_VALUE;
        AvatarSearch(View item) {
            item.getLocationOnScreen(itemLocation); itemWidth = item.getWidth();
            density = item.getResources().getDisplayMetrics().density;
        }
    }

    /**
     * Cached scan result per row; millis is 0 when no valid time was found, and the path lists
     * only feed the missing-time log.
     */
    private static final class CachedMessageTime {
        long millis; long scannedAt; int bindingSignature; int objectsVisited; String path = "-";
        final ArrayList<String> modelPaths = new ArrayList<>();
        final ArrayList<String> timeFields = new ArrayList<>();
    }

    /**
     * Accumulates the best timestamp of one scan together with the visited-object budget and
     * diagnostic lists.
     */
    private static final class TimeSearch {
        long bestMillis; int bestRank = Integer.MAX_VALUE; int objectsVisited; String bestPath = "-";
        final IdentityHashMap<Object, Boolean> seen = new IdentityHashMap<>();
        final ArrayList<String> modelPaths = new ArrayList<>();
        final ArrayList<String> timeFields = new ArrayList<>();

        /**
         * Normalises the raw value, records time-like paths, up to 12, for diagnostics, and keeps
         * the value with the lowest rank: ten per depth, minus 5 for createtime, 4 for msgtime or
         * sendtime, 3 for timestamp or date, 2 for other time names. Example: holder.a.createTime
         * at depth 2 ranks 15, view.tag.msgTime at depth 1 ranks 6 and wins; on a tie the first
         * stays.
         */
        void consider(long rawMillis, int depth, String path) {
            long millis = normalizeTimestamp(rawMillis);
            String lower = path.toLowerCase(Locale.ROOT);
            if (lower.contains("time") || lower.contains("date") || lower.contains("create") || lower.contains("send")) {
                if (timeFields.size() < 12) timeFields.add(path + (millis > 0L ? "=valid" : "=out-of-range"));
            }
            if (millis <= 0L) return;
            int rank = depth * 10;
            if (lower.contains("createtime")) rank -= 5;
            else if (lower.contains("msgtime") || lower.contains("sendtime")) rank -= 4;
            else if (lower.contains("timestamp") || lower.contains("date")) rank -= 3;
            else if (lower.contains("time")) rank -= 2;
            if (rank < bestRank) { bestRank = rank; bestMillis = millis; bestPath = path; }
        }
    }

    /**
     * The row's padding when its first label was placed, plus extra bottom padding that only grows
     * while the label stays.
     */
    private static final class MessageTimePadding {
        final int left, top, right, bottom; int extraTop, extraBottom;
        MessageTimePadding(View view) {
            left = view.getPaddingLeft();
            top = view.getPaddingTop();
            right = view.getPaddingRight();
            bottom = view.getPaddingBottom();
        }
    }

}
