/*
 * Uses su shell commands to check whether the ORIGINAL package is installed, whether lspctl's
 * module list shows it enabled for user 0 or 10, and whether its scope for each user holds the
 * WECHAT or QQ package. It can also remove WECHAT from that scope. detect fills a Status in order:
 * install and root checks, then an lspctl binary under /data/adb, then the module list, then each
 * user's scope list. Each su call returns stdout followed by stderr, or null when the command
 * cannot run.
 */
package com.norvivik;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

// 与原版的冲突守护：检测原版是否 enabled 且作用域覆盖微信。
// 通过 su 调用 LSPosed 的 lspctl；lspctl 路径因安装方式而异，逐路径探测，并只取 /data/adb 下的路径。
final class ConflictGuard {

    static final String ORIGINAL = "io.github.sampleuser.mmliquidglass";

    private static final String WECHAT = "com.tencent.mm";
    private static final String QQ = "com.tencent.mobileqq";

    /**
     * findLspctl probes these paths in order, and the first executable one wins.
     */
    private static final String[] LSPCTL_PATHS = {
            "/data/adb/modules/zygisk_lsposed/lspctl",
            "/data/adb/modules/riru_lsposed/lspctl",
            "/data/adb/modules/lsposed/lspctl",
            "/data/adb/lspd/lspctl"
    };

    /**
     * Result of detect. Every flag starts false, so a step that returns early leaves the later
     * flags false and conflict() false.
     */
    static final class Status {
        boolean installed;   // 原版是否已安装
        boolean root;        // 是否有 root，没有则不做进一步检测
        boolean enabled0;    // user0（机主）模块是否 enabled
        boolean enabled10;   // user10（分身）模块是否 enabled
        boolean wechat0;     // user0 原版作用域是否含微信
        boolean wechat10;    // user10 原版作用域是否含微信
        // user0 / user10 原版作用域是否含 QQ。
        boolean qq0;
        boolean qq10;
        String lspctl;
        String raw = "";

        // 冲突：同一用户下原版 enabled 且覆盖微信。
        boolean conflict() {
            // Enabled and scope must match on the same user: enabled0 with only wechat10 set is
            // not a conflict.
            return (enabled0 && wechat0) || (enabled10 && wechat10);
        }

        // 原版覆盖微信（仅微信，不含 QQ）。
        boolean wechatScope() {
            return wechat0 || wechat10;
        }
    }

    private ConflictGuard() {
    }

    /**
     * Any lookup failure, including package not found, yields false.
     */
    static boolean installed(Context ctx) {
        try {
            ctx.getPackageManager().getPackageInfo(ORIGINAL, 0);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    // 经 su 执行 id，探测 uid=0。
    static boolean hasRoot() {
        String out = su("id");
        // Null output, when su is missing or fails, counts as no root.
        return out != null && out.contains("uid=0");
    }

    // 综合检测：原版是否 enabled，以及是否覆盖微信/QQ（user0/user10 各一份）。
    static Status detect(Context ctx) {
        Status st = new Status();
        // Root is probed before the install check, so Status.root is set even when the package is
        // absent.
        st.root = hasRoot();
        st.installed = installed(ctx);
        if(!st.installed){ return st;}
        else if(!st.root){
            Log.i("NorviVik", "conflict detect: no root from module app");
            return st;
        }
        st.lspctl = findLspctl();
        // Without lspctl, the enabled and scope flags all stay false.
        if (st.lspctl == null) return st;
        String list = su(st.lspctl + " module list");
        st.raw = list == null ? "" : list;
        if (list != null) {
            for (String line : list.split("\n")) {
                // A line such as "enabled 10 pkg" splits into three tokens and sets enabled10 to
                // true; any other first token sets it to false.
                String[] t = line.trim().split("\\s+");
                // t = [status, userId, package]。
                if (t.length >= 3 && ORIGINAL.equals(t[2])) {
                    // A user id that is not a number parses to -1 and matches neither branch.
                    int uid = parseInt(t[1]);
                    boolean enabled = "enabled".equals(t[0]);
                    if (uid == 0) st.enabled0 = enabled;
                    else if (uid == 10) st.enabled10 = enabled;
                }
            }
        }
        // Scope is read for both users whatever the enabled state, since conflict() needs both
        // halves.
        readScope(st, 0);
        readScope(st, 10);

        Log.i("NorviVik", "conflict detect installed=" + st.installed
                + " lspctl=" + st.lspctl + " root=" + st.root
                + " enabled=" + st.enabled0 + "/" + st.enabled10
                + " wechat=" + st.wechat0 + "/" + st.wechat10
                + " qq=" + st.qq0 + "/" + st.qq10);
        return st;
    }

    // 读某用户下原版的作用域，置 wechat/qq 标志。
    private static void readScope(Status st, int uid) {
        if (st.lspctl == null) return;
        String out = su(st.lspctl + " scope list " + ORIGINAL + " --user=" + uid);
        if (out == null) return;
        for (String line : out.split("\n")) {
            // 按行尾的「\t<pkg>」或「 <pkg>」匹配。
            line = line.trim();
            // Requiring a tab or space before the name keeps a line ending in "xcom.tencent.mm"
            // from matching.
            if (line.endsWith("\t" + WECHAT) || line.endsWith(" " + WECHAT)) {
                // Any uid other than 0 sets the user 10 flags; callers pass only 0 and 10.
                if (uid == 0) st.wechat0 = true; else st.wechat10 = true;
            }
            if (line.endsWith("\t" + QQ) || line.endsWith(" " + QQ)) {
                if (uid == 0) st.qq0 = true; else st.qq10 = true;
            }
        }
    }

    // root 下逐用户（0、10）从原版作用域移除微信；任一用户输出含 "updated" 即视为成功。
    static boolean disableWeChatScope(Context ctx) {
        String lspctl = findLspctl();
        if (lspctl == null) return false;
        boolean ok = false;
        for (int uid : new int[]{0, 10}) {
            String out = su(lspctl + " scope remove --user=" + uid + " " + ORIGINAL + " " + WECHAT);
            // The match ignores case, and one user's success returns true even if the other user's
            // removal failed.
            if (out != null && out.toLowerCase().contains("updated")) ok = true;
        }
        return ok;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Throwable t) {
            return -1;
        }
    }

    // 逐路径探测可执行的 lspctl。
    private static String findLspctl() {
        // Builds one shell loop, so a single su call probes every path and prints the first
        // executable one.
        StringBuilder sb = new StringBuilder("for p in");
        for (String p : LSPCTL_PATHS) sb.append(' ').append(p);
        sb.append("; do if [ -x \"$p\" ]; then echo \"$p\"; break; fi; done");
        String out = su(sb.toString());
        if (out == null) return null;
        // 只取以 /data/adb/ 开头的行，过滤掉其他输出。
        for (String s : out.split("\n")) {
            String t = s.trim();
            // Other lines, such as su banners or stderr text, are skipped.
            if (t.startsWith("/data/adb/")) return t;
        }
        return null;
    }

    private static String su(String cmd) {
        Process p = null;
        try {
            // su -c gets cmd as one string, so shell syntax like findLspctl's loop runs inside the
            // root shell.
            p = Runtime.getRuntime().exec(new String[]{"su", "-c", cmd});
            StringBuilder sb = new StringBuilder();
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            for (String l; (l = r.readLine()) != null; ) sb.append(l).append('\n');
            // Stderr is read only after stdout reaches its end, and its lines are appended after
            // stdout's.
            BufferedReader e = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            for (String l; (l = e.readLine()) != null; ) sb.append(l).append('\n');
            p.waitFor();
            String out = sb.toString();
            Log.i("NorviVik", "conflict su [" + cmd + "] => " + out);
            return out;
        } catch (Throwable t) {
            return null;
        } finally {
            // The process is destroyed whether the command finished or threw.
            if (p != null) p.destroy();
        }
    }

}
