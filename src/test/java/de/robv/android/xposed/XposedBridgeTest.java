package de.robv.android.xposed;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The hook rules the module rests on, through the framework stand-in's dispatch. */
@RunWith(RobolectricTestRunner.class)
public class XposedBridgeTest {
    public static class Host {
        final List<String> calls = new ArrayList<>();

        public int add(int a, int b) {
            return (Integer) XposedBridge.dispatch(this, "add", new Class<?>[] {int.class, int.class},
                    new Object[] {a, b}, args -> {
                        calls.add("body");
                        return (Integer) args[0] + (Integer) args[1];
                    });
        }
    }

    @After
    public void clear() {
        XposedBridge.unhookAll();
    }

    private static void hook(XC_MethodHook hook) {
        XposedBridge.hookMethod(XposedHelpers.findMethodExact(Host.class, "add", int.class, int.class), hook);
    }

    private static XC_MethodHook recorder(List<String> calls, String name) {
        return new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam p) { calls.add(name + ".before"); }
            @Override protected void afterHookedMethod(MethodHookParam p) { calls.add(name + ".after"); }
        };
    }

    @Test
    public void hooksRunBeforeInOrderAndAfterInReverse() {
        Host host = new Host();
        hook(recorder(host.calls, "a"));
        hook(recorder(host.calls, "b"));
        assertEquals(5, host.add(2, 3));
        assertEquals(List.of("a.before", "b.before", "body", "b.after", "a.after"), host.calls);
    }

    @Test
    public void setResultSkipsTheOriginalAndLaterBeforeHooks() {
        Host host = new Host();
        hook(new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam p) { p.setResult(42); }
        });
        hook(recorder(host.calls, "b"));
        assertEquals(42, host.add(2, 3));
        assertEquals(List.of(), host.calls);
    }

    @Test
    public void aThrowingHookIsLoggedAndTheCallGoesOn() {
        Host host = new Host();
        hook(new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam p) { throw new IllegalStateException("before"); }
            @Override protected void afterHookedMethod(MethodHookParam p) { throw new IllegalStateException("after"); }
        });
        assertEquals(5, host.add(2, 3));
        assertEquals(List.of("body"), host.calls);
    }
}
