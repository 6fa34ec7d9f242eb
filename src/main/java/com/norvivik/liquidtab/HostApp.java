package com.norvivik.liquidtab;

/** The host apps the tab bridge knows, with the class of each one's bottom tab view. */
enum HostApp {
    WECHAT("com.tencent.mm", "com.tencent.mm.ui.LauncherUIBottomTabView");

    final String packageName;
    final String bottomTabClass;

    HostApp(String packageName, String bottomTabClass) {
        this.packageName = packageName;
        this.bottomTabClass = bottomTabClass;
    }
}
