/*
 * Stand-in for the host app's bottom tab view (the host app is not to be had): four tab items,
 * each a label (field f) and an icon (field e) with its selected and normal paints (m, n), the
 * colour fields m to w that the module writes, and setTo(tab), which runs through the framework
 * stand-in's dispatch so that hooks on it run, and selects the tab and its page.
 */
package com.tencent.mm.ui;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.robv.android.xposed.XposedBridge;

public class LauncherUIBottomTabView extends LinearLayout {
    /** One tab: its label and icon. */
    public static final class Item {
        public final TextView f;
        public final Icon e;

        Item(Context context, String label) {
            f = new TextView(context);
            f.setText(label);
            e = new Icon(context);
        }
    }

    /** A tab icon with its selected and normal paints. */
    public static final class Icon extends View {
        public final Paint m = new Paint();
        public final Paint n = new Paint();

        Icon(Context context) { super(context); }
    }

    public int m, n, o, p, q, r, s, t, u, v, w;
    public final Item f, h, g, i;
    /** The selected tab. */
    public int current;
    /** The pager that setTo switches. */
    public HomeViewPager pager;

    public LauncherUIBottomTabView(Context context) {
        super(context);
        f = add(context, "Chats");
        h = add(context, "Contacts");
        g = add(context, "Discover");
        i = add(context, "Me");
    }

    private Item add(Context context, String label) {
        Item item = new Item(context, label);
        addView(item.f, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        int tab = getChildCount() - 1;
        item.f.setOnClickListener(view -> setTo(tab));
        return item;
    }

    public void setTo(int tab) {
        XposedBridge.dispatch(this, "setTo", new Class<?>[]{int.class}, new Object[]{tab}, args -> {
            current = (Integer) args[0];
            if (pager != null) pager.setCurrentItem(current);
            return null;
        });
    }
}
