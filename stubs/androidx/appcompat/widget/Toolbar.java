/* Stand-in for the host app's Toolbar (the host app is not to be had): a plain frame under the class name the module looks for. */
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class Toolbar extends FrameLayout {
    public Toolbar(Context context) { super(context); }
}
