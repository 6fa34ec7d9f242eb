/*
 * Runs the module end to end inside Robolectric. It seeds the host database, commits the module's
 * settings, and then loads the module through XposedBridge as if the host package were starting.
 * Each host screen is then built as an activity, and the main looper is idled for a set time so
 * the module's posted and delayed work can run before the asserts. printModuleViews and the final
 * log loop print what the module added, so a run also serves as a readable trace. Hooks are global
 * to the bridge, so the After method clears them for later test classes.
 */
package com.norvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.mm.plugin.mall.ui.MallIndexUIv2;
import com.tencent.mm.ui.LauncherUI;
import com.tencent.mm.ui.chatting.ChattingUI;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The start: plays the framework's and the host's part. It loads the module from
 * assets/xposed_init into the stand-in host, opens the home screen, switches to the contacts tab,
 * opens a chat and the wallet, and prints what the module did. Run it with
 * {@code mvn -q test -Dtest=ModuleStartTest}.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleStartTest {
    @After
    public void unhook() {
        // Without this, the hooks installed by loadModule would still fire in later tests that
        // build the same host classes.
        XposedBridge.unhookAll();
    }

    private static void idle(long millis) {
        // idleFor moves the paused main looper's clock forward and runs each task due within that
        // time, including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Prints each view of the module's own classes under the root. */
    private static void printModuleViews(String screen, View view) {
        // The prefix also matches subpackages such as com.norvivik.liquid.
        if (view.getClass().getName().startsWith("com.norvivik")) {
            System.out.println(screen + " view " + view.getClass().getSimpleName() + " visible=" + (view.getVisibility() == View.VISIBLE));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printModuleViews(screen, ((ViewGroup) view).getChildAt(i));
        }
    }

    private static String rowTitle(android.widget.ListView list, int position) {
        // A fresh row view is built with no view to reuse, and its first child is read as the
        // title TextView.
        return ((android.widget.TextView) ((ViewGroup) list.getAdapter().getView(position, null, list)).getChildAt(0)).getText().toString();
    }

    @Test
    public void startsInTheHostAndRestylesHomeChatAndWallet() throws Throwable {
        HomePagesTest.seedHost();
        // commit writes synchronously, so the values are in place when the module reads its
        // settings during load.
        RuntimeEnvironment.getApplication().getSharedPreferences(HookConfig.PREFS, 0).edit()
                .putBoolean(HookConfig.KEY_NATIVE_LIST, false).putBoolean(HookConfig.KEY_BUBBLE_STYLE, true)
                .putBoolean(HookConfig.KEY_ROUND_AVATAR, true).putBoolean(HookConfig.KEY_STICKER_ROUND, true)
                .putBoolean(HookConfig.KEY_BALANCE_CARD, true).commit();
        XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam();
        param.packageName = "com.tencent.mm";
        // The test's class loader also holds the host classes, so the hooks resolve against the
        // same classes the activities below use.
        param.classLoader = ModuleStartTest.class.getClassLoader();
        XposedBridge.loadModule(ModuleStartTest.class.getClassLoader(), param);

        LauncherUI home = Robolectric.buildActivity(LauncherUI.class).setup().get();
        idle(3000);
        View decor = home.getWindow().getDecorView();
        printModuleViews("home", decor);
        assertEquals(View.GONE, Ui.findByClass(decor, "androidx.appcompat.widget.ActionBarContainer").getVisibility());
        // The bar colours leave the home screen laid out under the status bar, and each shown
        // chip has one shown liquid pill.
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0);
        // The first chip's parent is taken as the overlay that holds both the chips and the pills.
        ViewGroup overlay = (ViewGroup) Ui.findByClass(decor, GlassChipView.class.getName()).getParent();
        int chips = 0, pills = 0;
        for (int i = 0; i < overlay.getChildCount(); i++) {
            View child = overlay.getChildAt(i);
            // Hidden children and children not yet laid out count for neither side.
            if (child.getVisibility() != View.VISIBLE || child.getWidth() <= 0) continue;
            if (child instanceof GlassChipView) chips++;
            if (child.getClass().getName().startsWith("com.norvivik.liquid")) pills++;
        }
        assertEquals(chips, pills);
        // The category page shows the host's device and note rows, clicks the note row and
        // long-presses through to the host's conversation menu.
        android.widget.ListView page = (android.widget.ListView) Ui.findByClass(
                Ui.findByClass(decor, "com.norvivik.HomeCategoryPage"), android.widget.ListView.class.getName());
        assertEquals("Windows 微信已登录", rowTitle(page, 2));
        assertEquals("购物清单", rowTitle(page, 3));
        // Clicking the note row at position 3 must start the pinned note activity, which is read
        // back from the activity's started intents.
        page.performItemClick(null, 3, 0);
        assertEquals("com.tencent.mm.plugin.notes.ui.PinnedNoteUI", shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Position 5 is expected to be anna's conversation, and a consumed long press shows the
        // host's dialog titled with that username.
        assertTrue(page.getOnItemLongClickListener().onItemLongClick(page, null, 5, 0));
        assertEquals("anna", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        home.tabs.setTo(1);
        // Switching to tab 1 is given 600 ms for the module to swap in its contacts page.
        idle(600);
        View contacts = Ui.findByClass(decor, "com.norvivik.M3ContactsPage");
        printModuleViews("contacts tab", decor);
        assertEquals(View.VISIBLE, contacts.getVisibility());
        assertEquals(View.GONE, Ui.findByClassContains(decor, "TaskBarContainer").getVisibility());

        // The second message is the sticker placeholder, which the asserts below expect to be
        // drawn through a rounded rectangle clip.
        Intent chat = new Intent().putExtra("Chat_User", "anna").putExtra("messages", new String[]{"hi", "[sticker]"});
        ChattingUI chatting = Robolectric.buildActivity(ChattingUI.class, chat).setup().get();
        idle(3000);
        printModuleViews("chat", chatting.getWindow().getDecorView());
        assertNotNull(Ui.findByClassContains(chatting.getWindow().getDecorView(), "LiquidGlassPanel"));
        ViewGroup first = (ViewGroup) chatting.messages.getChildAt(0), second = (ViewGroup) chatting.messages.getChildAt(1);
        // The avatar is clipped to an oval and the sticker to a rounded rectangle.
        assertTrue(((android.widget.ImageView) first.getChildAt(0)).getDrawable() instanceof OvalClipDrawable);
        assertTrue(((android.widget.ImageView) second.getChildAt(1)).getDrawable() instanceof RoundedRectClipDrawable);

        MallIndexUIv2 wallet = Robolectric.buildActivity(MallIndexUIv2.class, new Intent().putExtra("balance", "¥12.30")).setup().get();
        idle(2500);
        // The balance extra is expected to be cached for this wallet activity after the module's
        // delayed read.
        assertEquals("¥12.30", WalletBalanceCache.value(wallet));
        System.out.println("wallet balance cached: " + WalletBalanceCache.value(wallet));

        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only log tags starting with NorviVik are printed, which keeps framework noise out of
            // the trace.
            if (item.tag.startsWith("NorviVik")) System.out.println(item.tag + ": " + item.msg);
        }
    }
}
