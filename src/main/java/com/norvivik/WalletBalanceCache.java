/*
 * Reads the wallet balance shown on two hooked screens and caches it, with a timestamp, in the
 * "norvivik" preferences. install hooks onResume on both activity classes through Xposed. On
 * each resume, if the balance card setting is on, two delayed scans of the window's view tree are
 * scheduled. capture walks the tree collecting short texts, prefers an amount with a currency
 * sign, and accepts a plain two-decimal amount only alongside a wallet word. value and time read
 * the cached pair back, giving an empty string and 0 on failure.
 */
package com.norvivik;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

import java.util.regex.Pattern;

final class WalletBalanceCache {
    private static final String TAG = "NorviVikWallet";
    private static final String PREFS = "norvivik";
    static final String KEY_VALUE = "wallet_balance_value";
    static final String KEY_TIME = "wallet_balance_time";
    private static final String MALL_UI = "com.tencent.mm.plugin.mall.ui.MallIndexUIv2";
    private static final String UI_HOST = "com.tencent.mm.framework.app.UIPageFragmentActivity";
    /**
     * Matches amounts such as "¥1,234.5": a half- or full-width yen sign, an optional space,
     * digits with commas, and at most two decimals.
     */
    private static final Pattern MONEY_SYMBOL = Pattern.compile("^[¥￥]\\s?[0-9][0-9,]*(\\.[0-9]{1,2})?$");
    /**
     * Needs exactly two decimals, as in "1,234.50", so bare integers such as counts are not taken
     * as money.
     */
    private static final Pattern MONEY_PLAIN = Pattern.compile("^[0-9][0-9,]*\\.[0-9]{2}$");

    private WalletBalanceCache() {}

    static void install(ClassLoader classLoader) {
        // Each class is hooked on its own, so one that is missing only skips that hook.
        hookResume(classLoader, UI_HOST);
        hookResume(classLoader, MALL_UI);
        Log.i(TAG, "wallet cache hooked");
    }

    private static void hookResume(ClassLoader classLoader, String className) {
        try {
            XposedHelpers.findAndHookMethod(className, classLoader, "onResume", new XC_MethodHook() {
                @Override protected void afterHookedMethod(MethodHookParam param) {
                    try {
                        if (!(param.thisObject instanceof Activity)) return;
                        Activity activity = (Activity) param.thisObject;
                        // The setting is read on every resume, so turning it off stops new
                        // captures without reinstalling hooks.
                        if (!HookConfig.balanceCardEnabled(activity)) return;
                        View root = activity.getWindow().getDecorView();
                        // Scan twice, since the balance may be filled in after the page appears.
                        root.postDelayed(new Runnable() { @Override public void run() { capture(activity, root); } }, 900L);
                        root.postDelayed(new Runnable() { @Override public void run() { capture(activity, root); } }, 2200L);
                    } catch (Throwable throwable) {
                        Log.w(TAG, "resume hook failed", throwable);
                    }
                }
            });
        } catch (Throwable throwable) {
            // Thrown when the class or its onResume method cannot be found in this process.
            Log.i(TAG, "skip " + className + ": " + throwable);
        }
    }

    static void capture(Context context, View root) {
        try {
            Texts texts = new Texts();
            collect(root, texts, 0);
            // A plain number only counts as a balance when a wallet word is on the same screen.
            String value = texts.symbolMoney != null ? texts.symbolMoney : (texts.sawWalletWord ? texts.plainMoney : null);
            if (value != null) {
                String oldValue = value(context);
                long oldTime = time(context);
                long now = System.currentTimeMillis();
                boolean changed = !value.equals(oldValue);
                // The cache is rewritten when the value changed or the stored time is over 20
                // seconds old. For example, the same value seen 25 s later only refreshes the
                // time, while at 10 s nothing is written.
                if (changed || (now - oldTime) > 20000L) {
                    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                            .edit().putString(KEY_VALUE, value).putLong(KEY_TIME, now).apply();
                    if (changed) Log.i(TAG, "balance cached: " + value);
                }
            }
        } catch (Throwable throwable) {
            Log.w(TAG, "capture failed", throwable);
        }
    }

    private static CharSequence textOf(View view) {
        if (view instanceof TextView) return ((TextView) view).getText();
        // Views that are not TextView are asked for getText by reflection; a missing method or a
        // result that is not text gives null.
        try { Object o = XposedHelpers.callMethod(view, "getText"); return o instanceof CharSequence ? (CharSequence) o : null; } catch (Throwable ignored) { return null; }
    }

    private static void collect(View view, Texts texts, int depth) {
        // The depth limit of 30 bounds recursion on deep view trees.
        if (view == null || depth > 30) return;
        CharSequence sequence = textOf(view);
        // Only texts of 1 to 23 characters, measured before trimming, are checked, which skips
        // long labels and paragraphs.
        if (sequence != null && sequence.length() > 0 && sequence.length() < 24) {
            String text = sequence.toString().trim();
            if (text.contains("零钱") || text.contains("钱包")) texts.sawWalletWord = true;
            if (texts.sample.length() < 400) texts.sample.append(text).append('|');
            // The first text of each kind in depth-first order is kept, and later matches are
            // ignored.
            if (texts.symbolMoney == null && MONEY_SYMBOL.matcher(text).matches()) texts.symbolMoney = text;
            else if (texts.plainMoney == null && MONEY_PLAIN.matcher(text).matches()) texts.plainMoney = text;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts, depth + 1);
        }
    }

    /**
     * Collects one scan's results; a new instance is made for each capture call.
     */
    private static final class Texts {
        String symbolMoney;
        String plainMoney;
        boolean sawWalletWord;
        final StringBuilder sample = new StringBuilder();
    }

    static String value(Context context) {
        // An empty string means nothing has been cached yet or the read failed.
        try { return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_VALUE, ""); } catch (Throwable ignored) { return ""; }
    }

    static long time(Context context) {
        try { return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_TIME, 0L); } catch (Throwable ignored) { return 0L; }
    }
}
