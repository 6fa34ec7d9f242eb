/*
 * Blurs a Bitmap in place by running a horizontal box blur and then a vertical one, three times
 * over, which approximates a Gaussian blur. blur copies the pixels into an int array, passes them
 * back and forth through a second array of the same size, and writes the result back to the
 * bitmap. Each box pass keeps running sums of the four ARGB channels and slides a window of
 * 2*radius+1 pixels along a row or column, clamping reads at the edges.
 */
package com.norvivik;

import android.graphics.Bitmap;

/**
 * 3 次 box blur 近似高斯模糊，纯 Java 实现。
 */
final class StackBlur {
    private StackBlur() {}

    /** 对 bitmap 原地模糊 */
    static void blur(Bitmap bitmap, int radius) {
        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();
        // A bitmap with no width or height, or a radius below 1, is left untouched.
        if (w <= 0 || h <= 0 || radius < 1) {
            return;
        }
        final int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        final int[] out = new int[w * h];
        final int wm = w - 1;
        final int hm = h - 1;
        // This is the window width. With radius 2 it is 5, so each output channel is the integer
        // mean of 5 samples.
        final int div = radius + radius + 1;
        for (int pass = 0; pass < 3; pass++) {
            boxBlurH(pix, out, w, h, radius, wm, div);
            // The horizontal pass writes pix into out, and the vertical pass writes out back into
            // pix. After the third round the result is therefore in pix, which is the array
            // written back.
            boxBlurV(out, pix, w, h, radius, hm, div);
        }
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
    }

    private static void boxBlurH(int[] src, int[] dst, int w, int h, int r, int wm, int div) {
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int as = 0, rs = 0, gs = 0, bs = 0;
            // Seeds the window for x = 0. Indices past either edge clamp to the edge pixel, so
            // with r = 2 the first pixel is counted three times.
            for (int i = -r; i <= r; i++) {
                int px = src[row + Math.min(wm, Math.max(0, i))];
                as += (px >>> 24) & 0xFF;
                rs += (px >>> 16) & 0xFF;
                gs += (px >>> 8) & 0xFF;
                bs += px & 0xFF;
            }
            for (int x = 0; x < w; x++) {
                dst[row + x] = (as / div << 24) | (rs / div << 16) | (gs / div << 8) | (bs / div);
                // Slides the window one step. It drops the pixel at x - r and adds the one at x +
                // r + 1, both clamped, so the sum becomes that of the clamped window for x + 1.
                int subIdx = Math.max(x - r, 0);
                int addIdx = Math.min(x + r + 1, wm);
                int sub = src[row + subIdx];
                int add = src[row + addIdx];
                as += ((add >>> 24) & 0xFF) - ((sub >>> 24) & 0xFF);
                rs += ((add >>> 16) & 0xFF) - ((sub >>> 16) & 0xFF);
                gs += ((add >>> 8) & 0xFF) - ((sub >>> 8) & 0xFF);
                bs += (add & 0xFF) - (sub & 0xFF);
            }
        }
    }

    private static void boxBlurV(int[] src, int[] dst, int w, int h, int r, int hm, int div) {
        for (int x = 0; x < w; x++) {
            int as = 0, rs = 0, gs = 0, bs = 0;
            for (int i = -r; i <= r; i++) {
                int px = src[Math.min(hm, Math.max(0, i)) * w + x];
                as += (px >>> 24) & 0xFF;
                rs += (px >>> 16) & 0xFF;
                gs += (px >>> 8) & 0xFF;
                bs += px & 0xFF;
            }
            for (int y = 0; y < h; y++) {
                dst[y * w + x] = (as / div << 24) | (rs / div << 16) | (gs / div << 8) | (bs / div);
                int subIdx = Math.max(y - r, 0);
                // Uses the same clamped sliding window as the horizontal pass, but runs down a
                // column, stepping w entries per row.
                int addIdx = Math.min(y + r + 1, hm);
                int sub = src[subIdx * w + x];
                int add = src[addIdx * w + x];
                as += ((add >>> 24) & 0xFF) - ((sub >>> 24) & 0xFF);
                rs += ((add >>> 16) & 0xFF) - ((sub >>> 16) & 0xFF);
                gs += ((add >>> 8) & 0xFF) - ((sub >>> 8) & 0xFF);
                bs += (add & 0xFF) - (sub & 0xFF);
            }
        }
    }
}
