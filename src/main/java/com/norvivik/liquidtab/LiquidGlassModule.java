package com.norvivik.liquidtab;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * A tiny API over {@link XposedBridge#hookMethod(Method, XC_MethodHook)}.
 * Callbacks receive a {@link Chain}. Exceptions thrown by a callback are caught
 * and logged; they never propagate into the hooked method. An exception of the
 * original method reached through proceed stays the method's own.
 */
final class LiquidGlassModule {

    private LiquidGlassModule() {}

    /** Runs before the original method; its return value becomes the method's result. */
    interface InterceptCallback {
        Object intercept(Chain chain) throws Throwable;
    }

    /** After-hook. Runs after the original method, no return value. */
    interface AfterCallback {
        void after(Chain chain) throws Throwable;
    }

    /** View of the current call: receiver, arguments and access to the original method. */
    interface Chain {
        Object getThisObject();
        Object getArg(int index);
        List<Object> getArgs();
        /** Invokes the original method with the same arguments. */
        Object proceed() throws Throwable;
    }

    /** Fires after the original method returns. */
    static void hookAfter(Method method, final AfterCallback callback) {
        XposedBridge.hookMethod(method, new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                try {
                    callback.after(new ChainImpl(param));
                } catch (Throwable t) {
                    // Swallowed so a failing callback never changes the method's result or throws
                    // into the host.
                    LiquidTabLog.logErr("after-hook failed", t);
                }
            }
        });
    }

    /** Replaces the original method with the callback's result; if the callback
     *  throws, the original method runs instead, unless it already threw through
     *  proceed, whose exception then becomes the method's. */
    static void hookIntercept(Method method, final InterceptCallback callback) {
        XposedBridge.hookMethod(method, new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                ChainImpl chain = new ChainImpl(param);
                try {
                    Object result = callback.intercept(chain);
                    // Reached only if intercept returned normally, so the original is skipped; a
                    // null return is still set and becomes the method's result.
                    param.setResult(result);
                } catch (Throwable t) {
                    if (t == chain.originalFailure) {
                        param.setThrowable(t instanceof InvocationTargetException && t.getCause() != null ? t.getCause() : t);
                        return;
                    }
                    // Without setResult the original method runs, so a failing callback leaves the
                    // host's behaviour unchanged.
                    LiquidTabLog.logErr("intercept failed; running original", t);
                }
            }
        });
    }

    /** Wraps {@link XC_MethodHook.MethodHookParam}. */
    private static final class ChainImpl implements Chain {
        private final XC_MethodHook.MethodHookParam param;
        /** What the original threw through proceed, if it did. */
        Throwable originalFailure;

        ChainImpl(XC_MethodHook.MethodHookParam param) { this.param = param; }

        @Override public Object getThisObject() { return param.thisObject; }
        @Override public Object getArg(int index) {
            Object[] a = param.args;
            // Out-of-range indexes return null, which cannot be told apart from a real null
            // argument.
            return (index >= 0 && index < a.length) ? a[index] : null;
        }
        @Override public List<Object> getArgs() {
            // The list is backed by param.args: set() writes through and add() throws.
            return Arrays.asList(param.args);
        }
        @Override public Object proceed() throws Throwable {
            // Calls the original without re-entering this hook, using the current param.args.
            try {
                return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
            } catch (Throwable t) {
                originalFailure = t;
                throw t;
            }
        }
    }
}
