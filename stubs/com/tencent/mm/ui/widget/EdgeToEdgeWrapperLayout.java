/* Stand-in for the host app's EdgeToEdgeWrapperLayout (the host app is not to be had): a plain frame under the class name the module looks for. */
package com.tencent.mm.ui.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class EdgeToEdgeWrapperLayout extends FrameLayout {
    public EdgeToEdgeWrapperLayout(Context context) { super(context); }
}
