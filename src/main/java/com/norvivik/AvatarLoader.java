/*
 * Loads an image from url into the given ImageView by calling static method b on host class
 * com.tencent.mm.pluginsdk.ui.u, found through the view's class loader and cached in avatarClass;
 * any failure is only logged.
 */
package com.norvivik;

import android.util.Log;
import android.widget.ImageView;

import de.robv.android.xposed.XposedHelpers;

// 通过微信 pluginsdk.ui.u 的静态方法 b(ImageView, String, float, boolean) 加载头像。
final class AvatarLoader {

    private static Class<?> avatarClass;

    private AvatarLoader() {
    }

    static void load(ImageView avatar, String url) {
        // A null view, a null url or an empty url returns without touching the view.
        if (avatar == null || url == null || url.isEmpty()) return;
        try {
            Class<?> cls = avatarClass;
            if (cls == null) {
                cls = XposedHelpers.findClass("com.tencent.mm.pluginsdk.ui.u",
                        avatar.getContext().getClassLoader());
                avatarClass = cls;
            }
            XposedHelpers.callStaticMethod(cls, "b", avatar, url, 0.1f, false);
        } catch (Throwable t) {
            Log.w("NorviVik", "avatar load failed: " + url, t);
        }
    }
}
