/*
 * Stand-in for the Xposed framework API (no registry serves it). hookMethod records a hook for
 * a method; a method of the stand-in host runs its body through dispatch, which calls the recorded
 * before hooks, the body unless a hook set a result or throwable, then the after hooks.
 * loadModule plays the framework's loading part: xposed_init, the entry, handleLoadPackage.
 */
package de.robv.android.xposed;

import android.util.Log;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class XposedBridge {
    /** The body of a stand-in host method, run with the (possibly changed) arguments. */
    public interface Original {
        Object run(Object[] args) throws Throwable;
    }

    private static final Map<Member, List<XC_MethodHook>> HOOKS = new LinkedHashMap<>();
    private static final ThreadLocal<Member> BYPASS = new ThreadLocal<>();

    private XposedBridge() {
    }

    public static void log(String text) {
        Log.i("Xposed", text);
    }

    public static void log(Throwable t) {
        Log.e("Xposed", Log.getStackTraceString(t));
    }

    public static synchronized void hookMethod(Member method, XC_MethodHook callback) {
        HOOKS.computeIfAbsent(method, m -> new ArrayList<>()).add(callback);
    }

    public static synchronized List<XC_MethodHook> hooksOf(Member method) {
        List<XC_MethodHook> list = HOOKS.get(method);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public static synchronized void unhookAll() {
        HOOKS.clear();
    }

    /** Calls the original body of a hooked method without running its hooks. */
    public static Object invokeOriginalMethod(Member method, Object thisObject, Object[] args) throws Throwable {
        Member previous = BYPASS.get();
        BYPASS.set(method);
        try {
            return ((Method) method).invoke(thisObject, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            BYPASS.set(previous);
        }
    }

    /**
     * Runs a stand-in host method: {@code name} with {@code types} is looked up on the object's
     * class, its hooks run around {@code body}, and a thrown Throwable of a hook is passed on.
     */
    public static Object dispatch(Object thisObject, String name, Class<?>[] types, Object[] args, Original body) {
        Method method = XposedHelpers.findMethodExact(thisObject.getClass(), name, types);
        if (method.equals(BYPASS.get())) {
            BYPASS.set(null);
            return sneaky(body, args);
        }
        List<XC_MethodHook> hooks = hooksOf(method);
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = method;
        param.thisObject = thisObject;
        param.args = args;
        int ran = 0;
        for (; ran < hooks.size(); ran++) {
            try {
                hooks.get(ran).beforeHookedMethod(param);
            } catch (Throwable t) {
                log(t);
                param.setResult(null);
                param.returnEarly = false;
                continue;
            }
            if (param.returnEarly) {
                ran++;
                break;
            }
        }
        if (!param.returnEarly) {
            try {
                param.setResult(body.run(param.args));
            } catch (Throwable t) {
                param.setThrowable(t);
            }
        }
        for (int i = ran - 1; i >= 0; i--) {
            Object result = param.getResult();
            Throwable thrown = param.getThrowable();
            try {
                hooks.get(i).afterHookedMethod(param);
            } catch (Throwable t) {
                log(t);
                if (thrown == null) param.setResult(result); else param.setThrowable(thrown);
            }
        }
        if (param.getThrowable() != null) throw sneakyThrow(param.getThrowable());
        return param.getResult();
    }

    private static Object sneaky(Original body, Object[] args) {
        try {
            return body.run(args);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * The framework's loading part: reads assets/xposed_init from the module's class path,
     * creates each entry named there and calls its handleLoadPackage for the package.
     */
    public static List<IXposedHookLoadPackage> loadModule(ClassLoader moduleLoader, XC_LoadPackage.LoadPackageParam lpparam) throws Throwable {
        List<IXposedHookLoadPackage> entries = new ArrayList<>();
        try (InputStream in = moduleLoader.getResourceAsStream("assets/xposed_init")) {
            if (in == null) throw new IllegalStateException("module has no assets/xposed_init");
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                Object entry = moduleLoader.loadClass(line).getDeclaredConstructor().newInstance();
                entries.add((IXposedHookLoadPackage) entry);
            }
        }
        for (IXposedHookLoadPackage entry : entries) {
            entry.handleLoadPackage(lpparam);
        }
        return entries;
    }
}
