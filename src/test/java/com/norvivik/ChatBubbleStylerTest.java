/*
 * Robolectric tests that drive ChatBubbleStyler over a hand-built message list and over a
 * ChattingUI screen, then check the drawables, backgrounds, outline clipping and text colour it
 * leaves on the views. Each test writes HookConfig keys into the shared preferences before attach
 * and idles the main looper so the styler's posted work runs. The first test also checks that
 * detach hands back the exact drawable instances it replaced, and the second checks that later
 * setting changes reach views that are already styled.
 */
package com.norvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ChatBubbleStylerTest {
    /** The host's message list, found by its class name. */
    public static class ScrollControlRecyclerView extends FrameLayout {
        public ScrollControlRecyclerView(Context context) { super(context); }
    }

    /** A host sticker view, found by its class name. */
    public static class EmojiImageView extends ImageView {
        public EmojiImageView(Context context) { super(context); }
    }

    /**
     * Sets the drawable and a square size-by-size FrameLayout slot shifted right by left pixels,
     * then returns the same view so each row can be built in one expression; the params must be
     * set before the cast reads leftMargin.
     */
    private static ImageView image(ImageView view, Drawable drawable, int left, int size) {
        view.setImageDrawable(drawable);
        view.setLayoutParams(new FrameLayout.LayoutParams(size, size));
        ((FrameLayout.LayoutParams) view.getLayoutParams()).leftMargin = left;
        return view;
    }

    @Test
    public void stylingRoundsAvatarAndStickersAndDetachRestoresTheDrawables() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Native list is off and bubble style, round avatar and sticker rounding are on; commit
        // writes synchronously, so attach already sees these values.
        activity.getSharedPreferences(HookConfig.PREFS, 0).edit()
                .putBoolean(HookConfig.KEY_NATIVE_LIST, false).putBoolean(HookConfig.KEY_BUBBLE_STYLE, true)
                .putBoolean(HookConfig.KEY_ROUND_AVATAR, true).putBoolean(HookConfig.KEY_STICKER_ROUND, true).commit();
        float density = activity.getResources().getDisplayMetrics().density;
        // Sizes are given in dp and turned into pixels so the assertions hold at any density: at
        // density 2 the avatar is 80 px, a sticker is 200 px, and stickers start 160 px from the
        // row's left edge.
        int avatarSize = Math.round(40 * density), stickerSize = Math.round(100 * density);
        Drawable face = new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        Drawable still = new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        // An empty AnimationDrawable serves as the animated sticker, whose drawable the styler
        // must leave in place.
        AnimationDrawable moving = new AnimationDrawable();
        ScrollControlRecyclerView list = new ScrollControlRecyclerView(activity);
        FrameLayout row = new FrameLayout(activity), animatedRow = new FrameLayout(activity);
        ImageView avatar = image(new ImageView(activity), face, 0, avatarSize);
        ImageView sticker = image(new EmojiImageView(activity), still, avatarSize * 2, stickerSize);
        ImageView animated = image(new EmojiImageView(activity), moving, avatarSize * 2, stickerSize);
        row.addView(avatar);
        row.addView(sticker);
        animatedRow.addView(animated);
        list.addView(row);
        list.addView(animatedRow);
        activity.setContentView(list);
        // The exact 1080x1920 measure and layout give every view real bounds before attach runs.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);

        ChatBubbleStyler.attach(activity);
        // Assertions come after 300 ms of looper time, so any styling that is posted or delayed
        // within that window has already run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        // The avatar is both wrapped in an oval clip drawable and clipped by its outline.
        assertTrue(avatar.getDrawable() instanceof OvalClipDrawable);
        assertTrue(avatar.getClipToOutline());
        Drawable rounded = sticker.getDrawable();
        assertTrue(rounded instanceof RoundedRectClipDrawable);
        // The sticker wrapper must hold the very same drawable instance, because detach hands that
        // instance back below; its corner radius is 10 dp.
        assertSame(still, ((RoundedRectClipDrawable) rounded).getWrappedDrawable());
        assertTrue(((RoundedRectClipDrawable) rounded).hasRadius(10 * density));
        // An animated sticker keeps its own drawable and is clipped by its outline instead.
        assertSame(moving, animated.getDrawable());
        assertTrue(animated.getClipToOutline());

        ChatBubbleStyler.detach(activity);

        // Detach must restore each original instance and turn outline clipping back off on every
        // view it turned it on for.
        assertSame(face, avatar.getDrawable());
        assertFalse(avatar.getClipToOutline());
        assertSame(still, sticker.getDrawable());
        assertSame(moving, animated.getDrawable());
        assertFalse(animated.getClipToOutline());
    }

    @Test
    public void settingChangesReachStyledBubblesAndTurnedOffMediaBubblesStayOff() {
        // The extras feed the test ChattingUI activity, which builds one text row and one sticker
        // row from the messages array.
        android.content.Intent intent = new android.content.Intent().putExtra("Chat_User", "anna")
                .putExtra("messages", new String[]{"hi", "[sticker]"});
        Activity chat = Robolectric.buildActivity(com.tencent.mm.ui.chatting.ChattingUI.class, intent).setup().get();
        android.content.SharedPreferences prefs = chat.getSharedPreferences(HookConfig.PREFS, 0);
        prefs.edit().putBoolean(HookConfig.KEY_NATIVE_LIST, false).putBoolean(HookConfig.KEY_BUBBLE_STYLE, true)
                .putBoolean(HookConfig.KEY_MEDIA_BUBBLE, true).putBoolean(HookConfig.KEY_CHAT_TEXT_WHITE, false).commit();
        // The TextView sits inside the second child of row 0; the sticker is the second child of
        // row 1, and its background is what takes the bubble.
        ViewGroup messages = ((com.tencent.mm.ui.chatting.ChattingUI) chat).messages;
        android.widget.TextView text = (android.widget.TextView)
                ((ViewGroup) ((ViewGroup) messages.getChildAt(0)).getChildAt(1)).getChildAt(0);
        View sticker = ((ViewGroup) messages.getChildAt(1)).getChildAt(1);

        ChatBubbleStyler.attach(chat);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // After attach and one second of looper time, the media-bubble setting has given the
        // sticker a BubbleDrawable background.
        assertTrue(sticker.getBackground() instanceof BubbleDrawable);

        // Turning white text on reaches the bubble that is already styled.
        prefs.edit().putBoolean(HookConfig.KEY_CHAT_TEXT_WHITE, true).commit();
        // Only the preference changes here; with no new attach, 700 ms of looper time later the
        // already-styled text must be white.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(android.graphics.Color.WHITE, text.getCurrentTextColor());

        // Turning media bubbles off takes the sticker's bubble down, and a later layout of it
        // does not bring the bubble back.
        prefs.edit().putBoolean(HookConfig.KEY_MEDIA_BUBBLE, false).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertFalse(sticker.getBackground() instanceof BubbleDrawable);
        // Widening the sticker by 10 px forces a new layout pass, and idling runs whatever that
        // pass posted, yet the bubble must stay off.
        sticker.layout(sticker.getLeft(), sticker.getTop(), sticker.getRight() + 10, sticker.getBottom());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sticker.getBackground() instanceof BubbleDrawable);
        // Detach ends the styling so nothing from this screen runs on after the test.
        ChatBubbleStyler.detach(chat);
    }
}
