/*
 * Stand-in for the host app's task bar header above the home pager (the host app is not to be
 * had): a frame under the class name the module looks for, ending in a one-pixel divider line.
 */
package com.tencent.mm.plugin.taskbar.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class TaskBarContainer extends FrameLayout {
    public TaskBarContainer(Context context) {
        super(context);
        View line = new View(context);
        line.setBackgroundColor(0xFFDDDDDD);
        addView(line, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1, android.view.Gravity.BOTTOM));
    }
}
