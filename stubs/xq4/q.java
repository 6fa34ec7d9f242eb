/*
 * Stand-in for the host app's logged-in device row at the head of its conversation list (the host
 * app is not to be had): one line of text naming the device that is logged in.
 */
package xq4;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

public class q extends LinearLayout {
    public q(Context context, String text) {
        super(context);
        TextView label = new TextView(context);
        label.setText(text);
        addView(label);
    }
}
