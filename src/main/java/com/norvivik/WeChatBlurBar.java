/*
 * Builds a blur bar by loading the host app's BlurView class and its controller classes through
 * the context's class loader and calling them by reflection. It creates the view and passes
 * blurBase to it, then installs a new algorithm object and the root's background on the controller
 * and sets fixed options. Finally it writes a corner radius of half the height and the overlay
 * colour into the view's fields. Any missing class, method or field, and any exception they throw,
 * is caught and logged, and the method returns null.
 */
package com.norvivik;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

/** 通过反射复用微信自带的 BlurView 创建模糊栏 */
final class WeChatBlurBar {
    private static final String TAG = "NorviVik";

    private WeChatBlurBar() {}

    static View create(Context ctx, ViewGroup blurBase, int widthPx, int heightPx, int overlayColor) {
        try {
            ClassLoader cl = ctx.getClassLoader();
            // Passing false loads the class without running its static initialiser. getMethod and
            // getField need public members with exact parameter types, and otherwise throw into
            // the catch.
            Class<?> blurViewClz = Class.forName("com.tencent.mm.ui.blur.BlurView", false, cl);
            Object blurView = blurViewClz.getConstructor(Context.class).newInstance(ctx);
            // blurView.c(blurBase)：挂接到需要模糊的根
            blurViewClz.getMethod("c", ViewGroup.class).invoke(blurView, blurBase);

            // 配置模糊控制器：算法、根背景及各项开关
            Object controller = blurViewClz.getMethod("getBlurController").invoke(blurView);
            Class<?> controllerClz = Class.forName("ll5.f", false, cl);
            Class<?> algoClz = Class.forName("ll5.e", false, cl);
            Class<?> rsAlgoClz = Class.forName("ll5.k", false, cl);
            // The algorithm is built from ll5.k but passed to b, whose parameter is declared as
            // ll5.e.
            Object algo = rsAlgoClz.getConstructor(Context.class).newInstance(ctx);
            controllerClz.getMethod("b", algoClz).invoke(controller, algo);
            // 传入根背景
            controllerClz.getMethod("j", Drawable.class).invoke(controller, blurBase.getBackground());
            controllerClz.getMethod("h", float.class).invoke(controller, 15f);
            controllerClz.getMethod("k", boolean.class).invoke(controller, true);
            controllerClz.getMethod("e", boolean.class).invoke(controller, false);
            controllerClz.getMethod("i", boolean.class).invoke(controller, true);

            float density = ctx.getResources().getDisplayMetrics().density;
            // 圆角半径取高度的一半（胶囊形）
            Field radiusField = blurViewClz.getField("f");
            // With heightPx 96 the radius is 48. The same value goes into field f and into all
            // eight entries of field i.
            float r = heightPx / 2f;
            radiusField.setFloat(blurView, r);
            blurViewClz.getField("e").setInt(blurView, overlayColor);
            blurViewClz.getField("i").set(blurView, new float[]{r, r, r, r, r, r, r, r});
            blurViewClz.getField("m").setBoolean(blurView, true);

            View v = (View) blurView;
            v.setLayoutParams(new FrameLayout.LayoutParams(widthPx, heightPx));
            Log.i(TAG, "WeChatBlurBar created h=" + heightPx + " r=" + r);
            return v;
        } catch (Throwable t) {
            Log.e(TAG, "WeChatBlurBar failed", t);
            return null;
        }
    }
}
