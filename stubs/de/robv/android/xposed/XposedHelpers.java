/*
 * Stand-in for the Xposed framework API (no registry serves it): reflection helpers that walk
 * superclasses and match arguments to parameter types, boxed or not.
 */
package de.robv.android.xposed;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public final class XposedHelpers {
    private XposedHelpers() {
    }

    public static final class ClassNotFoundError extends Error {
        public ClassNotFoundError(Throwable cause) {
            super(cause);
        }
    }

    public static final class InvocationTargetError extends Error {
        public InvocationTargetError(Throwable cause) {
            super(cause);
        }
    }

    public static Class<?> findClass(String className, ClassLoader classLoader) {
        try {
            return Class.forName(className, false, classLoader != null ? classLoader : XposedHelpers.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new ClassNotFoundError(e);
        }
    }

    public static Field findField(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldError(clazz.getName() + "#" + name);
    }

    public static Object getObjectField(Object obj, String name) {
        try {
            return findField(obj.getClass(), name).get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static long getLongField(Object obj, String name) {
        try {
            return findField(obj.getClass(), name).getLong(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static void setIntField(Object obj, String name, int value) {
        try {
            findField(obj.getClass(), name).setInt(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    /**
     * Looks in superclasses too, whereas Xposed's findMethodExact looks only at the given class;
     * dispatch relies on this for a method that a host subclass inherits.
     */
    public static Method findMethodExact(Class<?> clazz, String name, Class<?>... types) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, types);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodError(clazz.getName() + "#" + name + Arrays.toString(types));
    }

    /** The first method of that name, walking up from clazz, whose parameters take the args. */
    public static Method findMethodBestMatch(Class<?> clazz, String name, Object... args) {
        // Takes the first method whose parameters take the arguments, with boxed types matched
        // exactly, whereas Xposed picks the most specific match and allows widening, such as an
        // Integer for a long.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && accepts(m.getParameterTypes(), args)) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        throw new NoSuchMethodError(clazz.getName() + "#" + name + " for " + Arrays.toString(args));
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i].isPrimitive() ? boxed(types[i]) : types[i];
            if (args[i] == null ? types[i].isPrimitive() : !t.isInstance(args[i])) return false;
        }
        return true;
    }

    private static Class<?> boxed(Class<?> p) {
        if (p == int.class) return Integer.class;
        if (p == long.class) return Long.class;
        if (p == boolean.class) return Boolean.class;
        if (p == float.class) return Float.class;
        if (p == double.class) return Double.class;
        if (p == byte.class) return Byte.class;
        if (p == short.class) return Short.class;
        if (p == char.class) return Character.class;
        return Void.class;
    }

    public static Object callMethod(Object obj, String name, Object... args) {
        return invoke(findMethodBestMatch(obj.getClass(), name, args), obj, args);
    }

    public static Object callStaticMethod(Class<?> clazz, String name, Object... args) {
        return invoke(findMethodBestMatch(clazz, name, args), null, args);
    }

    private static Object invoke(Method m, Object obj, Object[] args) {
        try {
            return m.invoke(obj, args);
        } catch (InvocationTargetException e) {
            throw new InvocationTargetError(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    /** Hooks the method named with its parameter types; the last argument is the hook. */
    public static void findAndHookMethod(String className, ClassLoader classLoader, String name, Object... typesAndHook) {
        // Returns nothing, whereas Xposed returns an Unhook; a last argument that is not an
        // XC_MethodHook ends in a ClassCastException instead of Xposed's IllegalArgumentException.
        Class<?>[] types = new Class<?>[typesAndHook.length - 1];
        for (int i = 0; i < types.length; i++) {
            Object t = typesAndHook[i];
            types[i] = t instanceof Class ? (Class<?>) t : findClass((String) t, classLoader);
        }
        Method m = findMethodExact(findClass(className, classLoader), name, types);
        XposedBridge.hookMethod(m, (XC_MethodHook) typesAndHook[typesAndHook.length - 1]);
    }
}
