/*
 * Holds fixed build facts: a constant version name, a case-insensitive check for "release" in it,
 * and dev probes always off.
 */
package com.norvivik;

import java.util.Locale;

final class BuildFlags {
    private BuildFlags() {
    }

    static String versionName() {
        return "1.3.8.release";
    }

    static boolean isReleaseBuild() {
        String name = versionName();
        return name != null && name.toLowerCase(Locale.ROOT).contains("release");
    }

    static boolean devProbesAllowed() {
        return false;
    }
}
