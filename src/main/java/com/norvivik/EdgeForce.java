/*
 * Makes an activity's window draw edge to edge, with transparent system bars, no decor fitting and
 * layout-fullscreen flags. apply() sets the window and decor state, then walks the whole view
 * tree. For each view whose runtime class name matches the wrapper layout, it resets fields by
 * reflection, keeps only a bottom inset padding and switches its status-bar strategy. Failures are
 * swallowed or logged so the host activity keeps running.
 */
package com.norvivik;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowInsets;

import java.lang.reflect.Field;

final class EdgeForce {
    private EdgeForce() {
    }

    static void apply(Activity activity) {
        if (activity == null) return;
        try {
            Window w = activity.getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // setDecorFitsSystemWindows exists only from API 30.
            if (Build.VERSION.SDK_INT >= 30) w.setDecorFitsSystemWindows(false);
            w.setStatusBarColor(Color.TRANSPARENT);
            w.setNavigationBarColor(Color.TRANSPARENT);
            if (Build.VERSION.SDK_INT >= 29) {
                // Turning off contrast enforcement stops the system from drawing a scrim behind
                // the now transparent bars.
                w.setStatusBarContrastEnforced(false);
                w.setNavigationBarContrastEnforced(false);
            }
            View decor = w.getDecorView();
            decor.setFitsSystemWindows(false);
            // From API 30, LAYOUT_HIDE_NAVIGATION is left out; older versions also lay out behind
            // the navigation bar.
            decor.setSystemUiVisibility(Build.VERSION.SDK_INT >= 30
                    ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    : View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            applyWrappers(decor);
        } catch (Throwable ignored) {
            // Best effort; never crash the host activity.
        }
    }

    private static void applyWrappers(View root) {
        if (root == null) return;
        // Exact class-name match, so subclasses of the wrapper are not handled.
        if ("com.tencent.mm.ui.widget.EdgeToEdgeWrapperLayout".equals(root.getClass().getName())) {
            applyWrapper(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            // Recurses into every child, including those of a matched wrapper, so nested wrappers
            // are found too.
            for (int i = 0; i < g.getChildCount(); i++) applyWrappers(g.getChildAt(i));
        }
    }

    private static void applyWrapper(View wrapper) {
        try {
            // Reads the four fields only to log their values before they are changed.
            Object h = getField(wrapper, "h");
            Object i = getField(wrapper, "i");
            Object m = getField(wrapper, "m");
            Object f = getField(wrapper, "f1484n");
            android.util.Log.i("NorviVikEdge", "wrapper before h=" + h
                    + " i=" + i + " m=" + m + " f=" + f + " pad=" + wrapper.getPaddingTop());
            // Sets three fields to 0 and the fourth to true; setField walks superclasses and does
            // nothing if a field is absent.
            setField(wrapper, "h", 0);
            setField(wrapper, "i", 0);
            setField(wrapper, "m", 0);
            setField(wrapper, "f1484n", true);
            // Keeps an existing bottom padding. Only when it is 0 is the navigation-bar inset
            // read, from the type-based API on 30+ or the deprecated system-window inset below.
            // Top, left and right padding become 0.
            int inset = wrapper.getPaddingBottom();
            if (inset == 0) {
                WindowInsets insets = wrapper.getRootWindowInsets();
                if (insets != null) {
                    if (Build.VERSION.SDK_INT >= 30) {
                        inset = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
                    } else {
                        //noinspection deprecation
                        inset = insets.getSystemWindowInsetBottom();
                    }
                }
            }
            wrapper.setPadding(0, 0, 0, inset);
            try {
                // The enum type comes from the public statusBarStrategy field, and its constant d
                // is passed to the setter; any reflective failure skips only this step.
                Class<?> enumClass = wrapper.getClass().getField("statusBarStrategy").getType();
                Object value = enumClass.getField("d").get(null);
                wrapper.getClass().getMethod("setStatusBarStrategy", enumClass).invoke(wrapper, value);
            } catch (Throwable ignored) {
            }
            wrapper.invalidate();
        } catch (Throwable t) {
            android.util.Log.e("NorviVikEdge", "applyWrapper failed " + wrapper.getClass().getName(), t);
        }
    }

    /**
     * Searches the runtime class and then each superclass, since getDeclaredField sees one class
     * only. Returns null both when the field is missing and when reading fails, so null does not
     * tell these apart.
     */
    private static Object getField(Object o, String name) {
        Class<?> c = o.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Same superclass walk. A missing field or a failed set, such as a type mismatch, is ignored
     * silently; boxed values are unwrapped for primitive fields.
     */
    private static void setField(Object o, String name, Object value) {
        Class<?> c = o.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(o, value);
                return;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            } catch (Throwable ignored) {
                return;
            }
        }
    }
}
