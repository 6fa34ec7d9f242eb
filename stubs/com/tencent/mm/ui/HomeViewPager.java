/* Stand-in for the host app's home pager (the host app is not to be had): shows one child page at a time. */
package com.tencent.mm.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class HomeViewPager extends FrameLayout {
    private int current;

    public HomeViewPager(Context context) { super(context); }

    public int getCurrentItem() { return current; }

    public void setCurrentItem(int item) { setCurrentItem(item, false); }

    public void setCurrentItem(int item, boolean smooth) {
        current = item;
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).setVisibility(i == item ? View.VISIBLE : View.INVISIBLE);
    }
}
