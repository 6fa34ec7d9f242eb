/*
 * Installs the bottom navigation bridge for the WeChat host through the given class loader, and
 * logs success or failure without rethrowing.
 */
package com.norvivik.liquidtab;

import android.util.Log;

public final class LiquidTabHook {
    private LiquidTabHook() {}

    public static void install(ClassLoader loader) {
        // Catching Throwable stops a failed install, including errors, from reaching the caller.
        try {
            TabBarBridge.install(HostApp.WECHAT, loader);
            Log.i("NorviVikTab", "bottom nav bridge installed");
        } catch (Throwable throwable) {
            Log.e("NorviVikTab", "bottom nav bridge failed", throwable);
        }
    }
}
