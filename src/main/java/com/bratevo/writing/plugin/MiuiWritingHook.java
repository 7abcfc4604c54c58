/*
 * Hooks the host's pen input, Activity.dispatchTouchEvent, through the module in
 * XposedBridgeHolder. After the original method runs, each MotionEvent becomes an event Bundle and
 * goes to the core through the process's shared PluginAudioClient, which queues it until the
 * relay binder arrives. Failures in the hand-off are logged and swallowed.
 */
package com.bratevo.writing.plugin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;

import io.github.libxposed.api.XposedModule;

final class MiuiWritingHook {

    private static volatile String pluginPackage;

    private MiuiWritingHook() {
    }

    static void setPluginPackage(String value) {
        pluginPackage = value;
    }

    static boolean install(Context context, String host, ClassLoader loader) {
        XposedModule module = XposedBridgeHolder.get();
        if (module == null) {
            PluginLog.e("install: no module in XposedBridgeHolder", null);
            return false;
        }
        try {
            PluginAudioClient client = PluginAudioClient.shared(context);
            module.hook(Activity.class.getDeclaredMethod("dispatchTouchEvent", MotionEvent.class))
                    .setId("bratevo.miui.notes.touch")
                    .intercept(chain -> {
                        Object result = chain.proceed();
                        try {
                            client.send(toBundle((MotionEvent) chain.getArg(0)));
                        } catch (Throwable t) {
                            PluginLog.e("touch: post-processing failed (swallowed)", t);
                        }
                        return result;
                    });
            PluginLog.i("hook installed: Activity.dispatchTouchEvent host=" + host);
            return true;
        } catch (Throwable t) {
            PluginLog.e("hook install failed: Activity.dispatchTouchEvent", t);
            return false;
        }
    }

    private static Bundle toBundle(MotionEvent event) {
        Bundle bundle = new Bundle();
        bundle.putString(PluginContract.PLUGIN, pluginPackage);
        bundle.putFloat(PluginContract.X, event.getX());
        bundle.putFloat(PluginContract.Y, event.getY());
        bundle.putFloat(PluginContract.PRESSURE, event.getPressure());
        bundle.putLong(PluginContract.TIME, event.getEventTime());
        bundle.putInt(PluginContract.ACTION, event.getActionMasked());
        return bundle;
    }
}
