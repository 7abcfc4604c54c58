package com.bratevo.writing.plugin;

import java.lang.reflect.Field;

import stubs.XposedFramework;

/** Clears the plug-in's process-wide state, which outlives one test in Robolectric's sandbox. */
final class Reset {

    private Reset() {
    }

    static void all() throws Exception {
        XposedFramework.reset();
        set(PluginRuntime.class, "state", PluginRuntime.State.IDLE);
        set(PluginRuntime.class, "appContext", null);
        set(PluginAudioClient.class, "shared", null);
        set(CoreBinderReceiver.class, "registered", false);
        set(CoreBinderReceiver.class, "core", false);
        XposedBridgeHolder.set(null);
        PluginLog.bind(null);
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
