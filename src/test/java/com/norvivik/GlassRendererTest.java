package com.norvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlassRendererTest {
    private static final int TINT = 0x80FF0000;

    private static int drawnCenter(GlassRenderer renderer, View client) {
        Bitmap out = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        renderer.drawGlass(new Canvas(out), client, 0, 0, 40, 40, 8f, TINT, 0);
        return out.getPixel(20, 20);
    }

    private static FrameLayout screen(Activity activity, View client) {
        FrameLayout root = new FrameLayout(activity);
        View content = new View(activity);
        content.setBackgroundColor(Color.BLUE);
        root.addView(content, new FrameLayout.LayoutParams(200, 200));
        root.addView(client, new FrameLayout.LayoutParams(40, 40));
        activity.setContentView(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 200, 200);
        return root;
    }

    @Test
    public void glassOffOrDestroyedDrawsOnlyTheTintFill() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View client = new View(activity);
        FrameLayout root = screen(activity, client);
        Bitmap tintOnly = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        new Canvas(tintOnly).drawColor(TINT);

        GlassRenderer off = new GlassRenderer(root);
        off.setBackdrop(root);
        off.addClient(client);
        off.setGlassEnabled(false);
        off.requestUpdate();
        ShadowLooper.idleMainLooper();
        assertEquals(tintOnly.getPixel(0, 0), drawnCenter(off, client));

        GlassRenderer on = new GlassRenderer(root);
        on.setBackdrop(root);
        on.addSkipTarget(client);
        on.addClient(client);
        on.requestUpdate();
        ShadowLooper.idleMainLooper();
        assertNotEquals(tintOnly.getPixel(0, 0), drawnCenter(on, client));
        assertEquals(View.VISIBLE, client.getVisibility());

        on.destroy();
        on.requestUpdate();
        ShadowLooper.idleMainLooper();
        assertEquals(tintOnly.getPixel(0, 0), drawnCenter(on, client));
    }
}
