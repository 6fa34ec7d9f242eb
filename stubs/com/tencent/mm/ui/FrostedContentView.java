/*
 * Stand-in for the host app's FrostedContentView (the host app is not to be had): a frame under
 * the class name the module looks for, whose frost the module switches with setFrostedEnabled.
 */
package com.tencent.mm.ui;

import android.content.Context;
import android.widget.FrameLayout;

public class FrostedContentView extends FrameLayout {
    public boolean frosted = true;

    public FrostedContentView(Context context) { super(context); }

    public void setFrostedEnabled(boolean enabled) { frosted = enabled; }
}
