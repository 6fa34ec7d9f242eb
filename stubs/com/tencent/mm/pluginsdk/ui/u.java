/*
 * Stand-in for the host app's avatar loader (the host app is not to be had): b(view, username,
 * roundness, ...) shows the user's avatar, here a square in a colour worked out from the username.
 */
package com.tencent.mm.pluginsdk.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

public final class u {
    private u() {}

    public static void b(ImageView view, String username, float roundness, boolean fade) {
        float hue = ((username == null ? 0 : username.hashCode()) & 0x7fffffff) % 360;
        view.setImageDrawable(new ColorDrawable(Color.HSVToColor(new float[]{hue, 0.5f, 0.8f})));
    }
}
