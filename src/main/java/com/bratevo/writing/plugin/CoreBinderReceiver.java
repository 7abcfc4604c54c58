/*
 * Receives the core's answer to the registration broadcast, registered once per process. The
 * answer carries the relay binder, which goes to the shared PluginAudioClient as its connection.
 * The plug-in's own request to the core, which carries the stub, is not an answer and is skipped.
 */
package com.bratevo.writing.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;

final class CoreBinderReceiver extends BroadcastReceiver {

    private static boolean registered;
    private static volatile boolean core;

    static synchronized void register(Context context) {
        if (registered) return;
        context.registerReceiver(new CoreBinderReceiver(),
                new IntentFilter(PluginContract.CORE_ACTION), Context.RECEIVER_EXPORTED);
        registered = true;
        PluginLog.i("core binder receiver registered");
    }

    static boolean hasCore() {
        return core;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        IBinder binder = extras == null ? null : extras.getBinder(PluginContract.BINDER);
        if (binder == null || PluginContract.CORE_PACKAGE.equals(intent.getPackage())) return;
        core = true;
        PluginAudioClient.shared(context).onBinderReady(binder, "broadcast");
    }
}
