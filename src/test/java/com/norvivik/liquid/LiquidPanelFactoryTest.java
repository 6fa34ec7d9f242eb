/*
 * Checks the glass drawables and panels from LiquidPanelFactory with real pixel output, which
 * native graphics mode provides. Each test starts from a 200 px square base holding a red view of
 * the same size behind a 100 px host view at its top left. The test draws the glass into a 100 px
 * bitmap and reads single pixels. The glass copies what lies behind the host and keeps that copy
 * until it is invalidated, so colour changes only show after a recapture. Wallpaper capture is
 * static state in the factory, so tearDown turns it off and clears the bitmap after each test.
 */
package com.norvivik.liquid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiquidPanelFactoryTest {
    private Activity activity;
    private FrameLayout base;
    private View behind;
    private View host;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        base = new FrameLayout(activity);
        behind = new View(activity);
        behind.setBackgroundColor(Color.RED);
        base.addView(behind, new FrameLayout.LayoutParams(200, 200));
        host = new View(activity);
        base.addView(host, new FrameLayout.LayoutParams(100, 100));
        activity.setContentView(base);
        // The host must have bounds before any capture, or there is nothing behind it to copy.
        layout();
    }

    @After
    public void tearDown() {
        // If left on, the wallpaper settings would carry into the next test.
        LiquidPanelFactory.enableCaptureWallpaper(false);
        LiquidPanelFactory.setWallpaper(null);
    }

    private void layout() {
        base.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        base.layout(0, 0, 200, 200);
    }

    private static Bitmap draw(Drawable d) {
        // The bounds match the host's 100 px size, so the drawable maps onto the area it captured.
        Bitmap out = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, 100, 100);
        d.draw(new Canvas(out));
        return out;
    }

    /**
     * Sum of the three channels, from 0 for black to 765 for white.
     */
    private static int brightness(int c) {
        return Color.red(c) + Color.green(c) + Color.blue(c);
    }

    @Test
    public void panelGlassShowsTheBaseBehindWithItsRadiiAndTheme() {
        Drawable glass = LiquidPanelFactory.createPanelGlass(host, base, false, 0f, 0f);
        assertTrue(LiquidPanelFactory.isPanelGlass(glass));
        int day = draw(glass).getPixel(50, 50);
        // Red from the base shows through and the tint adds some green, so the centre has more red
        // than green, and its green is above zero.
        assertTrue(Color.red(day) > Color.green(day) && Color.green(day) > 0);
        // With zero radii the corner is part of the panel and fully opaque.
        assertEquals(255, Color.alpha(draw(glass).getPixel(0, 0)));

        LiquidPanelFactory.setPanelRadii(glass, 40f, 40f);
        LiquidPanelFactory.setPanelTheme(glass, true);
        Bitmap night = draw(glass);
        // A 40 px radius leaves the corner pixel outside the shape, and the night theme gives a
        // darker centre than the day draw.
        assertEquals(0, Color.alpha(night.getPixel(0, 0)));
        assertTrue(brightness(night.getPixel(50, 50)) < brightness(day));
    }

    @Test
    public void captureFollowsInsetsRectAndInvalidation() {
        Drawable glass = LiquidPanelFactory.createPanelGlass(host, base, false, 0f, 0f);
        LiquidPanelFactory.setPanelInsets(glass, 30f, 0f);
        Bitmap inset = draw(glass);
        // With 30 as the first inset, the pixel at y=10 comes out fully transparent, while the
        // centre stays almost opaque.
        assertEquals(0, Color.alpha(inset.getPixel(50, 10)));
        assertTrue(Color.alpha(inset.getPixel(50, 50)) > 200);

        behind.setBackgroundColor(Color.BLUE);
        // The capture is kept, so the base turning blue does not change the drawn centre yet.
        int kept = draw(glass).getPixel(50, 50);
        assertTrue(Color.red(kept) > Color.blue(kept));
        // Invalidating makes the next draw copy the base again, now blue.
        LiquidPanelFactory.invalidatePanelCapture(glass);
        int fresh = draw(glass).getPixel(50, 50);
        assertTrue(Color.blue(fresh) > Color.red(fresh));

        // A rect outside the base captures nothing of it: only the tint is left.
        LiquidPanelFactory.setPanelCaptureRect(glass, 500, 500, 100, 100);
        int outside = draw(glass).getPixel(50, 50);
        // Equal red and blue means neither base colour reached the centre.
        assertEquals(Color.red(outside), Color.blue(outside));
    }

    @Test
    public void wallpaperIsCapturedOnlyWhileEnabledForTheBase() {
        // With the red view gone, any green can only come from the wallpaper.
        base.removeView(behind);
        Bitmap wall = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        wall.eraseColor(Color.GREEN);
        LiquidPanelFactory.setWallpaper(wall);
        assertEquals(wall, LiquidPanelFactory.wallpaperBitmap());
        // Global wallpaper capture is still off here, so this draw gives the baseline.
        Drawable glass = LiquidPanelFactory.createPanelGlass(host, base, true, 0f, 0f);
        int off = draw(glass).getPixel(50, 50);

        LiquidPanelFactory.enableCaptureWallpaper(true);
        LiquidPanelFactory.invalidatePanelCapture(glass);
        int on = draw(glass).getPixel(50, 50);
        // After enabling capture and invalidating, the green channel must rise by more than 40.
        assertTrue(Color.green(on) > Color.green(off) + 40);

        // Turning wallpaper off for this base alone brings back the exact baseline pixel after a
        // recapture.
        LiquidPanelFactory.setWallpaperEnabled(base, false);
        LiquidPanelFactory.invalidatePanelCapture(glass);
        assertEquals(off, draw(glass).getPixel(50, 50));
    }

    @Test
    public void glassPanelViewBlursTheBaseAndRecapturesOnRequest() {
        View panel = LiquidPanelFactory.createRounded(activity, base, 12f, false, 30f);
        base.addView(panel, new FrameLayout.LayoutParams(100, 100));
        layout();
        Bitmap out = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        panel.draw(new Canvas(out));
        // The rounded panel leaves its corner transparent and shows the red base in its centre.
        assertEquals(0, Color.alpha(out.getPixel(0, 0)));
        assertTrue(Color.red(out.getPixel(50, 50)) > Color.blue(out.getPixel(50, 50)));

        behind.setBackgroundColor(Color.BLUE);
        // forceRecapture is needed for the blue base to show, because the panel also keeps its
        // capture.
        LiquidPanelFactory.forceRecapture(panel);
        LiquidPanelFactory.setTheme(panel, true);
        // Clearing the bitmap keeps old red pixels from blending into the new draw.
        out.eraseColor(0);
        panel.draw(new Canvas(out));
        assertTrue(Color.blue(out.getPixel(50, 50)) > Color.red(out.getPixel(50, 50)));
    }

    @Test
    public void failedConstructionGivesNullAndOtherDrawablesAreNotPanelGlass() {
        // A null context or host gives null rather than an exception.
        assertNull(LiquidPanelFactory.create(null, base, 3f, false));
        assertNull(LiquidPanelFactory.createRounded(null, base, 3f, false, 10f));
        assertNull(LiquidPanelFactory.createPanelGlass(null, base, false, 1f, 1f));
        // A view whose resources come back null is enough to make construction return null.
        View broken = new View(activity) {
            @Override public Resources getResources() {
                return null;
            }
        };
        assertNull(LiquidPanelFactory.createPanelGlass(broken, base, false, 1f, 1f));
        assertFalse(LiquidPanelFactory.isPanelGlass(null));
        // Null and a plain ColorDrawable are not reported as panel glass.
        assertFalse(LiquidPanelFactory.isPanelGlass(new ColorDrawable(Color.RED)));
    }
}
