/*
 * Android service that creates a PluginAudioClient on start and, once connected, sends one
 * registration for the notes app adapter. It returns no binder and asks not to be restarted after
 * being killed.
 */
package com.bratevo.writing.plugin;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public final class PluginRegistrationService extends Service {

    private PluginAudioClient client;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        client = new PluginAudioClient(this);
        // No failure callback is passed, so if the relay cannot be reached, no registration is
        // ever sent.
        client.connect(this::registerAll);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    private void registerAll() {
        register("com.miui.notes", "miui-penengine");
    }

    private void register(String packageName, String adapterId) {
        Bundle payload = new Bundle();
        payload.putString(PluginContract.PLUGIN, getPackageName());
        payload.putString(PluginContract.PKG, packageName);
        payload.putString(PluginContract.ADAPTER, adapterId);
        // Fixed registration values: minimum version 0, empty signature digest, the user-default
        // profile and a scale of 1. The version and tool keys are left unset.
        payload.putInt(PluginContract.MIN_VERSION, 0);
        payload.putString(PluginContract.DIGEST, "");
        payload.putString(PluginContract.PROFILE, "user-default");
        payload.putFloat(PluginContract.SCALE, 1f);
        client.register(payload);
    }
}
