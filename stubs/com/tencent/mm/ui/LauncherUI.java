/*
 * Stand-in for the host app's home activity (the host app is not to be had): an action bar with
 * its toolbar and title over frosted content holding the task bar header, the home pager
 * (conversations from the host database under the logged-in device row and the pinned note row,
 * a long press opening a conversation's menu; contacts with a "New Friends" entry, discover, me)
 * and the bottom tab view. Its
 * lifecycle methods run through the framework stand-in's dispatch, so the module's hooks run.
 */
package com.tencent.mm.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.ActionBarContainer;
import androidx.appcompat.widget.ActionBarOverlayLayout;
import androidx.appcompat.widget.Toolbar;

import com.tencent.mm.plugin.taskbar.ui.TaskBarContainer;

import de.robv.android.xposed.XposedBridge;

public class LauncherUI extends Activity {
    /** The host's conversation list. */
    public static class ConversationListView extends ListView {
        public ConversationListView(Context context) { super(context); }
    }

    public HomeViewPager pager;
    public LauncherUIBottomTabView tabs;

    @Override
    protected void onCreate(Bundle state) {
        XposedBridge.dispatch(this, "onCreate", new Class<?>[]{Bundle.class}, new Object[]{state}, args -> {
            super.onCreate((Bundle) args[0]);
            setContentView(build());
            return null;
        });
    }

    private ViewGroup build() {
        int match = ViewGroup.LayoutParams.MATCH_PARENT;
        float density = getResources().getDisplayMetrics().density;
        ActionBarOverlayLayout root = new ActionBarOverlayLayout(this);
        FrostedContentView frosted = new FrostedContentView(this);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        pager = new HomeViewPager(this);
        ConversationListView conversations = new ConversationListView(this);
        conversations.addHeaderView(new xq4.q(this, "Windows 微信已登录"));
        TextView note = label("购物清单");
        note.setContentDescription("置顶笔记, 购物清单");
        note.setOnClickListener(view -> startActivity(new Intent().setClassName(this, "com.tencent.mm.plugin.notes.ui.PinnedNoteUI")));
        conversations.addHeaderView(note);
        conversations.setAdapter(new iq5.a1());
        conversations.setOnItemLongClickListener((list, row, position, id) -> {
            Object item = list.getItemAtPosition(position);
            if (!(item instanceof iq5.a1.Conversation)) return false;
            new AlertDialog.Builder(this).setTitle(((iq5.a1.Conversation) item).talker)
                    .setItems(new String[]{"标为未读", "置顶该聊天", "不显示该聊天", "删除该聊天"}, null).show();
            return true;
        });
        ListView contacts = new ListView(this);
        TextView newFriends = new TextView(this);
        newFriends.setText("New Friends");
        newFriends.setOnClickListener(view -> { });
        FrameLayout entries = new FrameLayout(this);
        entries.addView(newFriends);
        contacts.addHeaderView(entries);
        contacts.setAdapter(new android.widget.ArrayAdapter<String>(this, android.R.layout.simple_list_item_1));
        pager.addView(conversations);
        pager.addView(contacts);
        pager.addView(label("Discover"));
        pager.addView(label("Me"));
        pager.setCurrentItem(0);
        tabs = new LauncherUIBottomTabView(this);
        tabs.pager = pager;
        column.addView(new TaskBarContainer(this), new LinearLayout.LayoutParams(match, Math.round(48 * density)));
        column.addView(pager, new LinearLayout.LayoutParams(match, 0, 1));
        column.addView(tabs, new LinearLayout.LayoutParams(match, Math.round(56 * density)));
        frosted.addView(column);
        root.addView(frosted, new FrameLayout.LayoutParams(match, match));
        ActionBarContainer bar = new ActionBarContainer(this);
        Toolbar toolbar = new Toolbar(this);
        toolbar.addView(label("Weixin"));
        bar.addView(toolbar);
        root.addView(bar, new FrameLayout.LayoutParams(match, Math.round(56 * density), Gravity.TOP));
        return root;
    }

    private TextView label(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    @Override
    protected void onResume() {
        XposedBridge.dispatch(this, "onResume", new Class<?>[0], new Object[0], args -> { super.onResume(); return null; });
    }

    @Override
    protected void onPause() {
        XposedBridge.dispatch(this, "onPause", new Class<?>[0], new Object[0], args -> { super.onPause(); return null; });
    }

    @Override
    protected void onDestroy() {
        XposedBridge.dispatch(this, "onDestroy", new Class<?>[0], new Object[0], args -> { super.onDestroy(); return null; });
    }
}
