/*
 * Stand-in for the libxposed API's module base class: logging to the module log and hooking a
 * method with an interceptor chain, both kept by stubs.XposedFramework.
 */
package io.github.libxposed.api;

import java.lang.reflect.Method;

import stubs.XposedFramework;

public abstract class XposedModule implements XposedModuleInterface {

    public interface Chain {
        Object proceed() throws Throwable;

        Object getArg(int index);
    }

    public interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    public final class HookBuilder {
        private final Method method;
        private String id;

        private HookBuilder(Method method) {
            this.method = method;
        }

        public HookBuilder setId(String id) {
            this.id = id;
            return this;
        }

        public void intercept(Hooker hooker) {
            XposedFramework.register(method, id, hooker);
        }
    }

    public XposedModule() {
    }

    public void onPackageReady(PackageReadyParam param) {
    }

    public void log(int priority, String tag, String msg) {
        XposedFramework.log(priority + "/" + tag + ": " + msg);
    }

    public void log(int priority, String tag, String msg, Throwable throwable) {
        log(priority, tag, msg);
    }

    public HookBuilder hook(Method method) {
        return new HookBuilder(method);
    }
}
