/*
 * Builds a custom conversation list showing three fixed shortcut rows, then pinned and unpinned
 * conversations for one category, each group sorted newest first. show pulls entries from
 * ConversationIndex for the chosen mode, splits and sorts them, and flattens them with section
 * labels into Row objects. It hands these to EntryAdapter, which builds an action, header or
 * conversation view for each row kind. Clicks map the list position back to a Row and route
 * shortcut rows to OpenAction and conversation rows to OpenChat. The static current field lets
 * HomeConversationFilter reach the latest page when the mode changes.
 */
package com.norvivik;

import android.content.Context;
import android.graphics.Outline;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Native-style WeChat conversation list. */
final class HomeCategoryPage extends FrameLayout {
    /**
     * Callback that receives the username of a tapped conversation row.
     */
    interface OpenChat {
        void open(String username);
    }

    /**
     * Callback that receives the action key of a tapped shortcut row, such as weapp, device or
     * note.
     */
    interface OpenAction {
        void open(String action);
    }

    /**
     * Callback that receives the username of a long-pressed conversation row and tells whether it
     * handled the press.
     */
    interface LongPress {
        boolean open(String username);
    }

    /**
     * Every view built later reads this flag, so rows never change theme after they are created.
     */
    private final boolean night; // fixed at construction
    /**
     * Heights in pixels for the header spacer and the optional footer spacer; a bottomInset of
     * zero adds no footer.
     */
    private final int topInset, bottomInset;
    private final OpenChat openChat;
    private final OpenAction openAction;
    private final ListView list;
    private final EntryAdapter adapter = new EntryAdapter();
    /**
     * Remembered so setHeaderTexts can rebuild the same category; it starts as the friend
     * category.
     */
    private int currentMode = HomeConversationFilter.FRIEND;
    /**
     * Labels for the device and note shortcut rows; null or empty values fall back to the built-in
     * labels in show.
     */
    private String deviceText, noteText;
    /**
     * Ensures the layout geometry is logged only on the first onLayout pass.
     */
    private boolean logged;
    static HomeCategoryPage current; // the most recently constructed instance

    HomeCategoryPage(
            Context context,
            boolean night,
            int topInset,
            int bottomInset,
            OpenChat openChat,
            Runnable onPullDown,
            OpenAction openAction,
            final LongPress longPress) {
        super(context);
        this.night = night;
        this.topInset = topInset;
        this.bottomInset = bottomInset;
        this.openChat = openChat;
        this.openAction = openAction;
        setBackgroundColor(night ? 0xFF111111 : 0xFFEDEDED);

        list = new ListView(context);
        list.setBackgroundColor(night ? 0xFF191919 : 0xFFFFFFFF);
        list.setDivider(null);
        list.setDividerHeight(0);
        list.setCacheColorHint(0);
        // Non-selectable spacer header that reserves the top inset.
        View topSpacer = new View(context);
        topSpacer.setBackgroundColor(night ? 0xFF111111 : 0xFFEDEDED);
        topSpacer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, topInset));
        list.addHeaderView(topSpacer, null, false);
        if (bottomInset > 0) {
            View bottomSpacer = new View(context);
            bottomSpacer.setBackgroundColor(night ? 0xFF111111 : 0xFFEDEDED);
            bottomSpacer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, bottomInset));
            list.addFooterView(bottomSpacer, null, false);
        }
        // Headers and footers are added before setAdapter, which older platform versions require.
        list.setAdapter(adapter);
        // Single-element arrays let the anonymous listener keep the gesture's start Y and its
        // armed flag across events.
        final float[] down = new float[1];
        final boolean[] armed = new boolean[1];
        list.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        down[0] = e.getRawY();
                        // The pull only arms when the gesture starts with the first list position,
                        // the spacer header, visible.
                        armed[0] = list.getFirstVisiblePosition() == 0;
                        // Every branch returns false, leaving scrolling and item clicks to the
                        // ListView itself.
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        // It fires once the finger is more than Ui.dp(context, 90) below the
                        // start. If that is 270 pixels, a down at raw Y 300 fires past Y 570.
                        // Disarming keeps later moves in the same gesture from firing again.
                        if (armed[0] && e.getRawY() - down[0] > Ui.dp(getContext(), 90)) {
                            armed[0] = false;
                            if (onPullDown != null) {
                                onPullDown.run();
                            }
                        }
                        return false;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Lifting or cancelling disarms, so the next pull must again start at the
                        // top.
                        armed[0] = false;
                        return false;
                    default:
                        return false;
                }
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Positions include the spacer header, so position 1 maps to data row 0. A header
                // or footer position gives an index outside the data, and rowAt returns null.
                int dataIndex = position - list.getHeaderViewsCount();
                Row row = adapter.rowAt(dataIndex);
                if (row == null) {
                    return;
                }
                // Shortcut rows take precedence; section label rows have neither an action nor an
                // entry, so tapping them does nothing.
                if (row.action != null && openAction != null) {
                    openAction.open(row.action);
                } else if (row.entry != null && openChat != null) {
                    openChat.open(row.entry.username);
                }
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                Row row = adapter.rowAt(position - list.getHeaderViewsCount());
                return row != null && row.entry != null && longPress != null && longPress.open(row.entry.username);
            }
        });
        addView(list, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Registered as current so a mode change elsewhere can rebuild this page.
        current = this;
        Log.i("NorviVik", "HL page ctor topInset=" + topInset + " bottomInset=" + bottomInset);
    }

    /**
     * Rebuilds the list immediately with the current mode so the new labels appear.
     */
    void setHeaderTexts(String device, String note) {
        deviceText = device;
        noteText = note;
        show(currentMode);
    }

    /**
     * Any mode other than GROUP or SYSTEM shows friends. Rows are ordered as three shortcut rows,
     * then a labelled pinned section, then a labelled unpinned section; each section is left out
     * when it is empty.
     */
    void show(int mode) {
        currentMode = mode;
        List<ConversationIndex.Entry> source;
        if (mode == HomeConversationFilter.GROUP) {
            source = ConversationIndex.groups();
        } else if (mode == HomeConversationFilter.SYSTEM) {
            source = ConversationIndex.system();
        } else {
            source = ConversationIndex.friends();
        }
        List<ConversationIndex.Entry> pinned = new ArrayList<ConversationIndex.Entry>();
        List<ConversationIndex.Entry> regular = new ArrayList<ConversationIndex.Entry>();
        for (ConversationIndex.Entry entry : source) {
            if (entry.pinned) {
                pinned.add(entry);
            } else {
                regular.add(entry);
            }
        }
        Comparator<ConversationIndex.Entry> byTime = new Comparator<ConversationIndex.Entry>() {
            @Override public int compare(ConversationIndex.Entry a, ConversationIndex.Entry b) {
                // The arguments are reversed so larger timestamps come first: times 500, 900 and
                // 100 sort as 900, 500, 100. Collections.sort is stable, so equal times keep their
                // source order.
                return Long.compare(b.time, a.time);
            }
        };
        Collections.sort(pinned, byTime);
        Collections.sort(regular, byTime);

        List<Row> rows = new ArrayList<Row>();
        rows.add(new Row("\u5c0f\u7a0b\u5e8f", "weapp"));
        rows.add(new Row(deviceText != null && !deviceText.isEmpty() ? deviceText : "\u5df2\u767b\u5165\u8bbe\u5907", "device"));
        rows.add(new Row(noteText != null && !noteText.isEmpty() ? noteText : "\u7f6e\u9876\u7b14\u8bb0", "note"));
        if (!pinned.isEmpty()) {
            rows.add(new Row("\u7f6e\u9876"));
            for (ConversationIndex.Entry entry : pinned) {
                rows.add(new Row(entry));
            }
        }
        if (!regular.isEmpty()) {
            rows.add(new Row("\u672a\u7f6e\u9876"));
            for (ConversationIndex.Entry entry : regular) {
                rows.add(new Row(entry));
            }
        }
        adapter.setData(rows);
        // Jumps back to position 0, the spacer header, after every rebuild.
        list.setSelection(0);
    }

    /** True while the list holds at least one conversation row. */
    boolean hasRows() {
        for (int i = 0; i < adapter.getCount(); i++) if (adapter.rowAt(i).entry != null) return true;
        return false;
    }

    /**
     * This padding applies to the ListView itself, on top of the spacer header and footer heights.
     */
    void setPaddings(int top, int bottom) {
        list.setPadding(0, top, 0, bottom);
    }

    /**
     * Adapter over the flattened Row list. getCount counts only rows, because the ListView adds
     * the spacer views around them.
     */
    private final class EntryAdapter extends BaseAdapter {
        private List<Row> data = new ArrayList<Row>();

        void setData(List<Row> next) {
            // A null list is replaced with an empty one, so getCount and rowAt never see null. The
            // passed list is kept by reference, not copied.
            data = next == null ? new ArrayList<Row>() : next;
            notifyDataSetChanged();
        }

        Row rowAt(int position) {
            // Bounds-checked lookup that returns null outside 0..size-1, which callers treat as no
            // row.
            return position >= 0 && position < data.size() ? data.get(position) : null;
        }

        @Override public int getCount() {
            return data.size();
        }

        @Override public Object getItem(int position) {
            Row row = rowAt(position);
            // Shortcut and section rows report a null item; only conversation rows expose their
            // Entry.
            return row == null ? null : row.entry;
        }

        @Override public long getItemId(int position) {
            return position;
        }

        /**
         * Chooses the view by row kind. Shortcut rows are built fresh each time, and section
         * labels reuse a TextView convert view. Conversation rows reuse a LinearLayout only when
         * it carries a Holder tag from buildRow, so an untagged shortcut row is never rebound.
         */
        @Override public View getView(int position, View convert, ViewGroup parent) {
            Row row = rowAt(position);
            if (row == null) {
                // Empty placeholder view for an out-of-range position.
                return new View(getContext());
            }
            if (row.action != null) {
                return buildActionRow(row.label, row.action);
            }
            if (row.entry == null) {
                return buildHeader(convert, row.label);
            }
            LinearLayout root = convert instanceof LinearLayout && convert.getTag() instanceof Holder
                    ? (LinearLayout) convert : buildRow();
            bind(root, row.entry);
            return root;
        }
    }

    /**
     * Caches the child views of a conversation row so bind can reach them without searching the
     * hierarchy.
     */
    private static final class Holder {
        final ImageView avatar;
        final TextView name, preview, time;
        Holder(ImageView a, TextView n, TextView p, TextView t) {
            avatar = a; name = n; preview = p; time = t;
        }
    }

    /**
     * One list item of three kinds: an entry alone is a conversation, a label alone is a section
     * heading, and a label with an action is a shortcut row.
     */
    private static final class Row {
        final ConversationIndex.Entry entry;
        final String label;
        final String action;
        Row(ConversationIndex.Entry entry) { this.entry = entry; this.label = null; this.action = null; }
        Row(String label) { this.entry = null; this.label = label; this.action = null; }
        Row(String label, String action) { this.entry = null; this.label = label; this.action = action; }
    }

    /**
     * Builds a full-width shortcut row with a title that ellipsizes and a trailing chevron glyph.
     */
    private View buildActionRow(String title, String action) {
        Context context = getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        int pad = Ui.dp(context, 14);
        root.setPadding(pad, Ui.dp(context, 10), pad, Ui.dp(context, 10));
        root.setBackgroundColor(night ? 0xFF191919 : 0xFFFFFFFF);

        TextView label = new TextView(context);
        label.setText(title);
        label.setTextSize(16);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setTextColor(night ? 0xFFF2F2F2 : 0xFF1A1A1A);
        // Zero width with weight 1 lets the title take whatever space the chevron leaves.
        root.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        TextView chevron = new TextView(context);
        chevron.setText("\u203a");
        chevron.setTextSize(18);
        chevron.setTextColor(night ? 0xFF8A8A8A : 0xFF9A9A9A);
        root.addView(chevron);
        return root;
    }

    private View buildHeader(View convert, String text) {
        // Styling is applied only to a newly created TextView; a reused one already has it, so
        // only the text changes.
        TextView header = convert instanceof TextView ? (TextView) convert : new TextView(getContext());
        if (!(convert instanceof TextView)) {
            header.setTextSize(12);
            header.setPadding(Ui.dp(getContext(), 14), Ui.dp(getContext(), 12),
                    Ui.dp(getContext(), 14), Ui.dp(getContext(), 6));
            header.setTextColor(night ? 0xFF9A9A9A : 0xFF8A8A8A);
            header.setBackgroundColor(night ? 0xFF111111 : 0xFFEDEDED);
        }
        header.setText(text);
        return header;
    }

    /**
     * Logs the page's screen position and the list's first child offsets once, on the first layout
     * pass, to check the inset spacing.
     */
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!logged) {
            logged = true;
            int[] loc = new int[2];
            getLocationOnScreen(loc);
            View firstChild = list.getChildAt(0);
            Log.i("NorviVik", "HL page geom top=" + loc[1] + " listTop=" + list.getTop()
                    + " padTop=" + list.getPaddingTop() + " childTop=" + (firstChild != null ? firstChild.getTop() : -1)
                    + " h=" + getHeight());
        }
    }

    /**
     * Creates a conversation row with a rounded 44dp avatar, a weighted column holding name and
     * preview, and a time label at the end. The Holder tag marks the row as reusable in getView.
     */
    private LinearLayout buildRow() {
        Context context = getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        int pad = Ui.dp(context, 14);
        root.setPadding(pad, Ui.dp(context, 12), pad, Ui.dp(context, 12));
        root.setBackgroundColor(night ? 0xFF191919 : 0xFFFFFFFF);

        ImageView avatar = new ImageView(context);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams avatarLp = new LinearLayout.LayoutParams(Ui.dp(context, 44), Ui.dp(context, 44));
        avatarLp.rightMargin = Ui.dp(context, 12);
        avatar.setBackgroundColor(0xFFBDBDBD);
        final int radius = Ui.dp(context, 8);
        // The outline provider together with setClipToOutline rounds the avatar corners by
        // clipping; the radius is captured once per row.
        avatar.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline out) {
                out.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        avatar.setClipToOutline(true);
        root.addView(avatar, avatarLp);

        LinearLayout center = new LinearLayout(context);
        center.setOrientation(LinearLayout.VERTICAL);
        root.addView(center, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView name = new TextView(context);
        name.setTextSize(16);
        name.setSingleLine(true);
        name.setTextColor(night ? 0xFFF2F2F2 : 0xFF1A1A1A);
        center.addView(name);
        TextView preview = new TextView(context);
        preview.setTextSize(13);
        preview.setSingleLine(true);
        preview.setTextColor(night ? 0xFF9A9A9A : 0xFF8A8A8A);
        center.addView(preview);

        TextView time = new TextView(context);
        time.setTextSize(12);
        time.setSingleLine(true);
        time.setTextColor(night ? 0xFF8A8A8A : 0xFF9A9A9A);
        LinearLayout.LayoutParams timeLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        timeLp.leftMargin = Ui.dp(context, 8);
        root.addView(time, timeLp);
        root.setTag(new Holder(avatar, name, preview, time));
        return root;
    }

    /**
     * The colour from colorFor shows behind the avatar until AvatarLoader.load supplies an image.
     * Entries with no conversation get a fixed placeholder preview and an empty time, and an empty
     * or null preview is replaced with a fixed marker.
     */
    private void bind(LinearLayout root, ConversationIndex.Entry entry) {
        Holder holder = (Holder) root.getTag();
        if (entry == null) {
            return;
        }
        holder.name.setText(entry.display);
        holder.avatar.setBackgroundColor(colorFor(entry.username));
        AvatarLoader.load(holder.avatar, entry.username);
        if (entry.hasConversation) {
            holder.preview.setText(entry.preview == null || entry.preview.isEmpty()
                    ? "[\u65e0\u6d88\u606f]" : entry.preview);
            holder.time.setText(formatTime(entry.time));
        } else {
            holder.preview.setText("\u65e0\u804a\u5929\u8bb0\u5f55");
            holder.time.setText("");
        }
    }

    /**
     * Returns the first character in upper case, or ? for null or empty input.
     */
    private static String initial(String value) {
        return value == null || value.isEmpty() ? "?" : value.substring(0, 1).toUpperCase();
    }

    private static int colorFor(String value) {
        int[] palette = new int[] {
                0xFF7E9CD8, 0xFFD88A7E, 0xFF7ED89A, 0xFFD8B77E,
                0xFF9A7ED8, 0xFF7ED8D0, 0xFFD87EAE
        };
        // The hash picks one of seven colours, so the same username always gets the same colour; a
        // null value maps to index 0.
        int index = Math.abs(value == null ? 0 : value.hashCode()) % palette.length;
        return palette[index];
    }

    /**
     * Zero or negative times give an empty string. Times on today's date in the default time zone
     * show hour and minute, such as 09:05. Other times show month and day, such as 03/07, with
     * Calendar's zero-based month shifted by one.
     */
    private static String formatTime(long millis) {
        if (millis <= 0) {
            return "";
        }
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
            return String.format("%02d:%02d", then.get(Calendar.HOUR_OF_DAY), then.get(Calendar.MINUTE));
        }
        return String.format("%02d/%02d", then.get(Calendar.MONTH) + 1, then.get(Calendar.DAY_OF_MONTH));
    }
}
