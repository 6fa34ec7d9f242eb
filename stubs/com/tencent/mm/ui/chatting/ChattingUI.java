/*
 * Stand-in for the host app's chat activity (the host app is not to be had): an action bar with
 * the talker's name over the chat layout, whose scroll layout holds the message list (a row per
 * message of the "messages" extra: the talker's avatar beside the text, or a sticker for
 * "[sticker]") and the footer with its input. Its lifecycle methods run through the framework
 * stand-in's dispatch, so the module's hooks run.
 */
package com.tencent.mm.ui.chatting;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ActionBarContainer;
import androidx.appcompat.widget.Toolbar;

import com.tencent.mm.pluginsdk.ui.chat.ChattingScrollLayout;
import com.tencent.mm.ui.widget.EdgeToEdgeWrapperLayout;

import de.robv.android.xposed.XposedBridge;

public class ChattingUI extends Activity {
    public static class ChattingUILayout extends FrameLayout {
        public ChattingUILayout(Context context) { super(context); }
    }

    public static class ChattingContent extends FrameLayout {
        public ChattingContent(Context context) { super(context); }
    }

    public static class ScrollControlRecyclerView extends LinearLayout {
        public ScrollControlRecyclerView(Context context) { super(context); setOrientation(VERTICAL); }
    }

    public static class ChatFooter extends LinearLayout {
        public ChatFooter(Context context) { super(context); }
    }

    public static class EmojiImageView extends ImageView {
        public EmojiImageView(Context context) { super(context); }
    }

    public ScrollControlRecyclerView messages;

    @Override
    protected void onCreate(Bundle state) {
        XposedBridge.dispatch(this, "onCreate", new Class<?>[]{Bundle.class}, new Object[]{state}, args -> {
            super.onCreate((Bundle) args[0]);
            setContentView(build());
            return null;
        });
    }

    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private View build() {
        int match = ViewGroup.LayoutParams.MATCH_PARENT, wrap = ViewGroup.LayoutParams.WRAP_CONTENT;
        String talker = getIntent().getStringExtra("Chat_User");
        ChattingUILayout root = new ChattingUILayout(this);
        EdgeToEdgeWrapperLayout edge = new EdgeToEdgeWrapperLayout(this);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(0, dp(56), 0, 0);
        ChattingScrollLayout scroll = new ChattingScrollLayout(this);
        ChattingContent content = new ChattingContent(this);
        messages = new ScrollControlRecyclerView(this);
        String[] texts = getIntent().getStringArrayExtra("messages");
        for (String text : texts == null ? new String[0] : texts) messages.addView(row(talker, text), new LinearLayout.LayoutParams(match, wrap));
        content.addView(messages);
        scroll.addView(content);
        column.addView(scroll, new LinearLayout.LayoutParams(match, 0, 1));
        ChatFooter footer = new ChatFooter(this);
        footer.addView(new EditText(this), new LinearLayout.LayoutParams(match, dp(48)));
        column.addView(footer, new LinearLayout.LayoutParams(match, wrap));
        edge.addView(column);
        root.addView(edge);
        ActionBarContainer bar = new ActionBarContainer(this);
        Toolbar toolbar = new Toolbar(this);
        TextView title = new TextView(this);
        title.setText(talker);
        toolbar.addView(title);
        bar.addView(toolbar);
        root.addView(bar, new FrameLayout.LayoutParams(match, dp(56), Gravity.TOP));
        return root;
    }

    private View row(String talker, String text) {
        LinearLayout row = new LinearLayout(this);
        row.setPadding(0, dp(8), 0, dp(8));
        ImageView avatar = new ImageView(this);
        com.tencent.mm.pluginsdk.ui.u.b(avatar, talker, 0.1f, false);
        row.addView(avatar, new LinearLayout.LayoutParams(dp(40), dp(40)));
        if ("[sticker]".equals(text)) {
            EmojiImageView sticker = new EmojiImageView(this);
            sticker.setImageDrawable(new BitmapDrawable(getResources(), Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
            row.addView(sticker, new LinearLayout.LayoutParams(dp(100), dp(100)));
        } else {
            FrameLayout bubble = new FrameLayout(this);
            TextView message = new TextView(this);
            message.setText(text);
            bubble.addView(message);
            row.addView(bubble, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return row;
    }

    @Override
    protected void onResume() {
        XposedBridge.dispatch(this, "onResume", new Class<?>[0], new Object[0], args -> { super.onResume(); return null; });
    }

    @Override
    protected void onDestroy() {
        XposedBridge.dispatch(this, "onDestroy", new Class<?>[0], new Object[0], args -> { super.onDestroy(); return null; });
    }
}
