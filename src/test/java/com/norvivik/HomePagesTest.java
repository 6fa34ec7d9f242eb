/*
 * Checks the home category page and the contacts page against a small seeded data set. seedHost
 * writes three contacts and three conversations into the host database and then loads
 * ConversationIndex from them. Both tests here and ModuleStartTest call seedHost first, and it
 * skips the inserts once the index reports loaded. labels turns an adapter's items into an ordered
 * list of display strings, so each test compares whole lists, and listOf finds the first ListView
 * inside a page. HomeConversationFilter keeps its mode in static state, so the first test sets it
 * back to FRIEND at the end.
 */
package com.norvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomePagesTest {
    /** Puts the same contacts and conversations into the stand-in host's database, once. */
    static void seedHost() {
        SQLiteDatabase db = l51.i9.b().r().d.db;
        // Once the index is loaded, later calls return here without touching the database, so the
        // rows from the first call serve every later test in the same run.
        if (ConversationIndex.loaded()) return;
        Object[][] contacts = {{"anna", "Anna", "A"}, {"bob", "Bob", "B"}, {"team@chatroom", "Team", ""}};
        for (Object[] c : contacts) db.execSQL("insert or replace into rcontact (username, nickname, pyInitial, type) values (?, ?, ?, 3)", c);
        // Conversation times fall from anna (300) to bob (200) to the group (100), which matches
        // the order the friend view is expected to list Anna and then Bob.
        Object[][] conversations = {{"anna", "hi", 300}, {"bob", "yo", 200}, {"team@chatroom", "meet", 100}};
        for (Object[] c : conversations) db.execSQL("insert or replace into rconversation (username, digest, conversationTime) values (?, ?, ?)", c);
        // The load comes after both inserts, so the index is built from these rows.
        ConversationIndex.load(HomePagesTest.class.getClassLoader());
    }

    /**
     * Items that are neither an index Entry nor a contacts Row, such as header data, add nothing,
     * so the result holds only conversations and contact rows. A Row gives its section label
     * first, then its entry label, then its contact's name, so "A", "New Friends" and "Anna" all
     * come out as plain strings.
     */
    private static List<String> labels(ListAdapter adapter) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof ConversationIndex.Entry) out.add(((ConversationIndex.Entry) item).display);
            if (item instanceof M3ContactsPage.Row) {
                M3ContactsPage.Row row = (M3ContactsPage.Row) item;
                out.add(row.section != null ? row.section : row.entry != null ? row.entry.label : row.contact.display);
            }
        }
        return out;
    }

    private static ListView listOf(ViewGroup page) {
        return (ListView) Ui.findByClass(page, ListView.class.getName());
    }

    @Test
    public void choosingACategoryShowsItsConversationsAndLongPressOpensTheMenu() {
        seedHost();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> pressed = new ArrayList<>();
        HomeCategoryPage page = new HomeCategoryPage(activity, false, 0, 0, null, null, null,
                new HomeCategoryPage.LongPress() { @Override public boolean open(String t) { return pressed.add(t); } });
        HomeConversationFilter.setMode(HomeConversationFilter.FRIEND);
        page.show(HomeConversationFilter.FRIEND);
        HomeCategoryBar bar = new HomeCategoryBar(activity, page, false, new String[]{"Friends", "Groups", "Weixin"},
                HomeConversationFilter.mode());
        bar.setOnSelect(new HomeCategoryBar.OnSelect() {
            @Override public void onSelect(int mode) { HomeConversationFilter.setMode(mode); }
        });
        // The bar needs a size before touch events can hit a label. At 300 px wide, x=150 is its
        // middle, which the test expects to select the second label, Groups.
        bar.layout(0, 0, 300, 40);
        ListView list = listOf(page);
        assertTrue(page.hasRows());
        assertEquals(List.of("Anna", "Bob"), labels(list.getAdapter()));

        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time form a tap on the bar.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, 20, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 150, 20, 0));

        assertEquals(HomeConversationFilter.GROUP, HomeConversationFilter.mode());
        // The same adapter now holds only the group, so the page follows the filter mode set in
        // OnSelect without another call to show.
        assertEquals(List.of("Team"), labels(list.getAdapter()));
        // Header spacer, three shortcut rows and the section label come before the group.
        int teamPosition = 1 + 3 + 1;
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, teamPosition, 0));
        // Position 1 is a shortcut row, so the press is not consumed and pressed keeps its single
        // entry.
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0));
        assertEquals(List.of("team@chatroom"), pressed);
        HomeConversationFilter.setMode(HomeConversationFilter.FRIEND);
    }

    @Test
    public void contactsTabShowsTheIndexContactsOverThePagerAndForwardsEntryClicks() {
        seedHost();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout home = new FrameLayout(activity);
        FrameLayout pager = new FrameLayout(activity);
        FrameLayout chats = new FrameLayout(activity);
        ListView nativeContacts = new ListView(activity);
        FrameLayout entries = new FrameLayout(activity);
        View newFriends = new android.widget.TextView(activity);
        ((android.widget.TextView) newFriends).setText("New Friends");
        boolean[] clicked = new boolean[1];
        newFriends.setOnClickListener(v -> clicked[0] = true);
        entries.addView(newFriends);
        // The header is added before the adapter is set, so the list carries it as a header view
        // that the contacts page can find.
        nativeContacts.addHeaderView(entries);
        nativeContacts.setAdapter(new android.widget.ArrayAdapter<String>(activity, 0));
        pager.addView(chats);
        pager.addView(nativeContacts);
        home.addView(pager);
        activity.setContentView(home);
        // Running pending main-looper work lets the tree lay out before the page host inspects it.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        M3PageHost host = new M3PageHost(activity, pager);
        host.show(M3PageHost.CONTACTS_TAB);

        // The contacts page is added to home as a second child, above the pager rather than inside
        // it.
        assertEquals(2, home.getChildCount());
        M3ContactsPage page = (M3ContactsPage) home.getChildAt(1);
        assertEquals(View.VISIBLE, page.getVisibility());
        // The group conversation has no contact section, and the native header entry comes first.
        assertEquals(List.of("New Friends", "A", "Anna", "B", "Bob"), labels(listOf(page).getAdapter()));
        M3ContactsPage.Row entry = (M3ContactsPage.Row) listOf(page).getAdapter().getItem(0);
        // Clicking the page's own row view for the entry reaches the native header view's click
        // listener, and the row keeps that very view as its source.
        listOf(page).getAdapter().getView(0, null, listOf(page)).performClick();
        assertTrue(clicked[0]);
        assertTrue(entry.entry.source == newFriends);

        host.show(0);
        assertEquals(View.GONE, page.getVisibility());
        host.destroy();
        // destroy removes the page, leaving home with just the pager.
        assertEquals(1, home.getChildCount());
    }
}
