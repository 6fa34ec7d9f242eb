/*
 * Draws frosted-glass fills behind the GlassChipView children of its host. A pre-draw listener on
 * the backdrop's view tree calls capture, which records the backdrop at this view's screen
 * position and size into a RenderNode with a fixed blur, then invalidates. onDraw replays that
 * node once per visible chip, clipped to a pill shape taken from the chip's bounds, and adds a
 * day/night dye and a hairline border. setBackdrop moves the listener to a new backdrop;
 * detaching from the window removes it and attaching again puts it back. A capture of a changed
 * backdrop that the throttle skipped is retried once the interval has passed.
 */
package com.norvivik;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RecordingCanvas;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Frosted-glass fill for the round chips in a host {@link ViewGroup}, captured
 * from a backdrop view.
 *
 * <p>Before each draw of the backdrop, we capture it into a {@link RenderNode}
 * with an API-31 blur {@link RenderEffect}, then {@link #onDraw} clips to each
 * visible sibling {@link GlassChipView}'s round bounds and draws the blurred
 * node, then a translucent dye + hairline stroke for the glass tint.
 */
final class GlassLayerView extends View {
    private final ViewGroup host;
    private ViewGroup backdrop;
    private RenderNode node;
    private RenderEffect effect;
    private final Path shape = new Path();
    private final RectF rect = new RectF();
    /**
     * Non-null exactly while a listener is registered on the current backdrop's view tree.
     */
    private ViewTreeObserver.OnPreDrawListener preDraw;
    /**
     * Paints reused across draws. {@link #tintPaint} draws the day/night dye
     * over the blurred capture; {@link #borderPaint} draws the hairline stroke.
     */
    private final Paint tintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Skip back-to-back captures closer than this. */
    private static final long MIN_CAPTURE_INTERVAL_MS = 50;
    /**
     * Uptime of the last capture; it starts at 0, so the first capture is effectively never
     * throttled.
     */
    private long lastCaptureUptimeMillis;
    /** Scratch for this view's screen location, reused per capture. */
    private final int[] screenLocation = new int[2];
    /** Runs a capture that the throttle skipped, so the last backdrop change is recorded too. */
    private final Runnable retryCapture = this::capture;

    GlassLayerView(Context ctx, ViewGroup host) {
        super(ctx);
        this.host = host;
        setWillNotDraw(false);
        tintPaint.setStyle(Paint.Style.FILL);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    void setBackdrop(ViewGroup source) {
        int[] bp = new int[2];
        if (source != null) source.getLocationOnScreen(bp);
        Log.i("NorviVik", "GL setBackdrop "
                + (source == null ? "null" : source.getClass().getSimpleName())
                + " at=" + bp[0] + "," + bp[1]
                + " " + (source == null ? 0 : source.getWidth())
                + "x" + (source == null ? 0 : source.getHeight()));
        // detach runs before the field changes, so the listener is removed from the old backdrop's
        // tree rather than the new one.
        detach();
        backdrop = source;
        attach();
        invalidate();
    }

    private void attach() {
        // The preDraw null check stops a second listener from being added.
        if (backdrop != null && preDraw == null) {
            preDraw = new ViewTreeObserver.OnPreDrawListener() {
                @Override public boolean onPreDraw() {
                    capture();
                    // Returning true lets the pending frame draw go ahead.
                    return true;
                }
            };
            backdrop.getViewTreeObserver().addOnPreDrawListener(preDraw);
        }
    }

    private void detach() {
        if (preDraw != null && backdrop != null) {
            backdrop.getViewTreeObserver().removeOnPreDrawListener(preDraw);
        }
        preDraw = null;
    }

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); attach(); }

    @Override protected void onDetachedFromWindow() { detach(); super.onDetachedFromWindow(); }

    private void capture() {
        // Captures are skipped while this view or the backdrop is not shown, before API 31, or
        // while this view has no size; the previously recorded node is then kept as is.
        if (getWindowVisibility() != View.VISIBLE) return;
        if (Build.VERSION.SDK_INT < 31) return;
        if (backdrop == null || !backdrop.isShown() || getWidth() <= 0 || getHeight() <= 0) return;
        if (!isShown()) return;
        // Throttle: only re-record at most once per MIN_CAPTURE_INTERVAL_MS,
        // since onPreDraw fires on every invalidate of the backdrop tree.
        long now = SystemClock.uptimeMillis();
        // Example: pre-draws at 1000ms and 1030ms record the first at once and, when the backdrop
        // changed, the second at 1050ms, when the retry runs. A pre-draw that only this view's own
        // invalidate caused finds the backdrop clean and is not retried.
        if (now - lastCaptureUptimeMillis < MIN_CAPTURE_INTERVAL_MS) {
            if (!backdrop.isDirty()) return;
            removeCallbacks(retryCapture);
            postDelayed(retryCapture, MIN_CAPTURE_INTERVAL_MS - (now - lastCaptureUptimeMillis));
            return;
        }
        lastCaptureUptimeMillis = now;
        // Recording at this view's screen position and size makes the node cover exactly the area
        // this view occupies.
        getLocationOnScreen(screenLocation);
        int w = getWidth(), h = getHeight();
        if (node == null) node = new RenderNode("wxGlassLayer");
        node.setPosition(0, 0, w, h);
        RecordingCanvas canvas = node.beginRecording(w, h);
        canvas.drawColor(Color.TRANSPARENT);
        Backdrop.draw(canvas, backdrop, screenLocation[0], screenLocation[1], w, h);
        node.endRecording();
        if (effect == null) {
            // The 48px blur is fixed, and the effect is created once and then reattached after
            // each recording.
            effect = RenderEffect.createBlurEffect(48f, 48f, Shader.TileMode.CLAMP);
        }
        node.setRenderEffect(effect);
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        if (getWindowVisibility() != View.VISIBLE) return;
        // Nothing is drawn until a capture has produced a display list.
        if (node == null || !node.hasDisplayList() || host == null) return;
        boolean night = Ui.isNight(getContext());
        for (int i = 0; i < host.getChildCount(); i++) {
            View child = host.getChildAt(i);
            // Only visible sibling chips get the blurred backdrop; never this view.
            if (child == this || !(child instanceof GlassChipView)) continue;
            if (child.getVisibility() != View.VISIBLE || child.getWidth() <= 0 || child.getHeight() <= 0) continue;
            // Half the chip height gives fully round ends, and a circle when the chip is square.
            float radius = child.getHeight() / 2f;
            shape.reset();
            // Chip bounds are in the host's coordinates and are used as they are on this view's
            // canvas.
            rect.set(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
            shape.addRoundRect(rect, radius, radius, Path.Direction.CW);
            int childSave = canvas.save();
            canvas.clipPath(shape);
            canvas.drawRenderNode(node);
            // Flat day/night dye — translucent black at night, white by day.
            tintPaint.setColor(night ? 0x33000000 : 0x33FFFFFF);
            canvas.drawPath(shape, tintPaint);
            // 1dp hairline stroke:
            //   day   - black 0x33000000
            //   night - white 0x22FFFFFF
            borderPaint.setStyle(Paint.Style.STROKE);
            // Converts 1dp to pixels with a floor of 1px; density 2.75 gives 2.75px, while density
            // 0.75 gives 1px.
            borderPaint.setStrokeWidth(Math.max(1f,
                    1f * getResources().getDisplayMetrics().density));
            borderPaint.setColor(night ? 0x22FFFFFF : 0x33000000);
            canvas.drawPath(shape, borderPaint);
            canvas.restoreToCount(childSave);
        }
    }
}
