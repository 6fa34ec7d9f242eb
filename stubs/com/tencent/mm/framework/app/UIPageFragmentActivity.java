/*
 * Stand-in for the host app's wallet page activity (the host app is not to be had): a page that
 * shows the wallet balance given in the "balance" extra under a wallet title. onResume runs
 * through the framework stand-in's dispatch, so the module's hooks run.
 */
package com.tencent.mm.framework.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.robv.android.xposed.XposedBridge;

public class UIPageFragmentActivity extends Activity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Wallet");
        TextView balance = new TextView(this);
        balance.setText(getIntent().getStringExtra("balance"));
        page.addView(title);
        page.addView(balance);
        setContentView(page);
    }

    @Override
    protected void onResume() {
        XposedBridge.dispatch(this, "onResume", new Class<?>[0], new Object[0], args -> { super.onResume(); return null; });
    }
}
