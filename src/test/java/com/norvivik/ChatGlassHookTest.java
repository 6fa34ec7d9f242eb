/*
 * A Robolectric test that builds a chat screen from fake host classes, with a titled toolbar at
 * the top and a footer holding an edit box, and checks ChatGlassHook across attach, a repeated
 * attach and detach. It reads the content frame's bottom margin, the footer's padding and
 * background, and counts the module's own views by class name. The values taken after the first
 * attach become the baseline that the second attach must not change, and detach must bring back
 * the values from before any attach.
 */
package com.norvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ActionBarContainer;
import androidx.appcompat.widget.Toolbar;

import com.tencent.mm.pluginsdk.ui.chat.ChattingScrollLayout;
import com.tencent.mm.ui.chatting.ChattingUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ChatGlassHookTest {
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Counts the views under root whose class is the module's own and whose name holds part. */
    private static int count(View root, String part) {
        // Only classes under com.norvivik can match, so the fake host classes and framework views
        // never count even when their names hold part; the count recurses through every ViewGroup.
        int n = root.getClass().getName().startsWith("com.norvivik") && root.getClass().getName().contains(part) ? 1 : 0;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) n += count(((ViewGroup) root).getChildAt(i), part);
        }
        return n;
    }

    @Test
    public void reattachAndDetachPutTheChatBackAndStopTheHooksWork() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int match = ViewGroup.LayoutParams.MATCH_PARENT;
        // A host chat whose content frame sits in a vertical layout and whose footer keeps a
        // bottom margin of its own.
        LinearLayout chatRoot = new LinearLayout(activity);
        LinearLayout frame = new LinearLayout(activity);
        frame.setOrientation(LinearLayout.VERTICAL);
        ChattingScrollLayout scroll = new ChattingScrollLayout(activity);
        ChattingUI.ChattingContent content = new ChattingUI.ChattingContent(activity);
        content.addView(new ChattingUI.ScrollControlRecyclerView(activity));
        scroll.addView(content);
        // Weight 1 with zero height gives the scroll area all the height the footer leaves, and
        // the footer wraps its 48 px edit box.
        frame.addView(scroll, new LinearLayout.LayoutParams(match, 0, 1));
        ChattingUI.ChatFooter footer = new ChattingUI.ChatFooter(activity);
        footer.addView(new EditText(activity), new LinearLayout.LayoutParams(match, 48));
        LinearLayout.LayoutParams footerLp = new LinearLayout.LayoutParams(match, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The footer's own 5 px margin is the one later passes read, yet the content frame's
        // margin must still end at 0.
        footerLp.bottomMargin = 5;
        frame.addView(footer, footerLp);
        chatRoot.addView(frame, new LinearLayout.LayoutParams(match, 0, 1));
        FrameLayout screen = new FrameLayout(activity);
        screen.addView(chatRoot);
        ActionBarContainer bar = new ActionBarContainer(activity);
        Toolbar toolbar = new Toolbar(activity);
        TextView title = new TextView(activity);
        title.setText("anna");
        toolbar.addView(title);
        bar.addView(toolbar);
        // The toolbar container is pinned to the top at 112 px high; the chip, pills and glass
        // layer are looked for under it.
        screen.addView(bar, new FrameLayout.LayoutParams(match, 112, Gravity.TOP));
        activity.setContentView(screen);
        idle(100);
        // Taken after 100 ms of idling, this is the footer's untouched padding, which detach must
        // restore.
        int basePadding = footer.getPaddingBottom();

        ChatGlassHook.attach(activity);
        // The first pass, before the footer's margins are known, already leaves the content
        // frame without a bottom margin, and so do later passes with the footer's own margin.
        while (count(bar, "GlassChipView") == 0) shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(0, ((LinearLayout.LayoutParams) frame.getLayoutParams()).bottomMargin);
        idle(600);
        assertEquals(0, ((LinearLayout.LayoutParams) frame.getLayoutParams()).bottomMargin);
        // Padding and pill count after styling form the baseline that the second attach must leave
        // unchanged.
        int styledPadding = footer.getPaddingBottom();
        int pills = count(bar, "liquid");
        assertTrue(pills > 0);
        assertEquals(1, count(bar, "GlassLayerView"));

        // A second attach on the same screen replaces the first hook, whose footer-glass retry
        // then runs after its destroy.
        ChatGlassHook.attach(activity);
        // 1500 ms lets the replaced hook's delayed retry run; unchanged padding shows it did not
        // pad the footer again, and the equal counts show no second set of pills or a second glass
        // layer.
        idle(1500);
        assertEquals(styledPadding, footer.getPaddingBottom());
        assertEquals(pills, count(bar, "liquid"));
        assertEquals(1, count(bar, "GlassLayerView"));

        ChatGlassHook.detach(activity);
        // 2000 ms covers delayed work; a count of 0 for "norvivik" means no module view of any
        // kind remains, since every class name under com.norvivik contains that word.
        idle(2000);
        assertEquals(basePadding, footer.getPaddingBottom());
        assertNull(footer.getBackground());
        assertEquals(0, count(screen, "norvivik"));
    }
}
