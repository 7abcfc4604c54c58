/*
 * Registers the plug-in with the core by broadcast, since bindService is blocked by package
 * visibility. It probes visibility once, then sends CORE_ACTION to the core package with the stub
 * binder, the plug-in package and the host package, and sends again on the main looper, a bounded
 * number of times, until CoreBinderReceiver has the core's binder.
 */
package com.bratevo.writing.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

final class BinderBroadcaster {

    private static final int MAX_TRIES = 5;
    private static final long RETRY_MS = 2000;

    private final Context context;
    private final IBinder stub;
    private final Handler main = new Handler(Looper.getMainLooper());

    BinderBroadcaster(Context context, IBinder stub) {
        this.context = context;
        this.stub = stub;
    }

    void registerWithRetry() {
        VisibilityProbe.run(context);
        send(1);
    }

    private void send(int attempt) {
        if (CoreBinderReceiver.hasCore()) return;
        Bundle extras = new Bundle();
        extras.putBinder(PluginContract.BINDER, stub);
        extras.putString(PluginContract.PLUGIN, PluginIdentity.selfPackage(context));
        extras.putString(PluginContract.PKG, context.getPackageName());
        context.sendBroadcast(new Intent(PluginContract.CORE_ACTION)
                .setPackage(PluginContract.CORE_PACKAGE).putExtras(extras));
        PluginLog.i("register broadcast sent attempt=" + attempt);
        if (attempt < MAX_TRIES) {
            main.postDelayed(() -> send(attempt + 1), RETRY_MS);
        }
    }
}
