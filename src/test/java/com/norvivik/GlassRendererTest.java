/*
 * Robolectric tests for GlassRenderer and GlassLayerView in native graphics mode, so bitmaps hold
 * real pixels. A 200x200 screen is laid out with a backdrop view and a client, and requestUpdate
 * followed by looper idling lets the renderer capture before drawGlass paints. Pixels are compared
 * with a bitmap filled only with the tint or with a plain software draw, and a counting backdrop
 * shows when the layer records the backdrop again.
 */
package com.norvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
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
    /**
     * Half-transparent red (alpha 0x80), so a tint-only fill and the tint over a backdrop give
     * different pixels.
     */
    private static final int TINT = 0x80FF0000;

    /**
     * Draws the client's glass into a fresh 40x40 bitmap with an 8 px corner radius and TINT, then
     * reads the centre pixel, which the rounded corners do not reach.
     */
    private static int drawnCenter(GlassRenderer renderer, View client) {
        Bitmap out = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        renderer.drawGlass(new Canvas(out), client, 0, 0, 40, 40, 8f, TINT, 0);
        return out.getPixel(20, 20);
    }

    /**
     * The backdrop content fills 200x200 and the client sits at the top-left at the given square
     * size; the explicit measure and layout give both views bounds before any capture.
     */
    private static FrameLayout screen(Activity activity, View client, Drawable backdrop, int size) {
        FrameLayout root = new FrameLayout(activity);
        View content = new View(activity);
        content.setBackground(backdrop);
        root.addView(content, new FrameLayout.LayoutParams(200, 200));
        root.addView(client, new FrameLayout.LayoutParams(size, size));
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
        FrameLayout root = screen(activity, client, new ColorDrawable(Color.BLUE), 40);
        Bitmap tintOnly = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // This is the reference pixel: TINT on a transparent bitmap, which is what drawGlass gives
        // when no glass is drawn.
        new Canvas(tintOnly).drawColor(TINT);

        GlassRenderer off = new GlassRenderer(root);
        off.setBackdrop(root);
        off.addClient(client);
        off.setGlassEnabled(false);
        // The main looper is idled after requestUpdate so any capture the renderer posted runs
        // before drawing.
        off.requestUpdate();
        ShadowLooper.idleMainLooper();
        assertEquals(tintOnly.getPixel(0, 0), drawnCenter(off, client));

        GlassRenderer on = new GlassRenderer(root);
        on.setBackdrop(root);
        // The client is a skip target so its own pixels stay out of the capture, and the
        // visibility check shows the skip leaves it VISIBLE afterwards.
        on.addSkipTarget(client);
        on.addClient(client);
        on.requestUpdate();
        ShadowLooper.idleMainLooper();
        // With glass on, the blue backdrop shows under the tint, so the centre pixel differs from
        // the tint-only one.
        assertNotEquals(tintOnly.getPixel(0, 0), drawnCenter(on, client));
        assertEquals(View.VISIBLE, client.getVisibility());

        // After destroy, a new update request still leaves only the tint fill, just as with glass
        // off.
        on.destroy();
        on.requestUpdate();
        ShadowLooper.idleMainLooper();
        assertEquals(tintOnly.getPixel(0, 0), drawnCenter(on, client));
    }

    @Test
    public void aHardwareCanvasPaintsThroughTheLensThatTheSettingsShape() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The settings give a 20 px refraction band, amount 150 (a factor of 1.5), blur 1, no wash
        // and saturation 100, so the lens moves pixels while barely changing their colour.
        activity.getSharedPreferences(HookConfig.PREFS, 0).edit()
                .putInt(HookConfig.KEY_GLASS_REFRACTION, 20).putInt(HookConfig.KEY_GLASS_AMOUNT, 150)
                .putInt(HookConfig.KEY_GLASS_BLUR, 1).putInt(HookConfig.KEY_GLASS_WASH, 0)
                .putInt(HookConfig.KEY_GLASS_SATURATION, 100).commit();
        View client = new View(activity);
        // A left-to-right black-to-white gradient makes the red channel track x, so a sideways
        // shift of the content shows up as a change in red.
        FrameLayout root = screen(activity, client, new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, new int[] {Color.BLACK, Color.WHITE}), 100);
        GlassRenderer renderer = new GlassRenderer(root);
        renderer.setBackdrop(root);
        renderer.addSkipTarget(client);
        renderer.addClient(client);
        renderer.requestUpdate();
        ShadowLooper.idleMainLooper();
        Bitmap plain = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // The same call runs twice with radius 0 and tint 0: once on a plain software canvas and
        // once on one that reports hardware acceleration, which the test name ties to the lens
        // path.
        renderer.drawGlass(new Canvas(plain), client, 0, 0, 100, 100, 0f, 0, 0);
        Bitmap lens = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        renderer.drawGlass(new Canvas(lens) {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }
        }, client, 0, 0, 100, 100, 0f, 0, 0);

        // 30 px from the edge lies outside a 20 px band; at the edge the content comes from
        // 20 * 1.5 px (and the depth pull) further in.
        assertEquals(plain.getPixel(30, 50), lens.getPixel(30, 50));
        // At x=0 the lens reads content from 20 * 1.5 = 30 px further in plus a few px of depth
        // pull, which lands near x=33 in the plain draw, within 3 red levels.
        assertEquals(Color.red(plain.getPixel(33, 50)), Color.red(lens.getPixel(0, 50)), 3);
    }

    @Test
    public void glassLayerRecordsAChangeThatTheThrottleSkippedAndListensAgainAfterReattach() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-slot array, so the anonymous subclass can increment the count.
        int[] captures = {0};
        // Counts the backdrop's children drawn into the layer's 100x40 recording.
        FrameLayout backdrop = new FrameLayout(activity) {
            @Override
            protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
                // Only drawing onto a 100x40 canvas counts, which matches the layer's size, so
                // normal drawing of the 200x200 backdrop is left out; with a single child, each
                // recording adds one.
                if (canvas.getWidth() == 100 && canvas.getHeight() == 40) captures[0]++;
                return super.drawChild(canvas, child, drawingTime);
            }
        };
        View content = new View(activity);
        content.setBackgroundColor(Color.BLUE);
        backdrop.addView(content, new FrameLayout.LayoutParams(200, 200));
        FrameLayout host = new FrameLayout(activity);
        GlassLayerView layer = new GlassLayerView(activity, host);
        host.addView(layer, new FrameLayout.LayoutParams(100, 40));
        FrameLayout root = new FrameLayout(activity);
        root.addView(backdrop, new FrameLayout.LayoutParams(200, 200));
        root.addView(host, new FrameLayout.LayoutParams(200, 200));
        activity.setContentView(root);
        layer.setBackdrop(backdrop);
        // 200 ms lets the first recording after setBackdrop finish, and before holds the count to
        // compare against.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        int before = captures[0];

        // The backdrop changes twice within 50 ms: the first change is recorded at once, the
        // second when the throttle's interval has passed.
        content.invalidate();
        // invalidate marks the backdrop as changed, and dispatchOnPreDraw fires its pre-draw
        // listeners directly, without a real frame.
        backdrop.getViewTreeObserver().dispatchOnPreDraw();
        content.invalidate();
        backdrop.getViewTreeObserver().dispatchOnPreDraw();
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(before + 2, captures[0]);

        // Removing and re-adding the layer detaches and reattaches it; the later change then adds
        // one recording with no idling, so after reattach the layer listens and records at once.
        host.removeView(layer);
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        host.addView(layer, new FrameLayout.LayoutParams(100, 40));
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        int reattached = captures[0];
        content.invalidate();
        backdrop.getViewTreeObserver().dispatchOnPreDraw();
        assertEquals(reattached + 1, captures[0]);
    }
}
