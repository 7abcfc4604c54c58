/*
 * Stand-in for the Xposed framework that loads the module into the host app: it reads
 * META-INF/xposed/java_init.list, creates the entry class, reports a package as ready, keeps the
 * module log and the installed hooks, and lets the host call a hooked method so that its
 * interceptor chain runs around the real method.
 */
package stubs;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class XposedFramework {

    private static final List<String> LOG = new ArrayList<>();
    private static final Map<Method, List<XposedModule.Hooker>> HOOKS = new HashMap<>();
    private static final List<String> HOOK_IDS = new ArrayList<>();

    private XposedFramework() {
    }

    /** Creates the class that META-INF/xposed/java_init.list names. */
    public static XposedModule loadModule() throws Exception {
        ClassLoader loader = XposedFramework.class.getClassLoader();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                loader.getResourceAsStream("META-INF/xposed/java_init.list"), StandardCharsets.UTF_8))) {
            String name = in.readLine().trim();
            return (XposedModule) Class.forName(name, true, loader).getDeclaredConstructor().newInstance();
        }
    }

    public static void packageReady(XposedModule module, String packageName, ClassLoader classLoader) {
        module.onPackageReady(new XposedModuleInterface.PackageReadyParam() {
            @Override
            public String getPackageName() {
                return packageName;
            }

            @Override
            public ClassLoader getClassLoader() {
                return classLoader;
            }
        });
    }

    public static synchronized void register(Method method, String id, XposedModule.Hooker hooker) {
        HOOKS.computeIfAbsent(method, m -> new ArrayList<>()).add(hooker);
        HOOK_IDS.add(id);
    }

    public static synchronized void log(String line) {
        LOG.add(line);
        System.out.println("[module] " + line);
    }

    public static synchronized List<String> moduleLog() {
        return new ArrayList<>(LOG);
    }

    public static synchronized List<String> hookIds() {
        return new ArrayList<>(HOOK_IDS);
    }

    public static synchronized void reset() {
        LOG.clear();
        HOOKS.clear();
        HOOK_IDS.clear();
    }

    /** The host's call of a method: hooked ones run through their interceptors, in order. */
    public static Object invoke(Method method, Object receiver, Object... args) throws Throwable {
        List<XposedModule.Hooker> hooks;
        synchronized (XposedFramework.class) {
            hooks = new ArrayList<>(HOOKS.getOrDefault(method, List.of()));
        }
        return proceed(hooks, 0, method, receiver, args);
    }

    private static Object proceed(List<XposedModule.Hooker> hooks, int index, Method method,
                                  Object receiver, Object[] args) throws Throwable {
        if (index == hooks.size()) {
            try {
                method.setAccessible(true);
                return method.invoke(receiver, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        return hooks.get(index).intercept(new XposedModule.Chain() {
            @Override
            public Object proceed() throws Throwable {
                return XposedFramework.proceed(hooks, index + 1, method, receiver, args);
            }

            @Override
            public Object getArg(int i) {
                return args[i];
            }
        });
    }
}
