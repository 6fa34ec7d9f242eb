/*
 * Base of the Material 3 pages shown over a home tab: an opaque surface with a title bar at the
 * top and a full-height list below it, coloured from the current M3 scheme. The page is clickable,
 * so touches that no row takes stop here and never reach the native page underneath.
 */
package com.norvivik;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norvivik.m3.M3ColorScheme;
import com.norvivik.m3.M3Theme;
import com.norvivik.m3.M3Type;

class M3PageBase extends FrameLayout {
    /** The scheme the page was built with. */
    protected final M3ColorScheme scheme;
    /** Horizontal padding of row content, inside the 20 dp capsule inset of the rows. */
    protected final int pad;
    /** Fill of the row capsules. */
    protected final int cardBg;
    /** Height of the title bar in pixels; content starts below it. */
    protected final int topBar;
    protected final ListView list;

    M3PageBase(Context context, String title) {
        super(context);
        scheme = M3Theme.colors(context);
        pad = M3Theme.dp(context, 36);
        cardBg = scheme.surfaceContainer;
        topBar = M3Theme.dp(context, 64);
        setBackgroundColor(scheme.surface);
        setClickable(true);

        list = new ListView(context);
        list.setDivider(null);
        list.setDividerHeight(0);
        list.setClipToPadding(false);
        list.setPadding(0, topBar, 0, M3Theme.dp(context, 96));
        addView(list, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView titleView = new TextView(context);
        titleView.setText(title);
        M3Type.apply(titleView, M3Type.TITLE_LARGE);
        titleView.setTextColor(scheme.onSurface);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setPadding(M3Theme.dp(context, 24), 0, M3Theme.dp(context, 24), 0);
        titleView.setBackgroundColor(scheme.surface);
        addView(titleView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topBar));
    }
}
