/*
 * Narrows a home-screen conversation ListView to one category (friend, group or system) by
 * swapping the list's adapter for a FilteredConversationAdapter that wraps the original. attach
 * installs the wrapper and keeps the scroll position; setMode and setUnified change the shared
 * static state and then call refresh so the installed wrapper rebuilds; detach drops it. The
 * static helpers read rows through reflection: itemOf calls getItem, talkerOf reads the login
 * string from f1, and matches sorts a login into the current mode's category. All state is static
 * and volatile, so a process holds one active wrapper at a time.
 */
package com.norvivik;

import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import de.robv.android.xposed.XposedHelpers;

import java.util.Locale;

/**
 * Filters the Home conversation list by category by swapping in a filtering adapter.
 */
final class HomeConversationFilter {
    /**
     * Category codes accepted by setMode, whose range check relies on FRIEND and SYSTEM being the
     * lowest and highest codes.
     */
    static final int FRIEND = 0;
    static final int GROUP = 1;
    static final int SYSTEM = 2;

    /**
     * Wrapper installed by the last successful attach, or null; refresh and active read it and
     * detach clears it.
     */
    private static volatile FilteredConversationAdapter current;
    private static volatile int mode;
    private static volatile boolean unified;
    /**
     * Set once the list has first been moved past its header rows, so later attaches at the top do
     * not jump again in this process.
     */
    private static volatile boolean initialSelectionDone;

    private HomeConversationFilter() {
    }

    static int mode() {
        return mode;
    }

    static boolean isUnified() {
        return unified;
    }

    static void setUnified(boolean u) {
        // Returns early when unchanged, so no rebuild runs.
        if (unified == u) return;
        unified = u;
        refresh();
    }

    static void setMode(int next) {
        // Out-of-range codes and the mode already shown are ignored, so they cause no log, page
        // switch or rebuild.
        if (next < FRIEND || next > SYSTEM || next == mode) return;
        Log.i("NorviVik", "HL mode " + mode + " -> " + next);
        mode = next;
        // The category page, if one exists, is switched before the adapter rebuilds so both show
        // the same mode.
        HomeCategoryPage page = HomeCategoryPage.current;
        if (page != null) page.show(next);
        refresh();
    }

    static void refresh() {
        FilteredConversationAdapter adapter = current;
        if (adapter != null) {
            // Rebuild and notify run together; an error from either is swallowed so it never
            // reaches the caller.
            try {
                adapter.rebuild();
                adapter.notifyDataSetChanged();
            } catch (Throwable ignored) {
            }
        }
    }

    static boolean active() {
        return current != null;
    }

    /** Attach the filter while preserving the user's scroll position across adapter swaps. */
    static boolean attach(final ListView listView) {
        // With no view to work on, this only reports whether a wrapper is already installed.
        if (listView == null) return current != null;
        try {
            // The unified setting is reloaded from config on every attach, without a refresh.
            unified = HookConfig.unifiedList(listView.getContext());
            ListAdapter adapter = listView.getAdapter();
            if (adapter == null) return false;
            // ListView hands back a HeaderViewListAdapter when it has headers, so the inner
            // adapter is unwrapped before the type checks.
            if (adapter instanceof HeaderViewListAdapter) {
                adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            }
            // Already wrapped: repeated calls on the same list return true without another swap.
            if (adapter instanceof FilteredConversationAdapter) return true;
            if (!(adapter instanceof BaseAdapter)) return false;
            // Only the adapter whose class name is exactly iq5.a1 is wrapped; any other
            // BaseAdapter is left alone.
            if (!"iq5.a1".equals(adapter.getClass().getName())) return false;

            // Position and pixel offset are captured before setAdapter, which resets the list to
            // the top.
            final int firstPos = listView.getFirstVisiblePosition();
            final int firstTop;
            View scrollLine = listView.getChildAt(0);
            // Offset of the first visible row measured inside the top padding; 0 when no row has
            // been laid out yet.
            firstTop = scrollLine == null ? 0 : scrollLine.getTop() - listView.getPaddingTop();

            FilteredConversationAdapter filtered = new FilteredConversationAdapter((BaseAdapter) adapter);
            listView.setAdapter(filtered);
            current = filtered;

            final int headerCount = listView.getHeaderViewsCount();
            // If the user had scrolled, the old position is restored after the next layout pass,
            // once the new count is known. The target is clamped to that count: firstPos 12 with 5
            // rows gives 4, and an empty list gives max(0, -1) = 0.
            if (firstPos > 0 || firstTop != 0) {
                listView.post(new Runnable() {
                    @Override public void run() {
                        int count = listView.getCount();
                        int target = Math.max(0, Math.min(firstPos, count - 1));
                        listView.setSelectionFromTop(target, firstTop);
                    }
                });
            } else if (headerCount > 0 && !initialSelectionDone && listView.getCount() > headerCount) {
                listView.setSelectionFromTop(headerCount, 0);
                initialSelectionDone = true;
            }
            Log.i("NorviVik", "HL filter adapter attached: "
                    + adapter.getClass().getName()
                    + " headers=" + listView.getHeaderViewsCount()
                    + " visible=" + filtered.getCount()
                    + " first=" + firstPos);
            return true;
        } catch (Throwable t) {
            Log.e("NorviVik", "HL filter adapter failed", t);
            return false;
        }
    }

    static void detach() {
        // The field is cleared before the old wrapper's detach runs, so active() already reports
        // false during it.
        FilteredConversationAdapter previous = current;
        current = null;
        if (previous != null) previous.detach();
    }

    /**
     * Reflective getItem on any adapter; null on any failure, including a bad position.
     */
    static Object itemOf(Object adapter, int pos) {
        try {
            return XposedHelpers.callMethod(adapter, "getItem", pos);
        } catch (Throwable ignored) {
            return null;
        }
    }

    static String talkerOf(Object adapter, int pos) {
        Object item = itemOf(adapter, pos);
        if (item == null) return null;
        try {
            // The login is whatever f1 returns when that is a String; any other type or a failure
            // gives null.
            Object talker = XposedHelpers.callMethod(item, "f1");
            if (talker instanceof String) return (String) talker;
        } catch (Throwable ignored) {
        }
        return null;
    }

    static boolean isPinned(Object adapter, int pos) {
        Object item = itemOf(adapter, pos);
        if (item == null) return false;
        try {
            // A row counts as pinned when this single bit of its long field_flag is set; a missing
            // field gives false.
            long status = XposedHelpers.getLongField(item, "field_flag");
            return (status & 0x4000000000000000L) != 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    static boolean matches(String login) {
        // Rows without a login are shown in every mode.
        if (login == null || login.isEmpty()) return true;
        boolean group = isGroup(login);
        boolean system = isSystem(login);
        switch (mode) {
            case GROUP:
                return group;
            case SYSTEM:
                // Groups are excluded here, so a login passing both tests, such as one starting
                // with gh_ and ending in @chatroom, shows only under GROUP.
                return system && !group;
            case FRIEND:
            default:
                return !group && !system;
        }
    }

    static boolean isGroup(String login) {
        // Locale.ROOT keeps the lower-casing, and so the suffix checks, independent of the device
        // language.
        String key = login.toLowerCase(Locale.ROOT);
        return key.endsWith("@chatroom") || key.equals("@placeholder_foldgroup");
    }

    static boolean isSystem(String login) {
        String key = login.toLowerCase(Locale.ROOT);
        if (key.startsWith("gh_")) return true;
        // Any other '@' ID that is not a group counts as a system conversation.
        if (key.indexOf('@') > 0) {
            return !isGroup(key);
        }
        // IDs without '@' count as system only when listed here; an '@' at index 0, as in
        // @placeholder_foldgroup, also reaches this switch and gives false.
        switch (key) {
            case "filehelper":
            case "fmessage":
            case "medianote":
            case "qmessage":
            case "qqmail":
            case "tmessage":
            case "weixin":
            case "floatbottle":
            case "voipapp":
            case "voicevoipapp":
            case "bottle":
            case "shake_message":
            case "newsapp":
            case "notifymessage":
            case "officialaccounts":
            case "service_officialaccounts":
            case "exmail_tool":
            case "qqfriend":
            case "brandservicesessionholder":
            case "brandsessionholder":
            case "qqsync":
            case "mphelper":
            case "weibo":
            case "wxpay":
            case "weixinpay":
                return true;
            default:
                return false;
        }
    }

}
