/*
 * Installs LiquidTabHook and drives the host's bottom tab view through setTo, checking the current
 * tab and that the tints follow M3Theme's colour scheme. After HomeGlassHook.onLauncherPause, a
 * setTo(0) leaves the remembered tab in place, while a nonzero tab still switches.
 */
package com.norvivik;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.norvivik.liquidtab.LiquidTabHook;
import com.norvivik.m3.M3ColorScheme;
import com.norvivik.m3.M3Theme;
import com.tencent.mm.ui.LauncherUIBottomTabView;

import de.robv.android.xposed.XposedBridge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TabBarBridgeTest {
    @After
    public void unhook() {
        // The hook stays installed on the bridge until cleared, so later tests would see it.
        XposedBridge.unhookAll();
    }

    @Test
    public void tabSwitchReachesHomeGlassHookAndProgrammaticZeroKeepsTheRememberedTab() {
        Context context = RuntimeEnvironment.getApplication();
        LiquidTabHook.install(TabBarBridgeTest.class.getClassLoader());
        LauncherUIBottomTabView tabs = new LauncherUIBottomTabView(context);
        M3ColorScheme scheme = M3Theme.colors(context);

        tabs.setTo(2);
        assertEquals(2, tabs.current);
        assertEquals(scheme.primary, tabs.m);
        assertEquals(scheme.primary, tabs.g.f.getCurrentTextColor());
        assertEquals(scheme.onSurfaceVariant, tabs.f.f.getCurrentTextColor());

        // Away from the launcher, the host's programmatic return to tab 0 keeps tab 2.
        HomeGlassHook.onLauncherPause();
        tabs.setTo(0);
        assertEquals(2, tabs.current);

        // Only a return to tab 0 is held back after the pause; tab 1 is applied and takes the
        // primary tint.
        tabs.setTo(1);
        assertEquals(1, tabs.current);
        assertEquals(scheme.primary, tabs.h.f.getCurrentTextColor());
    }
}
