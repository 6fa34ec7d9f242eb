/*
 * Draws a whole ViewGroup into a RecordingCanvas. The canvas is shifted so that screen point
 * (topX, topY) lands at its origin and clipped to cropW by cropH, and its state is restored
 * afterwards even if drawing throws.
 */
package com.norvivik;

import android.graphics.Canvas;
import android.graphics.RecordingCanvas;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;

// 把整个 ViewGroup 画进 RecordingCanvas：按源在屏幕上的位置平移并裁剪到 cropW×cropH，
// 直接调用 ViewGroup.draw。
final class BackdropLite {

    private static Method sDrawChild;
    private static boolean sResolved;

    private BackdropLite() {
    }

    static void draw(RecordingCanvas canvas, ViewGroup source,
                     int topX, int topY, int cropW, int cropH) {
        if (canvas == null || source == null || cropW <= 0 || cropH <= 0) return;

        int[] srcLoc = new int[2];
        source.getLocationOnScreen(srcLoc);

        int save = canvas.save();
        try {
            // Example: a source at screen (100, 300) with topX 0 and topY 200 shifts by (100,
            // 100), so the source's corner sits 100 px right of and below the crop's corner.
            canvas.translate(srcLoc[0] - topX, srcLoc[1] - topY);
            canvas.clipRect(0, 0, cropW, cropH);
            source.draw(canvas);
        } catch (Throwable ignored) {
        } finally {
            // restoreToCount undoes both the translate and the clip, so the caller's canvas is
            // left as it was.
            canvas.restoreToCount(save);
        }
    }

    /**
     * Looks up the hidden ViewGroup.drawChild once; sResolved stays true after a failed lookup, so
     * later calls return null without retrying.
     */
    private static Method drawChild() {
        if (!sResolved) {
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
