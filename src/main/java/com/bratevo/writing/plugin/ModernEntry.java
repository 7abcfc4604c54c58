/*
 * Serves as the Xposed module entry point. When a package is ready, it first routes PluginLog
 * output into the module log. It then ignores every package except the host, registers itself with
 * XposedBridgeHolder, and hooks Application.attach and Application.onCreate. Each hook runs the
 * original method first and rethrows that method's failure unchanged, then hands off to
 * PluginRuntime: attach passes the Context and host class loader, and onCreate starts the deferred
 * setup. Failures in the hand-off are logged and swallowed, so the host app keeps starting.
 */
package com.bratevo.writing.plugin;

import android.app.Application;
import android.content.Context;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

public final class ModernEntry extends XposedModule {

    private static final String HOST_PACKAGE = "net.huanci.hsjpro";

    @Override
    public void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
        // The sink is bound before the package check, so the onPackageReady line below reaches the
        // module log for every package, not only the host.
        PluginLog.bind((priority, message, throwable) -> {
            String base = "[plugin] " + message;
            if (throwable == null) {
                log(priority, PluginLog.TAG, base);
            } else {
                log(priority, PluginLog.TAG, base + " :: " + PluginLog.describe(throwable), throwable);
            }
        });
        String pkg = param.getPackageName();
        PluginLog.i("onPackageReady pkg=" + pkg + " pid=" + android.os.Process.myPid()
                + " uid=" + android.os.Process.myUid());
        // Non-host packages return here, so they get no hooks and no XposedBridgeHolder
        // registration.
        if (!HOST_PACKAGE.equals(pkg)) {
            PluginLog.d("skip: not target package");
            return;
        }

        XposedBridgeHolder.set(this);

        ClassLoader classLoader = param.getClassLoader();
        if (classLoader == null) {
            PluginLog.e("classLoader is null, cannot hook", null);
            return;
        }

        hookAttach(classLoader);
        hookOnCreate(classLoader);
    }

    private void hookAttach(ClassLoader hostLoader) {
        try {
            // The lookup is on the base Application class. A missing method or a rejected hook
            // lands in the outer catch and is only logged, so onCreate is still hooked.
            java.lang.reflect.Method attach = Application.class.getDeclaredMethod("attach", Context.class);
            hook(attach)
                    .setId("bratevo.miui.notes.attach")
                    .intercept(chain -> {
                        Object result;
                        try {
                            result = chain.proceed();
                        } catch (Throwable t) {
                            PluginLog.e("attach: original method threw, proceeding anyway", t);
                            // Rethrowing means PluginRuntime is never told about this attach, and
                            // the state stays IDLE, so the later onCreate hook only logs and
                            // returns.
                            throw t;
                        }
                        try {
                            // Argument 0 is the Context given to attach. The loader forwarded is
                            // the one captured in onPackageReady, not the context's own.
                            PluginRuntime.onApplicationAttached(
                                    (Context) chain.getArg(0), HOST_PACKAGE, hostLoader);
                        } catch (Throwable t) {
                            PluginLog.e("attach: post-processing failed (swallowed)", t);
                        }
                        return result;
                    });
            PluginLog.i("hook installed: Application.attach");
        } catch (Throwable t) {
            PluginLog.e("hook install failed: Application.attach", t);
        }
    }

    private void hookOnCreate(ClassLoader hostLoader) {
        try {
            java.lang.reflect.Method create = Application.class.getDeclaredMethod("onCreate");
            hook(create)
                    .setId("bratevo.miui.notes.create")
                    .intercept(chain -> {
                        Object result;
                        try {
                            result = chain.proceed();
                        } catch (Throwable t) {
                            PluginLog.e("onCreate: original method threw, proceeding anyway", t);
                            throw t;
                        }
                        try {
                            // No arguments are passed. PluginRuntime works from the state captured
                            // by the attach hook, so attach must have completed successfully
                            // first.
                            PluginRuntime.onApplicationCreated();
                        } catch (Throwable t) {
                            PluginLog.e("onCreate: post-processing failed (swallowed)", t);
                        }
                        return result;
                    });
            PluginLog.i("hook installed: Application.onCreate");
        } catch (Throwable t) {
            PluginLog.e("hook install failed: Application.onCreate", t);
        }
    }
}
