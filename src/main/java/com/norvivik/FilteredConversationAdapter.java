/*
 * Wraps a conversation list adapter and gives a ListView a remapped index space over it. rebuild
 * fills the visible array from the wrapped adapter in one of two ways: it keeps only rows whose
 * talker passes the filter, or, in unified mode, it groups all rows under inline section headers
 * stored as negative markers. Every adapter call reads visible first. A negative entry is answered
 * locally with a header view, a null item, the marker as id and an extra view type, and any other
 * entry is forwarded to the wrapped adapter at that index. The observer re-runs rebuild whenever
 * the wrapped data changes, before passing the change on.
 */
package com.norvivik;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norvivik.m3.M3Theme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.github.dravevio.norvivik.R;

/**
 * A read-only view over the home conversation adapter that exposes only the
 * rows the current filter keeps. Holds no copy of the underlying data; all
 * reads go through to the wrapped adapter with a remapped index.
 *
 * In filter modes `visible` is a flat remap of matching rows. In unified mode
 * there are no filtered-out rows; instead `visible` carries markers for the
 * section headers rendered inline (置顶 / 聊天 / 群聊 / 微信) — a real row maps
 * to its inner index (>= 0), and a header maps to a negative marker value.
 */
final class FilteredConversationAdapter extends BaseAdapter {

    /** Marker values written into `visible`. Real rows are values >= 0. */
    private static final int HEADER_PINNED = -1;
    private static final int HEADER_CHAT   = -2;
    private static final int HEADER_GROUP  = -3;
    private static final int HEADER_WECHAT = -4;

    /**
     * Tag key that marks a view as one of this adapter's header TextViews, so recycled header
     * views can be told apart from inner row views.
     */
    private static final int HEADER_TAG_KEY = R.id.wxg_section_header_tag;

    private final BaseAdapter inner;
    private int[] visible = new int[0];
    /**
     * Counts rebuilds, including unified ones, and is used only to limit logging to the first few
     * rebuilds.
     */
    private int rebuildCount;

    FilteredConversationAdapter(BaseAdapter inner) {
        this.inner = inner;
        // The observer field is already set here, because Java runs field initializers before the
        // constructor body; the initial rebuild fills visible so getCount is valid before any data
        // change.
        inner.registerDataSetObserver(observer);
        rebuild();
    }

    private final DataSetObserver observer = new DataSetObserver() {
        // Rebuild runs first so visible already matches the new inner data when listeners re-query
        // this adapter.
        @Override public void onChanged() { rebuild(); notifyDataSetChanged(); }
        @Override public void onInvalidated() { rebuild(); notifyDataSetInvalidated(); }
    };

    void rebuild() {
        int total = inner.getCount();
        // An empty or negative inner count leaves no rows and no headers, in either mode.
        if (total <= 0) {
            visible = new int[0];
            return;
        }
        if (HomeConversationFilter.isUnified()) {
            rebuildUnified(total);
            return;
        }
        int[] tmp = new int[total];
        int count = 0;
        // Per-row logging happens only while no rebuild has been counted yet, which is the first
        // rebuild when that rebuild is a filter rebuild.
        boolean logThis = rebuildCount < 1;
        for (int i = 0; i < total; i++) {
            String t = HomeConversationFilter.talkerOf(inner, i);
            // Rows with no talker are always kept, so only rows with a known talker can be
            // filtered out.
            boolean keep = (t == null) || HomeConversationFilter.matches(t);
            if (keep) tmp[count++] = i;
            if (logThis) Log.i("NorviVik",
                    "HL item " + i + " " + t + " keep=" + (keep ? 1 : 0));
        }
        // tmp is sized for the case where all rows pass; trimming to count makes visible.length
        // the exact row count. Example: 5 rows with rows 1 and 3 rejected gives visible = [0, 2,
        // 4].
        visible = Arrays.copyOf(tmp, count);
        // The postfix increment runs on every rebuild, so only the first six rebuilds are logged.
        if (rebuildCount++ < 6) {
            Log.i("NorviVik", "HL rebuild count=" + total
                    + " kept=" + count);
        }
    }

    /**
     * Unified mode: bucket into 置顶 / 聊天 / 群聊 / 微信 sections. `visible`
     * becomes a flat array mixing header markers and inner indices so the
     * standard ListView position math stays valid.
     */
    private void rebuildUnified(int total) {
        ArrayList<Integer> pinned  = new ArrayList<>();
        ArrayList<Integer> chat    = new ArrayList<>();
        ArrayList<Integer> group   = new ArrayList<>();
        ArrayList<Integer> wechat  = new ArrayList<>();
        for (int i = 0; i < total; i++) {
            String t = HomeConversationFilter.talkerOf(inner, i);
            // Checks run in the order pinned, group, system, so a pinned group chat stays in the
            // pinned bucket; unpinned rows with no talker fall through to chat.
            if (HomeConversationFilter.isPinned(inner, i)) pinned.add(i);
            else if (t != null && HomeConversationFilter.isGroup(t)) group.add(i);
            else if (t != null && HomeConversationFilter.isSystem(t)) wechat.add(i);
            else chat.add(i);
        }
        // Each non-empty section adds one header slot. Example: row 0 pinned, row 1 group, rows 2
        // and 3 chat, row 4 system gives 5 + 4 = 9 slots and visible = [-1, 0, -2, 2, 3, -3, 1,
        // -4, 4].
        int slots = pinned.size() + chat.size() + group.size() + wechat.size()
                + (pinned.isEmpty() ? 0 : 1)
                + (chat.isEmpty() ? 0 : 1)
                + (group.isEmpty() ? 0 : 1)
                + (wechat.isEmpty() ? 0 : 1);
        int[] out = new int[slots];
        int pos = 0;
        // The order of these calls fixes the display order of sections; each call returns the next
        // free slot, and the last one ends exactly at slots.
        pos = appendSection(out, pos, HEADER_PINNED, pinned);
        pos = appendSection(out, pos, HEADER_CHAT,   chat);
        pos = appendSection(out, pos, HEADER_GROUP,  group);
        pos = appendSection(out, pos, HEADER_WECHAT, wechat);
        visible = out;
        if (rebuildCount++ < 6) {
            Log.i("NorviVik", "HL unified rebuild count=" + total
                    + " total=" + slots);
        }
    }

    private static int appendSection(int[] out, int pos, int header, List<Integer> items) {
        // Empty sections write nothing, not even a header, which matches the slot count computed
        // above.
        if (items.isEmpty()) return pos;
        out[pos++] = header;
        for (int j = 0; j < items.size(); j++) out[pos++] = items.get(j);
        return pos;
    }

    void detach() {
        // Throwables are swallowed, so calling detach twice, or after the observer is already
        // gone, does not throw.
        try { inner.unregisterDataSetObserver(observer); } catch (Throwable ignored) {}
    }

    BaseAdapter inner() { return inner; }

    /**
     * Clamps out-of-range positions to the first or last inner row instead of throwing. Callers
     * check for header markers first, because a negative entry would be returned as is.
     */
    private int real(int position) {
        if (position < 0) return 0;
        if (position >= visible.length) return Math.max(0, inner.getCount() - 1);
        return visible[position];
    }

    @Override public int getCount() { return visible.length; }

    @Override public Object getItem(int position) {
        // Out-of-range positions read as 0, which counts as a real row and is then clamped by
        // real.
        int raw = (position >= 0 && position < visible.length) ? visible[position] : 0;
        if (raw < 0) return null; // section header
        return HomeConversationFilter.itemOf(inner, real(position));
    }

    @Override public long getItemId(int position) {
        int raw = (position >= 0 && position < visible.length) ? visible[position] : 0;
        // Each of the four headers reports its own negative marker as its id.
        if (raw < 0) return raw;
        return inner.getItemId(real(position));
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        int raw = (position >= 0 && position < visible.length) ? visible[position] : 0;
        if (raw < 0) {
            return buildSectionHeader(raw, convertView, parent.getContext());
        }
        // Don't hand our own header views to the inner adapter for recycling.
        View reuse = convertView;
        if (reuse != null && Boolean.TRUE.equals(reuse.getTag(HEADER_TAG_KEY))) {
            reuse = null;
        }
        return inner.getView(real(position), reuse, parent);
    }

    private View buildSectionHeader(int marker, View convertView, Context ctx) {
        // A recycled view is reused only if it is a tagged header TextView; otherwise a new one is
        // built and tagged, with padding, text size and typeface set once at creation.
        TextView tv;
        if (convertView instanceof TextView
                && Boolean.TRUE.equals(convertView.getTag(HEADER_TAG_KEY))) {
            tv = (TextView) convertView;
        } else {
            tv = new TextView(ctx);
            tv.setTag(HEADER_TAG_KEY, Boolean.TRUE);
            int padH = M3Theme.dp(ctx, 16);
            int padTop = M3Theme.dp(ctx, 14);
            int padBot = M3Theme.dp(ctx, 4);
            tv.setPadding(padH, padTop, padH, padBot);
            tv.setBackgroundColor(0x00000000);
            tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14);
            tv.setTypeface(Typeface.create(
                    "sans-serif-medium", Typeface.NORMAL));
        }
        // Colour and text are set on every bind, because a reused header may have shown another
        // section or an earlier theme.
        tv.setTextColor(M3Theme.colors(ctx).onSurfaceVariant);
        tv.setText(headerTitle(marker));
        return tv;
    }

    private static String headerTitle(int marker) {
        switch (marker) {
            case HEADER_PINNED: return "置顶";
            case HEADER_CHAT:   return "聊天";
            case HEADER_GROUP:  return "群聊";
            case HEADER_WECHAT: return "微信";
            default:            return "";
        }
    }

    @Override public int getItemViewType(int position) {
        int raw = (position >= 0 && position < visible.length) ? visible[position] : 0;
        // Section headers get their own type id at the top of the range so the
        // ListView recycler doesn't try to reuse a row view for them.
        if (raw < 0) return Math.max(1, inner.getViewTypeCount());
        return inner.getItemViewType(real(position));
    }
    /**
     * Reports one more type than the inner adapter, with the inner count raised to at least 1. The
     * extra id equals that raised count: 2 inner types gives ids 0 and 1 for rows and 2 for
     * headers.
     */
    @Override public int getViewTypeCount() { return Math.max(1, inner.getViewTypeCount()) + 1; }
    @Override public boolean hasStableIds() { return inner.hasStableIds(); }
    @Override public boolean isEmpty() { return getCount() == 0; }

    /** In unified mode the section headers are disabled, so not all items are enabled. */
    @Override public boolean areAllItemsEnabled() {
        return !HomeConversationFilter.isUnified();
    }
    @Override public boolean isEnabled(int position) {
        // Header markers and out-of-range positions are disabled; in filter mode every in-range
        // entry is a real row and is therefore enabled.
        return position >= 0 && position < visible.length && visible[position] >= 0;
    }
}
