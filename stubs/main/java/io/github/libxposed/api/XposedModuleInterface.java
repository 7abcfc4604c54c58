/*
 * Stand-in for the libxposed API (io.github.libxposed:api), which no registry serves: only the
 * members the plug-in calls. The framework side is stubs.XposedFramework.
 */
package io.github.libxposed.api;

public interface XposedModuleInterface {

    interface PackageReadyParam {
        String getPackageName();

        ClassLoader getClassLoader();
    }
}
