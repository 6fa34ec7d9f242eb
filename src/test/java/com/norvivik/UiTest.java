/*
 * Checks Ui's view search and its night check. findByClass needs the full class name, while
 * findByClassContains accepts any substring of it. Both search depth first and test a view before
 * its children, so the root can match itself, and a view nested in an earlier branch wins over a
 * later sibling. isNight follows the night resource qualifier.
 */
package com.norvivik;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class UiTest {
    @Test
    public void searchesDepthFirstForTheFirstExactOrPartialClassName() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout root = new FrameLayout(context);
        LinearLayout branch = new LinearLayout(context);
        TextView deep = new TextView(context);
        TextView later = new TextView(context);
        branch.addView(deep);
        root.addView(branch);
        root.addView(later);

        // deep sits in branch, which comes before later, so deep is found first.
        assertSame(deep, Ui.findByClass(root, "android.widget.TextView"));
        // The simple name is not the full class name, so the exact search finds nothing.
        assertNull(Ui.findByClass(root, "TextView"));
        assertSame(deep, Ui.findByClassContains(root, "TextView"));
        // FrameLayout contains "Layout", and the root is tested before its children.
        assertSame(root, Ui.findByClassContains(root, "Layout"));
        assertNull(Ui.findByClassContains(root, "ImageView"));
        assertNull(Ui.findByClass(null, "android.widget.TextView"));
    }

    @Test
    @Config(qualifiers = "night")
    public void nightQualifierIsNight() {
        assertTrue(Ui.isNight(RuntimeEnvironment.getApplication()));
    }

    @Test
    @Config(qualifiers = "notnight")
    public void dayQualifierIsNotNight() {
        assertFalse(Ui.isNight(RuntimeEnvironment.getApplication()));
    }
}
