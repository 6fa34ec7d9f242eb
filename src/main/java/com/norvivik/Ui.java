package com.norvivik;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import java.lang.reflect.Method;

/**
 * View-tree and sizing helpers shared by the hooks.
 */
final class Ui {
    private Ui() {}

    /** dp to px, rounded, for the context's display. */
    static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** True when the context's configuration is in night mode. */
    static boolean isNight(Context context) {
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    /** Depth-first search (root first) for a view whose class name is exactly className; null when none. */
    static View findByClass(View root, String className) {
        return find(root, className, true);
    }

    /** Depth-first search (root first) for a view whose class name contains part; null when none. */
    static View findByClassContains(View root, String part) {
        return find(root, part, false);
    }

    private static View find(View view, String name, boolean exact) {
        if (view == null) return null;
        String cls = view.getClass().getName();
        if (exact ? cls.equals(name) : cls.contains(name)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), name, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first direct child of parent whose tag is this very object; null when none. */
    static View childTagged(ViewGroup parent, Object tag) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i).getTag() == tag) return parent.getChildAt(i);
        }
        return null;
    }

    /** Status bar height: the decor's top system-bar inset, else the system dimension. */
    static int statusBarHeight(View decor) {
        WindowInsets insets = decor.getRootWindowInsets();
        if (insets != null) {
            int top = insets.getInsets(WindowInsets.Type.statusBars()).top;
            if (top > 0) return top;
        }
        return statusBarHeight(decor.getContext());
    }

    /** The platform's status bar height resource, 0 when it has none. */
    static int statusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id == 0 ? 0 : context.getResources().getDimensionPixelSize(id);
    }

    /** Makes the view's background transparent; null-safe. */
    static void transparent(View view) {
        if (view != null) view.setBackgroundColor(Color.TRANSPARENT);
    }

    /** Drops the action bar container's own, stacked and split backgrounds; null-safe. */
    static void clearActionBarBackground(View actionBar) {
        if (actionBar == null) return;
        actionBar.setBackground(null);
        for (String name : new String[] {"setPrimaryBackground", "setStackedBackground", "setSplitBackground"}) {
            try {
                Method m = actionBar.getClass().getMethod(name, android.graphics.drawable.Drawable.class);
                m.invoke(actionBar, (Object) null);
            } catch (ReflectiveOperationException ignored) {
                // Not an androidx ActionBarContainer: the plain background is all there is.
            }
        }
    }
}
