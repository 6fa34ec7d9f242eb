/*
 * Builds a themed contact list page from the app's contact entries. `refresh` reads the entries
 * from `ConversationIndex` and puts static entries, taken from the first item of the live host
 * list, at the top. It adds a letter header row wherever the section letter changes, giving one
 * flat `rows` list that `ContactAdapter` renders. The `sections` list is filled in the same pass
 * and drives the letter bar on the right edge, which maps the height of a touch to a section and
 * scrolls to its header. Tapping a static entry replays a click on the original host view, while
 * tapping a contact starts a profile activity by class name.
 */
package com.norvivik;

import android.content.Context;
import android.content.Intent;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvivik.m3.M3ColorScheme;
import com.norvivik.m3.M3Drawable;
import com.norvivik.m3.M3Shape;
import com.norvivik.m3.M3Theme;
import com.norvivik.m3.M3Type;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
class M3ContactsPage extends M3PageBase {

    /** A row in the contact list: a letter header, a static entry, or a contact. */
    static final class Row {
        ConversationIndex.Entry contact;
        EntryRow entry;
        String section;
    }

    /** A static entry (New friends / Public accounts ...) parsed from the hosted list. */
    static final class EntryRow {
        String label;
        Drawable icon;
        View source; // the original view, used to forward the click back to WeChat
    }

    /**
     * Flat list indexed by adapter position; `refresh` replaces it only when the rows it builds
     * differ from the current ones.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * Holds one letter per header row, in row order; each letter fills one equal slot of the index
     * bar.
     */
    private final List<String> sections = new ArrayList<>();
    private final ContactAdapter adapter = new ContactAdapter();
    private final LinearLayout indexBar;
    /**
     * Rounded-rectangle provider created the first time a non-round avatar is shaped, then reused
     * for every later one.
     */
    private ViewOutlineProvider outline;

    M3ContactsPage(Context context, String title) {
        super(context, title);
        list.setAdapter(adapter);

        // Letter fastscroller hugging the right edge — tapping/dragging a letter
        // scrolls the list to that section.
        indexBar = new LinearLayout(context);
        indexBar.setOrientation(LinearLayout.VERTICAL);
        indexBar.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(
                M3Theme.dp(context, 24), FrameLayout.LayoutParams.MATCH_PARENT);
        ip.gravity = Gravity.END;
        // The bar starts below the inherited top bar and ends 96dp above the bottom, and the touch
        // mapping uses only this span.
        ip.topMargin = topBar;
        ip.bottomMargin = M3Theme.dp(context, 96);
        addView(indexBar, ip);

        indexBar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // With no sections the touch is not consumed.
                if (sections.isEmpty()) return false;
                // Keeps the divisor at least 1 before the bar has been laid out.
                int h = Math.max(1, v.getHeight());
                // Example: a bar 480 px tall with 24 sections and a touch at y=100 gives
                // 100/480*24 = 5, the sixth letter.
                int idx = (int) (e.getY() / h * sections.size());
                // During a drag y can leave the view, so the index is clamped to the valid range.
                if (idx < 0) idx = 0;
                if (idx >= sections.size()) idx = sections.size() - 1;
                scrollToSection(sections.get(idx));
                return true;
            }
        });
    }

    /** Rebuild from the live contact list; skip if unchanged. */
    void refresh(View liveContactList) {
        // A null result is treated as an empty contact list.
        List<ConversationIndex.Entry> entries = ConversationIndex.contacts();
        if (entries == null) entries = new ArrayList<>();
        List<Row> fresh = new ArrayList<>();
        // Cleared and refilled even when the rows turn out unchanged; the same rows yield the same
        // sections, so the bar stays in step.
        sections.clear();

        // Static entries (New friends / Public accounts ...) harvested from the list's
        // first item — their clicks are forwarded back to WeChat.
        for (EntryRow er : collectEntries(liveContactList)) {
            Row r = new Row();
            r.entry = er;
            fresh.add(r);
        }

        // A header is added whenever a contact's letter differs from the previous contact's. With
        // keys Anna, Ben, Bob the rows are A, Anna, B, Ben, Bob.
        String lastSection = null;
        for (ConversationIndex.Entry e : entries) {
            String section = sectionOf(e);
            if (!section.equals(lastSection)) {
                Row h = new Row();
                h.section = section;
                fresh.add(h);
                sections.add(section);
                lastSection = section;
            }
            Row r = new Row();
            r.contact = e;
            fresh.add(r);
        }
        // Skipping an identical rebuild avoids `notifyDataSetChanged`, which would rebuild every
        // visible row because the adapter never reuses `convertView`.
        if (sameRows(fresh)) return;
        rows.clear();
        rows.addAll(fresh);
        adapter.notifyDataSetChanged();
        rebuildIndexBar();
    }

    /**
     * Header rows are compared by letter text, but contact and entry rows by object identity. Only
     * the very same `Entry` or `EntryRow` objects count as unchanged.
     */
    private boolean sameRows(List<Row> fresh) {
        if (fresh.size() != rows.size()) return false;
        for (int i = 0; i < fresh.size(); i++) {
            Row a = fresh.get(i), b = rows.get(i);
            // A header in one list facing a non-header in the other counts as a difference.
            if ((a.section == null) != (b.section == null)) return false;
            if (a.section != null) {
                if (!a.section.equals(b.section)) return false;
            } else if (a.contact != b.contact || a.entry != b.entry) {
                return false;
            }
        }
        return true;
    }

    private void rebuildIndexBar() {
        // The old letters are removed so the bar mirrors the current `sections` exactly.
        indexBar.removeAllViews();
        for (String s : sections) {
            TextView t = new TextView(getContext());
            t.setText(s);
            M3Type.apply(t, M3Type.LABEL_SMALL, true);
            t.setTextColor(scheme.primary);
            t.setGravity(Gravity.CENTER);
            // Zero height with weight 1 gives every letter an equal share of the bar, matching the
            // proportional index computed in `onTouch`.
            t.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            indexBar.addView(t);
        }
    }

    /** Scroll the virtual list to the header row of this section letter. */
    private void scrollToSection(String letter) {
        // Scans for the first header with this letter; an unknown letter leaves the scroll
        // position unchanged. `setSelection` takes the adapter position, which is the index in
        // `rows`.
        for (int i = 0; i < rows.size(); i++) {
            if (letter.equals(rows.get(i).section)) {
                list.setSelection(i);
                return;
            }
        }
    }

    private static String sectionOf(ConversationIndex.Entry e) {
        String s = e.sortKey();
        // A missing sort key, or one whose first character is not an ASCII letter, goes under "#".
        // For example "zhang" gives "Z" and "3d" gives "#".
        if (s == null || s.isEmpty()) return "#";
        char c = Character.toUpperCase(s.charAt(0));
        return (c >= 'A' && c <= 'Z') ? String.valueOf(c) : "#";
    }

    // --- static entries (New friends / Public accounts ...) -------------------
    private List<EntryRow> collectEntries(View liveContactList) {
        ArrayList<EntryRow> out = new ArrayList<>();
        View list = findList(liveContactList);
        // Only the first child of the found list is searched for static entries; if there is no
        // list or it has no children, the result is empty.
        if (!(list instanceof ViewGroup) || ((ViewGroup) list).getChildCount() == 0) return out;
        collectEntryViews(((ViewGroup) list).getChildAt(0), out, 0);
        return out;
    }

    /**
     * Recursively find tappable entry rows (view-type-independent — covers both
     * the ListView and RecyclerView variants). A clickable, laid-out view below the
     * root with a short label counts as one entry; its children are not searched.
     */
    private void collectEntryViews(View v, List<EntryRow> out, int depth) {
        // Recursion stops below depth 4 or once 8 entries have been collected.
        if (v == null || depth > 4 || out.size() >= 8) return;
        // A depth above 0 excludes the item root itself, and a height above 0 accepts only views
        // that have been laid out.
        if (depth > 0 && v.isClickable() && v.getHeight() > 0) {
            String label = firstText(v);
            // Labels of 1 to 29 characters qualify; longer text is treated as content, not an
            // entry label.
            if (label != null && label.length() > 0 && label.length() < 30) {
                EntryRow er = new EntryRow();
                er.label = label;
                er.icon = firstIcon(v);
                er.source = v;
                out.add(er);
                // Returning here keeps nested clickable children from being counted as extra
                // entries.
                return;
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectEntryViews(g.getChildAt(i), out, depth + 1);
        }
    }

    /** First non-empty TextView label under {@code v}, depth-first. */
    private static String firstText(View v) {
        // The view itself is checked before its children, so the outermost, earliest text wins.
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) return t.toString();
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                String s = firstText(g.getChildAt(i));
                if (s != null && !s.isEmpty()) return s;
            }
        }
        return null;
    }

    /** First ImageView drawable under {@code v}, depth-first. */
    private static Drawable firstIcon(View v) {
        // Checks the view before its children and returns the first non-null drawable found, in
        // the same order as `firstText`.
        if (v instanceof ImageView) {
            Drawable d = ((ImageView) v).getDrawable();
            if (d != null) return d;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                Drawable d = firstIcon(g.getChildAt(i));
                if (d != null) return d;
            }
        }
        return null;
    }

    private View sectionHeader(String letter) {
        TextView t = new TextView(getContext());
        t.setText(letter);
        M3Type.apply(t, M3Type.TITLE_SMALL, true);
        t.setTextColor(scheme.onSurfaceVariant);
        t.setPadding(pad, M3Theme.dp(getContext(), 16), pad, M3Theme.dp(getContext(), 4));
        return t;
    }

    /**
     * State-aware list-row background: the card tint slightly mixed with onSurface
     * while pressed, the plain card tint at rest, both inset as a capsule.
     */
    private Drawable capsuleBackground() {
        Context c = getContext();
        // This local `pad` shadows the inherited padding field within this method only.
        int inset = M3Theme.dp(c, 20);   // horizontal inset of the capsule
        int pad = M3Theme.dp(c, 3);      // vertical inset of the capsule
        StateListDrawable sl = new StateListDrawable();
        // The pressed entry must be added before the catch-all one, because `StateListDrawable`
        // uses the first matching entry and an empty state set matches every state.
        sl.addState(new int[]{android.R.attr.state_pressed},
                new InsetDrawable(
                        M3Drawable.fill(c, M3ColorScheme.mix(cardBg, scheme.onSurface, 0.08f), M3Shape.LARGE),
                        inset, pad, inset, pad));
        sl.addState(new int[0], new InsetDrawable(
                M3Drawable.fill(c, cardBg, M3Shape.LARGE), inset, pad, inset, pad));
        return sl;
    }

    /** A static entry row with its icon; tap forwards to the original. */
    private View entryRow(final EntryRow er) {
        Context c = getContext();
        LinearLayout r = new LinearLayout(c);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setMinimumHeight(M3Theme.dp(c, 64));
        r.setPadding(pad, M3Theme.dp(c, 6), pad, M3Theme.dp(c, 6));
        r.setBackground(capsuleBackground());

        // The icon is optional; without one the label starts at the row padding.
        if (er.icon != null) {
            ImageView icon = new ImageView(c);
            icon.setImageDrawable(er.icon);
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(
                    M3Theme.dp(c, 40), M3Theme.dp(c, 40));
            ip.rightMargin = M3Theme.dp(c, 16);
            r.addView(icon, ip);
        }
        TextView t = new TextView(c);
        t.setText(er.label);
        M3Type.apply(t, M3Type.TITLE_MEDIUM);
        t.setTextColor(scheme.onSurface);
        t.setSingleLine(true);
        // A width of 0 with weight 1 lets the label take the rest of the row.
        r.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        r.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replays the click on the host view harvested during `refresh`, so the host's own
                // listener handles the navigation.
                if (er.source != null) er.source.performClick();
            }
        });
        return r;
    }

    private View contactRow(final ConversationIndex.Entry e) {
        Context c = getContext();
        LinearLayout r = new LinearLayout(c);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setMinimumHeight(M3Theme.dp(c, 64));
        r.setPadding(pad, M3Theme.dp(c, 6), pad, M3Theme.dp(c, 6));
        r.setBackground(capsuleBackground());

        ImageView avatar = new ImageView(c);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // This fill shows through until an image is set, and it is clipped to the same outline.
        avatar.setBackgroundColor(scheme.surfaceContainerHighest);
        applyAvatarShape(avatar);
        // Loads the avatar image for this contact's username.
        AvatarLoader.load(avatar, e.username);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(M3Theme.dp(c, 40), M3Theme.dp(c, 40));
        ap.rightMargin = M3Theme.dp(c, 16);
        r.addView(avatar, ap);

        TextView name = new TextView(c);
        name.setText(e.display);
        M3Type.apply(name, M3Type.TITLE_MEDIUM);
        name.setTextColor(scheme.onSurface);
        name.setSingleLine(true);
        r.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        r.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfile(e.username);
            }
        });
        return r;
    }

    /** Circle only under the round-avatar toggle; otherwise a fixed, stable corner radius. */
    private void applyAvatarShape(ImageView v) {
        // The setting is read each time a row is built, so a change takes effect the next time
        // rows are created.
        if (HookConfig.roundAvatarEnabled(getContext())) {
            v.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View view, Outline o) {
                    o.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
        } else {
            if (outline == null) {
                final float r = M3Theme.dp(getContext(), 8);
                outline = new ViewOutlineProvider() {
                    @Override public void getOutline(View view, Outline o) {
                        o.setRoundRect(0, 0, view.getWidth(), view.getHeight(), r);
                    }
                };
            }
            v.setOutlineProvider(outline);
        }
        // Without clipping, the outline would only shape the shadow and not the avatar image.
        v.setClipToOutline(true);
    }

    private void openProfile(String wxid) {
        try {
            Intent i = new Intent();
            // Targets the profile screen by explicit class name and passes the contact id in the
            // `Contact_User` extra. Any failure is caught and logged, so the tap then has no
            // effect.
            i.setClassName(getContext(), "com.tencent.mm.plugin.profile.ui.ContactInfoUI");
            i.putExtra("Contact_User", wxid);
            getContext().startActivity(i);
        } catch (Throwable t) {
            Log.w("NorviVik", "open profile failed: " + wxid, t);
        }
    }

    /** Depth-first find of a ListView/RecyclerView under {@code v}. */
    private static View findList(View v) {
        // `RecyclerView` is matched by a substring of the class name, so any class whose name
        // contains it also matches, with no compile-time dependency on that class.
        if (v instanceof AbsListView || v.getClass().getName().contains("RecyclerView")) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = findList(g.getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    /**
     * Builds a new view on every `getView` call and ignores `convertView`; the item id is simply
     * the position.
     */
    private final class ContactAdapter extends BaseAdapter {
        @Override public int getCount() { return rows.size(); }
        @Override public Object getItem(int position) { return rows.get(position); }
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // An out-of-range position gets an empty placeholder view instead of an exception.
            if (position < 0 || position >= rows.size()) return new View(getContext());
            Row r = rows.get(position);
            if (r.section != null) return sectionHeader(r.section);
            return r.entry != null ? entryRow(r.entry) : contactRow(r.contact);
        }
    }
}
