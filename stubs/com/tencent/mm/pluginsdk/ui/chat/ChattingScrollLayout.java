/* Stand-in for the host app's ChattingScrollLayout (the host app is not to be had): a plain frame under the class name the module looks for. */
package com.tencent.mm.pluginsdk.ui.chat;

import android.content.Context;
import android.widget.FrameLayout;

public class ChattingScrollLayout extends FrameLayout {
    public ChattingScrollLayout(Context context) { super(context); }
}
