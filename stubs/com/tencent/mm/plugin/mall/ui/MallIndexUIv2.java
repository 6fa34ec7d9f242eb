/* Stand-in for the host app's wallet index screen (the host app is not to be had): the wallet page under its own name. */
package com.tencent.mm.plugin.mall.ui;

import com.tencent.mm.framework.app.UIPageFragmentActivity;

public class MallIndexUIv2 extends UIPageFragmentActivity {
}
