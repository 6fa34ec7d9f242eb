package com.norvivik.liquidtab;

/** Tagged {@code Log} helpers for the whole module. */
final class LiquidTabLog {

    private static final String TAG = "NorviVikTab";

    private LiquidTabLog() {}

    static void log(int priority, String msg) {
        // priority is an android.util.Log level such as Log.INFO.
        android.util.Log.println(priority, TAG, msg);
    }

    static void logErr(String msg, Throwable t) {
        android.util.Log.e(TAG, msg, t);
    }
}
