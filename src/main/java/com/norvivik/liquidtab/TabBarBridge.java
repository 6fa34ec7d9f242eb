package com.norvivik.liquidtab;

import android.util.Log;
import android.view.View;

import com.norvivik.HomeGlassHook;

import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Method;

/**
 * Hooks the host's bottom tab view's setTo(int). A programmatic switch to tab 0 keeps the tab that
 * HomeGlassHook remembers, when it remembers one; after the switch HomeGlassHook learns the tab
 * and recolours the view. Both run in one intercept, so the order of hooks cannot drop either.
 */
final class TabBarBridge {
    private TabBarBridge() {}

    static void install(HostApp host, ClassLoader loader) throws NoSuchMethodException {
        Class<?> tabClass = XposedHelpers.findClass(host.bottomTabClass, loader);
        Method setTo = tabClass.getDeclaredMethod("setTo", int.class);
        LiquidGlassModule.hookIntercept(setTo, new LiquidGlassModule.InterceptCallback() {
            @Override public Object intercept(LiquidGlassModule.Chain chain) throws Throwable {
                View view = (View) chain.getThisObject();
                int tab = (Integer) chain.getArg(0);
                if (tab == 0) {
                    int keep = HomeGlassHook.tabToKeepOnProgrammaticZero(view);
                    if (keep != -1) {
                        Log.i("NorviVikTab", "setTo 0 kept at " + keep);
                        tab = keep;
                        chain.getArgs().set(0, tab);
                    }
                }
                Object result = chain.proceed();
                HomeGlassHook.onBottomTab(tab);
                HomeGlassHook.applyBottomTabTheme(view, tab);
                return result;
            }
        });
    }
}
