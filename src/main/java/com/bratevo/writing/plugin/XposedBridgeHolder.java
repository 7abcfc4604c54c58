/*
 * Holds the Xposed module that ModernEntry registers for the host, so that code running later,
 * such as MiuiWritingHook, can install hooks through it.
 */
package com.bratevo.writing.plugin;

import io.github.libxposed.api.XposedModule;

final class XposedBridgeHolder {

    private static volatile XposedModule module;

    private XposedBridgeHolder() {
    }

    static void set(XposedModule value) {
        module = value;
    }

    static XposedModule get() {
        return module;
    }
}
