package com.norvivik;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

// 把一个 ViewGroup 的可见子 View 画进 RecordingCanvas：按源在屏幕上的位置平移并裁剪到 cropW×cropH。
// 优先反射调用 ViewGroup.drawChild；取不到时退回子 View 的 draw。
// capture 供液态玻璃面板使用：壁纸（开启时）与源内容画进缩小的位图后模糊。
public final class Backdrop {

    /** Wallpaper drawn under panel captures, centre-cropped to the screen. */
    public static volatile Bitmap sWallpaper;
    /** Process-wide switch: captures draw the wallpaper only while this is on. */
    public static boolean captureWallpaper;

    private static final Map<ViewGroup, Boolean> sWallpaperOff = new WeakHashMap<>();
    private static Method sDrawChild;
    private static boolean sResolved;
    private static boolean sCapturing;

    private Backdrop() {
    }

    static void draw(Canvas canvas, ViewGroup source,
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

    /** Turns the wallpaper off (or back on) for captures of one blur base; on by default. */
    public static void setWallpaperEnabled(ViewGroup blurBase, boolean on) {
        if (blurBase == null) return;
        synchronized (sWallpaperOff) {
            if (on) sWallpaperOff.remove(blurBase);
            else sWallpaperOff.put(blurBase, Boolean.TRUE);
        }
    }

    /** True while a capture is drawing; panels inside the source then draw nothing. */
    public static boolean isCapturing() {
        return sCapturing;
    }

    /**
     * Draws what lies behind the screen rect (x, y, w, h) into a bitmap 1/scale its size: the
     * wallpaper when enabled for this base, the base's children, then content when it is not
     * inside the base. The result is blurred by radius px of the small bitmap; null when there is
     * nothing to capture or a capture is already running.
     */
    public static Bitmap capture(ViewGroup base, View content, int x, int y, int w, int h,
                                 int scale, int radius) {
        if (sCapturing || base == null || w <= 0 || h <= 0) return null;
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, w / scale), Math.max(1, h / scale),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.scale((float) bmp.getWidth() / w, (float) bmp.getHeight() / h);
        sCapturing = true;
        try {
            Bitmap wall = sWallpaper;
            boolean wallOn;
            synchronized (sWallpaperOff) {
                wallOn = !sWallpaperOff.containsKey(base);
            }
            if (captureWallpaper && wallOn && wall != null && !wall.isRecycled()) {
                DisplayMetrics dm = base.getResources().getDisplayMetrics();
                float s = Math.max((float) dm.widthPixels / wall.getWidth(),
                        (float) dm.heightPixels / wall.getHeight());
                int save = c.save();
                c.translate(-(wall.getWidth() * s - dm.widthPixels) / 2f - x,
                        -(wall.getHeight() * s - dm.heightPixels) / 2f - y);
                c.scale(s, s);
                c.drawBitmap(wall, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
                c.restoreToCount(save);
            }
            draw(c, base, x, y, w, h);
            if (content != null && content.isShown() && !isInside(content, base)) {
                int[] at = new int[2];
                content.getLocationOnScreen(at);
                int save = c.save();
                c.translate(at[0] - x, at[1] - y);
                content.draw(c);
                c.restoreToCount(save);
            }
        } finally {
            sCapturing = false;
        }
        StackBlur.blur(bmp, radius);
        return bmp;
    }

    private static boolean isInside(View v, ViewGroup base) {
        for (Object p = v; p instanceof View; p = ((View) p).getParent()) {
            if (p == base) return true;
        }
        return false;
    }
}
