package com.norvivik;

import android.graphics.Canvas;
import android.graphics.RecordingCanvas;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;

// 把一个 ViewGroup 的可见子 View 画进 RecordingCanvas：按源在屏幕上的位置平移并裁剪到 cropW×cropH。
// 优先反射调用 ViewGroup.drawChild；取不到时退回子 View 的 draw。
final class Backdrop {

    private static Method sDrawChild;
    private static boolean sResolved;

    private Backdrop() {
    }

    static void draw(RecordingCanvas canvas, ViewGroup source,
                     int topX, int topY, int cropW, int cropH) {
        if (canvas == null || source == null || cropW <= 0 || cropH <= 0) return;
        int[] srcLoc = new int[2];
        source.getLocationOnScreen(srcLoc);
        int save = canvas.save();
        try {
            // Maps source into crop space: source at screen (100,300) with topX=0, topY=200 is
            // drawn at (100,100).
            canvas.translate(srcLoc[0] - topX, srcLoc[1] -topY);
            canvas.clipRect(0, 0, cropW, cropH);
            Method m = drawChild();
            long t = source.getDrawingTime();
            for (int i = 0; i < source.getChildCount(); i++) {
                View c = source.getChildAt(i);
                // Hidden, gone or zero-sized children are skipped.
                if (c.getVisibility() != View.VISIBLE || c.getWidth() <= 0
                        || c.getHeight() <= 0) continue;
                if (m != null) m.invoke(source, canvas, c, t);
                else c.draw(canvas);
            }
        } catch (Throwable ignored) {
        } finally {
            // Runs even after a throw, so translate and clip never leak into the caller's canvas.
            canvas.restoreToCount(save);
        }
    }

    private static Method drawChild() {
        if (!sResolved) {
            // Set before the lookup, so a failed lookup is not retried; later calls get null and
            // use draw.
            sResolved = true;
            try {
                Method m = ViewGroup.class.getDeclaredMethod("drawChild",
                        Canvas.class, View.class, long.class);
                m.setAccessible(true);
                sDrawChild = m;
            } catch (Throwable ignored) {
            }
        }
        return sDrawChild;
    }
}
