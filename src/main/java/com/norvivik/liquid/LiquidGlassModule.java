/*
 * Holds the NorviVik logging for the liquid-glass panel: errors, a one-line summary of a panel
 * draw and its backdrop, the panel's positions, and a capped capture log.
 */
package com.norvivik.liquid;

import android.util.Log;
import android.view.ViewGroup;

/** 液态玻璃面板的日志工具。 */
final class LiquidGlassModule {
    /**
     * A process-wide count of the capture lines logged so far. logPanelCapture stops logging once
     * it reaches 12.
     */
    private static int captures = 0;

    static void logErr(String m, Throwable t) {
        Log.e("NorviVik", m, t);
    }

    /** 打印面板绘制状态 */
    static void logPanelDraw(boolean glass, boolean supported, ViewGroup blurBase,
                             int sdk, boolean hw, int w, int h, boolean rawIn) {
        StringBuilder sb = new StringBuilder();
        sb.append("panel draw glass=").append(glass);
        sb.append(" supported=").append(supported);
        sb.append(" sdk=").append(sdk);
        sb.append(" hw=").append(hw);
        sb.append(" raw=").append(rawIn);
        sb.append(" size=").append(w).append("x").append(h);
        // With no backdrop only backdrop=null is printed. Otherwise the backdrop's simple class
        // name, current size and isShown state are printed.
        if (blurBase == null) {
            sb.append(" backdrop=null");
        } else {
            sb.append(" backdrop=").append(blurBase.getClass().getSimpleName());
            sb.append("@").append(blurBase.getWidth()).append("x").append(blurBase.getHeight());
            sb.append(" shown=").append(blurBase.isShown());
        }
        Log.i("NorviVik", sb.toString());
    }

    /** 打印面板屏幕位置、布局位置、translationY 与画布原点 */
    static void logPanelCanvas(int sx, int sy, int locX, int locY, float ty, float cvsX, float cvsY) {
        // The canvas origin is cast to int, which truncates toward zero, so 12.7 prints as 12.
        Log.i("NorviVik", "panel pos screen=" + sx + "," + sy
                + " layout=" + locX + "," + locY + " ty=" + ty
                + " canvasOrigin=" + (int) cvsX + "," + (int) cvsY);
    }

    static void logPanelCapture(int w, int h, int lx, int ly) {
        if (captures >= 12) {
            return;
        }
        captures++;
        Log.i("NorviVik", "panel glass capture " + w + "x" + h + " at " + lx + "," + ly);
    }
}
