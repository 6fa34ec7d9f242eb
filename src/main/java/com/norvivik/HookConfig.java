/*
 * Holds the settings shared between the hooked app and the companion package com.example.norvivik,
 * stored in the local SharedPreferences file norvivik. installReceiver registers one broadcast
 * receiver per process: a QUERY broadcast is answered with a STATE broadcast carrying every
 * current value, and a CONFIG broadcast overwrites every key at once, then calls M3Theme.refresh
 * and the Runnable given to setOnChange. Most getters read the local file first, then fall back to
 * the companion package's settings file through XSharedPreferences, then to a hard default. Once a
 * CONFIG broadcast has been stored, all keys exist locally and the fallback is no longer reached.
 */
package com.norvivik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.norvivik.m3.M3Theme;

import java.util.concurrent.atomic.AtomicBoolean;

public final class HookConfig {
    /**
     * Local preferences file name; every read and write opens it with mode 0, the private mode.
     */
    static final String PREFS = "norvivik";
    static final String KEY_GLASS = "glass";
    static final String KEY_NATIVE_LIST = "native_list";
    static final String KEY_COLOR_MONET = "color_monet";
    static final String KEY_COLOR_SEED = "color_seed";
    static final String KEY_MESSAGE_TIME = "message_time";
    static final String KEY_MEDIA_BUBBLE = "media_bubble";
    static final String KEY_ROUND_AVATAR = "round_avatar";
    static final String KEY_BALANCE_CARD = "balance_card";
    static final String KEY_BUBBLE_TAIL = "bubble_tail";
    static final String KEY_CHAT_TEXT_WHITE = "chat_text_white";
    static final String KEY_RED_PACKET_ICON = "red_packet_icon";
    static final String KEY_STICKER_ROUND = "sticker_round";
    static final String KEY_BUBBLE_STYLE = "bubble_style";
    static final String KEY_BUBBLE_COLOR = "bubble_color";
    static final String KEY_BUBBLE_GLASS = "bubble_glass";
    static final String KEY_BUBBLE_GLASS_TINT = "bubble_glass_tint";
    static final String KEY_BUBBLE_NO_RIM = "bubble_no_rim";
    static final String KEY_BUBBLE_GLASS_TINT_COLOR = "bubble_glass_tint_color";
    static final String KEY_GLASS_BLUR = "glass_blur_dp";
    static final String KEY_GLASS_REFRACTION = "glass_refraction_dp";
    static final String KEY_GLASS_AMOUNT = "glass_amount_pct";
    static final String KEY_GLASS_WASH = "glass_wash_alpha";
    static final String KEY_GLASS_SATURATION = "glass_saturation_pct";
    static final String KEY_UNIFIED_LIST = "unified_list";
    /**
     * CONFIG carries a full settings snapshot to store, QUERY asks for the current values, and
     * STATE is the reply sent to the companion package.
     */
    static final String ACTION = "com.norvivik.CONFIG";
    static final String ACTION_QUERY = "com.norvivik.QUERY";
    static final String ACTION_STATE = "com.norvivik.STATE";
    /**
     * Defaults used when neither preference file holds a key and when a CONFIG broadcast lacks an
     * extra; the glass tint colour defaults to the seed colour.
     */
    static final int DEFAULT_SEED = 0xFF07C160;
    static final int DEFAULT_BUBBLE_COLOR = 0xFF07C160;
    static final int DEFAULT_GLASS_TINT_COLOR = DEFAULT_SEED;
    static final int DEFAULT_GLASS_BLUR = 12;
    static final int DEFAULT_GLASS_REFRACTION = 38;
    static final int DEFAULT_GLASS_AMOUNT = 140;
    static final int DEFAULT_GLASS_WASH = 51;
    static final int DEFAULT_GLASS_SATURATION = 150;
    /**
     * Lets only the first call with a non-null context register; the flag is set before
     * registering, so a failed registration is not tried again by later calls.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);
    /**
     * Run on the receiver's thread after each stored CONFIG broadcast; volatile so a callback set
     * from another thread is seen.
     */
    private static volatile Runnable onChange;

    private HookConfig() {
    }

    /**
     * Replaces any earlier callback; null stops notifications.
     */
    static void setOnChange(Runnable runnable) {
        onChange = runnable;
    }

    static void installReceiver(final Context context) {
        if (context == null || !REGISTERED.compareAndSet(false, true)) return;
        try {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    // Inside onReceive, context is the parameter, which shadows the
                    // installReceiver argument; the preference reads and the reply both use it.
                    if (intent == null) return;
                    // QUERY is handled first and returns early, so a query never writes settings.
                    if (ACTION_QUERY.equals(intent.getAction())) {
                        Log.i("NorviVikCfg", "QUERY received");
                        Intent state = new Intent(ACTION_STATE);
                        // setPackage limits delivery of the reply to the companion package.
                        state.setPackage("com.example.norvivik");
                        // glass, native_list, color_monet and color_seed are read straight from
                        // the local file with these defaults; every other value goes through its
                        // getter and so may come from the fallback file.
                        state.putExtra(KEY_GLASS, context.getSharedPreferences(PREFS, 0).getBoolean(KEY_GLASS, true));
                        state.putExtra(KEY_NATIVE_LIST, context.getSharedPreferences(PREFS, 0).getBoolean(KEY_NATIVE_LIST, true));
                        state.putExtra(KEY_COLOR_MONET, context.getSharedPreferences(PREFS, 0).getBoolean(KEY_COLOR_MONET, false));
                        state.putExtra(KEY_COLOR_SEED, context.getSharedPreferences(PREFS, 0).getInt(KEY_COLOR_SEED, DEFAULT_SEED));
                        state.putExtra(KEY_MESSAGE_TIME, messageTimeEnabled(context));
                        state.putExtra(KEY_MEDIA_BUBBLE, mediaBubbleEnabled(context));
                        state.putExtra(KEY_ROUND_AVATAR, roundAvatarEnabled(context));
                        state.putExtra(KEY_BALANCE_CARD, balanceCardEnabled(context));
                        state.putExtra(KEY_BUBBLE_TAIL, bubbleTail(context));
                        state.putExtra(KEY_CHAT_TEXT_WHITE, chatTextWhite(context));
                        state.putExtra(KEY_RED_PACKET_ICON, redPacketIcon(context));
                        state.putExtra(KEY_BUBBLE_GLASS, bubbleGlass(context));
                        state.putExtra(KEY_BUBBLE_GLASS_TINT, bubbleGlassTint(context));
                        state.putExtra(KEY_BUBBLE_NO_RIM, bubbleNoRim(context));
                        state.putExtra(KEY_BUBBLE_GLASS_TINT_COLOR, bubbleGlassTintColor(context));
                        state.putExtra(KEY_STICKER_ROUND, stickerRound(context));
                        state.putExtra(KEY_BUBBLE_STYLE, bubbleStyle(context));
                        state.putExtra(KEY_BUBBLE_COLOR, bubbleColor(context));
                        state.putExtra(KEY_GLASS_BLUR, glassBlur(context));
                        state.putExtra(KEY_GLASS_REFRACTION, glassRefraction(context));
                        state.putExtra(KEY_GLASS_AMOUNT, glassAmount(context));
                        state.putExtra(KEY_GLASS_WASH, glassWash(context));
                        state.putExtra(KEY_GLASS_SATURATION, glassSaturation(context));
                        state.putExtra(KEY_UNIFIED_LIST, unifiedList(context));
                        context.sendBroadcast(state);
                        Log.i("NorviVikCfg", "STATE sent");
                        return;
                    }
                    // Any action other than CONFIG is ignored.
                    if (!ACTION.equals(intent.getAction())) return;
                    // Every key is read with a default, so an extra missing from the broadcast
                    // replaces the stored value with that default instead of keeping it. glass and
                    // bubble_glass_tint default to true; all other booleans, native_list included,
                    // default to false.
                    boolean enabled = intent.getBooleanExtra(KEY_GLASS, true);
                    boolean nativeList = intent.getBooleanExtra(KEY_NATIVE_LIST, false);
                    boolean colorMonet = intent.getBooleanExtra(KEY_COLOR_MONET, false);
                    int colorSeed = intent.getIntExtra(KEY_COLOR_SEED, DEFAULT_SEED);
                    boolean messageTime = intent.getBooleanExtra(KEY_MESSAGE_TIME, false);
                    boolean mediaBubble = intent.getBooleanExtra(KEY_MEDIA_BUBBLE, false);
                    boolean roundAvatar = intent.getBooleanExtra(KEY_ROUND_AVATAR, false);
                    boolean balanceCard = intent.getBooleanExtra(KEY_BALANCE_CARD, false);
                    boolean bubbleTail = intent.getBooleanExtra(KEY_BUBBLE_TAIL, false);
                    boolean chatTextWhite = intent.getBooleanExtra(KEY_CHAT_TEXT_WHITE, false);
                    boolean redPacketIcon = intent.getBooleanExtra(KEY_RED_PACKET_ICON, false);
                    boolean bubbleGlass = intent.getBooleanExtra(KEY_BUBBLE_GLASS, false);
                    boolean bubbleGlassTint = intent.getBooleanExtra(KEY_BUBBLE_GLASS_TINT, true);
                    boolean bubbleNoRim = intent.getBooleanExtra(KEY_BUBBLE_NO_RIM, false);
                    int bubbleGlassTintColor = intent.getIntExtra(KEY_BUBBLE_GLASS_TINT_COLOR, DEFAULT_GLASS_TINT_COLOR);
                    boolean stickerRound = intent.getBooleanExtra(KEY_STICKER_ROUND, false);
                    boolean bubbleStyle = intent.getBooleanExtra(KEY_BUBBLE_STYLE, false);
                    int bubbleColor = intent.getIntExtra(KEY_BUBBLE_COLOR, DEFAULT_BUBBLE_COLOR);
                    int glassBlur = intent.getIntExtra(KEY_GLASS_BLUR, DEFAULT_GLASS_BLUR);
                    int glassRefraction = intent.getIntExtra(KEY_GLASS_REFRACTION, DEFAULT_GLASS_REFRACTION);
                    int glassAmount = intent.getIntExtra(KEY_GLASS_AMOUNT, DEFAULT_GLASS_AMOUNT);
                    int glassWash = intent.getIntExtra(KEY_GLASS_WASH, DEFAULT_GLASS_WASH);
                    int glassSaturation = intent.getIntExtra(KEY_GLASS_SATURATION, DEFAULT_GLASS_SATURATION);
                    boolean unified = intent.getBooleanExtra(KEY_UNIFIED_LIST, false);
                    // All values go through one editor; apply updates the in-memory copy at once
                    // and writes to disk later, so getters called right after already see the new
                    // values.
                    context.getSharedPreferences(PREFS, 0).edit()
                            .putBoolean(KEY_GLASS, enabled)
                            .putBoolean(KEY_NATIVE_LIST, nativeList)
                            .putBoolean(KEY_COLOR_MONET, colorMonet)
                            .putInt(KEY_COLOR_SEED, colorSeed)
                            .putBoolean(KEY_MESSAGE_TIME, messageTime)
                            .putBoolean(KEY_MEDIA_BUBBLE, mediaBubble)
                            .putBoolean(KEY_ROUND_AVATAR, roundAvatar)
                            .putBoolean(KEY_BALANCE_CARD, balanceCard)
                            .putBoolean(KEY_BUBBLE_TAIL, bubbleTail)
                            .putBoolean(KEY_CHAT_TEXT_WHITE, chatTextWhite)
                            .putBoolean(KEY_RED_PACKET_ICON, redPacketIcon)
                            .putBoolean(KEY_BUBBLE_GLASS, bubbleGlass)
                            .putBoolean(KEY_BUBBLE_GLASS_TINT, bubbleGlassTint)
                            .putBoolean(KEY_BUBBLE_NO_RIM, bubbleNoRim)
                            .putInt(KEY_BUBBLE_GLASS_TINT_COLOR, bubbleGlassTintColor)
                            .putBoolean(KEY_STICKER_ROUND, stickerRound)
                            .putBoolean(KEY_BUBBLE_STYLE, bubbleStyle)
                            .putInt(KEY_BUBBLE_COLOR, bubbleColor)
                            .putInt(KEY_GLASS_BLUR, glassBlur)
                            .putInt(KEY_GLASS_REFRACTION, glassRefraction)
                            .putInt(KEY_GLASS_AMOUNT, glassAmount)
                            .putInt(KEY_GLASS_WASH, glassWash)
                            .putInt(KEY_GLASS_SATURATION, glassSaturation)
                            .putBoolean(KEY_UNIFIED_LIST, unified)
                            .apply();
                    // M3Theme.refresh and then the onChange callback run only after the new values
                    // are in the local file.
                    M3Theme.refresh();
                    // Logs only some of the stored values; the glass numbers appear in the order
                    // blur/refraction/amount/wash/saturation.
                    Log.i("NorviVik", "config broadcast glass=" + enabled + " nativeList=" + nativeList
                            + " monet=" + colorMonet + " seed=#" + Integer.toHexString(colorSeed)
                            + " glassCfg=" + glassBlur + "/" + glassRefraction + "/" + glassAmount + "/" + glassWash + "/" + glassSaturation);
                    // Copied to a local so a concurrent setOnChange between the null check and the
                    // call cannot make it call null.
                    Runnable runnable = onChange;
                    if (runnable != null) runnable.run();
                }
            };
            IntentFilter filter = new IntentFilter(ACTION);
            filter.addAction(ACTION_QUERY);
            // From Android 13 the overload taking RECEIVER_EXPORTED is used so broadcasts sent by
            // other apps, such as the companion package, are delivered; older versions use the
            // two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
            Log.i("NorviVik", "config receiver registered");
        } catch (Throwable t) {
            // Any registration error is logged and swallowed, and REGISTERED stays set.
            Log.e("NorviVik", "config receiver failed", t);
        }
    }

    static boolean glassEnabled(Context context) {
        // Returns false for a null context, unlike nativeList, which returns true; the value is
        // logged on every call.
        if (context == null) return false;
        boolean enabled = context.getSharedPreferences(PREFS, 0).getBoolean(KEY_GLASS, true);
        Log.i("NorviVik", "config glass=" + enabled);
        return enabled;
    }

    static boolean messageTimeEnabled(Context context) {
        // Same lookup order as boolWithModuleFallback, but the context must be non-null because
        // the local file is opened before any check.
        android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
        if (prefs.contains(KEY_MESSAGE_TIME)) return prefs.getBoolean(KEY_MESSAGE_TIME, false);
        // Fall back to the module's own settings when the local copy lacks the key.
        try {
            de.robv.android.xposed.XSharedPreferences ms = new de.robv.android.xposed.XSharedPreferences("com.example.norvivik", "settings");
            ms.reload();
            if (ms.contains(KEY_MESSAGE_TIME)) return ms.getBoolean(KEY_MESSAGE_TIME, false);
        } catch (Throwable ignored) {}
        return false;
    }

    static boolean nativeList(Context context) {
        // A null context gives true, the same as a missing key.
        return context == null || context.getSharedPreferences(PREFS, 0).getBoolean(KEY_NATIVE_LIST, true);
    }

    /**
     * This and the getters below only bind a key to its default; the lookup order lives in
     * boolWithModuleFallback and intWithModuleFallback.
     */
    static boolean mediaBubbleEnabled(Context context) {
        return boolWithModuleFallback(context, KEY_MEDIA_BUBBLE, false);
    }

    static boolean balanceCardEnabled(Context context) {
        return boolWithModuleFallback(context, KEY_BALANCE_CARD, false);
    }

    static boolean roundAvatarEnabled(Context context) {
        return boolWithModuleFallback(context, KEY_ROUND_AVATAR, false);
    }

    /**
     * Read by HomeConversationFilter.attach each time it wraps a list.
     */
    static boolean unifiedList(Context context) {
        return boolWithModuleFallback(context, KEY_UNIFIED_LIST, false);
    }

    static boolean bubbleTail(Context context) {
        return boolWithModuleFallback(context, KEY_BUBBLE_TAIL, false);
    }

    static boolean chatTextWhite(Context context) {
        return boolWithModuleFallback(context, KEY_CHAT_TEXT_WHITE, false);
    }

    static boolean redPacketIcon(Context context) {
        return boolWithModuleFallback(context, KEY_RED_PACKET_ICON, false);
    }

    static boolean bubbleGlass(Context context) {
        return boolWithModuleFallback(context, KEY_BUBBLE_GLASS, false);
    }

    static boolean bubbleGlassTint(Context context) {
        // The only getter here that goes through the fallback helper with a default of true.
        return boolWithModuleFallback(context, KEY_BUBBLE_GLASS_TINT, true);
    }

    static boolean bubbleNoRim(Context context) {
        return boolWithModuleFallback(context, KEY_BUBBLE_NO_RIM, false);
    }

    static int bubbleGlassTintColor(Context context) {
        return intWithModuleFallback(context, KEY_BUBBLE_GLASS_TINT_COLOR, DEFAULT_GLASS_TINT_COLOR);
    }

    static boolean stickerRound(Context context) {
        return boolWithModuleFallback(context, KEY_STICKER_ROUND, false);
    }

    static boolean bubbleStyle(Context context) {
        return boolWithModuleFallback(context, KEY_BUBBLE_STYLE, false);
    }

    static int bubbleColor(Context context) {
        return intWithModuleFallback(context, KEY_BUBBLE_COLOR, DEFAULT_BUBBLE_COLOR);
    }

    public static int glassBlur(Context context) {
        return intWithModuleFallback(context, KEY_GLASS_BLUR, DEFAULT_GLASS_BLUR);
    }

    public static int glassRefraction(Context context) {
        return intWithModuleFallback(context, KEY_GLASS_REFRACTION, DEFAULT_GLASS_REFRACTION);
    }

    public static int glassAmount(Context context) {
        return intWithModuleFallback(context, KEY_GLASS_AMOUNT, DEFAULT_GLASS_AMOUNT);
    }

    public static int glassWash(Context context) {
        return intWithModuleFallback(context, KEY_GLASS_WASH, DEFAULT_GLASS_WASH);
    }

    public static int glassSaturation(Context context) {
        return intWithModuleFallback(context, KEY_GLASS_SATURATION, DEFAULT_GLASS_SATURATION);
    }

    /**
     * Resolves an int in three steps: the local file if it contains the key, then the companion
     * package's settings file, then def. Example: with no local glass_blur_dp and the companion
     * file holding 20, glassBlur returns 20; with neither, it returns 12. A null context skips
     * both files and returns def.
     */
    private static int intWithModuleFallback(Context context, String key, int def) {
        if (context != null) {
            android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
            // contains is checked first because getInt would return def for a missing key and hide
            // the fallback value.
            if (prefs.contains(key)) return prefs.getInt(key, def);
            try {
                // A fresh XSharedPreferences is built and reloaded on every call, so each fallback
                // read sees the companion file as it is now, at the cost of a file read; any error
                // here falls through to def.
                de.robv.android.xposed.XSharedPreferences ms = new de.robv.android.xposed.XSharedPreferences("com.example.norvivik", "settings");
                ms.reload();
                if (ms.contains(key)) return ms.getInt(key, def);
            } catch (Throwable ignored) {}
        }
        return def;
    }

    /**
     * Boolean counterpart of intWithModuleFallback with the same order: local file, then companion
     * settings file, then def; a null context returns def.
     */
    private static boolean boolWithModuleFallback(Context context, String key, boolean def) {
        if (context != null) {
            android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
            if (prefs.contains(key)) return prefs.getBoolean(key, def);
            try {
                de.robv.android.xposed.XSharedPreferences ms = new de.robv.android.xposed.XSharedPreferences("com.example.norvivik", "settings");
                ms.reload();
                if (ms.contains(key)) return ms.getBoolean(key, def);
            } catch (Throwable ignored) {}
        }
        return def;
    }
}
