/*
 * Stand-in for the host app net.huanci.hsjpro and its Xposed framework, started by the README's
 * start command: it loads the module from java_init.list, reports the host and one other package
 * as ready, runs Application.attach and onCreate through the hooks, feeds pen events to an
 * Activity's hooked dispatchTouchEvent, starts PluginRegistrationService, and prints what the
 * module logged and what the core stand-in received. Robolectric hosts it through JUnitCore.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import io.github.libxposed.api.XposedModule;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

public final class HostLauncher {

    public static final String HOST = "net.huanci.hsjpro";

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Host.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Loads the module and starts the host app through the hooks; returns the fresh app. */
    public static Application startHost(XposedModule module) throws Throwable {
        Application real = RuntimeEnvironment.getApplication();
        XposedFramework.packageReady(module, HOST, HostLauncher.class.getClassLoader());
        Application app = new Application();
        XposedFramework.invoke(Application.class.getDeclaredMethod("attach", Context.class), app, real.getBaseContext());
        XposedFramework.invoke(Application.class.getDeclaredMethod("onCreate"), app);
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    /** Sends one pen stroke (down, two moves with pressure, up) through the hooked dispatchTouchEvent. */
    public static void stroke(Activity activity) throws Throwable {
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent event = MotionEvent.obtain(t, t + i * 10, actions[i], 100 + i * 20, 200 + i * 10, 0.25f * (i + 1), 1f, 0, 1f, 1f, 0, 0);
            XposedFramework.invoke(Activity.class.getDeclaredMethod("dispatchTouchEvent", MotionEvent.class), activity, event);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Host {
        @Test
        public void start() throws Throwable {
            CoreApp core = CoreApp.install(RuntimeEnvironment.getApplication());
            XposedModule module = XposedFramework.loadModule();
            XposedFramework.packageReady(module, "com.example.other", HostLauncher.class.getClassLoader());
            startHost(module);
            stroke(Robolectric.buildActivity(Activity.class).setup().get());
            Robolectric.setupService(Class.forName("com.bratevo.writing.plugin.PluginRegistrationService")
                    .asSubclass(android.app.Service.class));
            shadowOf(Looper.getMainLooper()).idle();
            Class<?> runtime = Class.forName("com.bratevo.writing.plugin.PluginRuntime");
            java.lang.reflect.Method summary = runtime.getDeclaredMethod("summary");
            summary.setAccessible(true);
            System.out.println("runtime: " + summary.invoke(null));
            System.out.println("core registrations: " + core.registrations.size()
                    + " stub=" + (core.registrations.isEmpty() ? null : core.stubOf(core.registrations.get(0))));
            for (CoreApp.Call call : core.calls) {
                StringBuilder line = new StringBuilder("core received code=" + call.code);
                for (String key : new java.util.TreeSet<>(call.bundle.keySet())) {
                    line.append(' ').append(key).append('=').append(call.bundle.get(key));
                }
                System.out.println(line);
            }
        }
    }
}
