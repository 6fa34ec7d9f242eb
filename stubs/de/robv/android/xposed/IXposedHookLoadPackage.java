/*
 * Stand-in for the Xposed framework API (no registry serves it): the interface of a module entry
 * named in assets/xposed_init.
 */
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
