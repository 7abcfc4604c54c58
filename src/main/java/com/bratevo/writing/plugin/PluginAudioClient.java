/*
 * Keeps a one-way binder link to the core's writing-audio relay and sends event, register and
 * unregister transactions over it. connect first asks ServiceManager for a named relay, then falls
 * back to an implicit bindService and then an explicit one. Whichever path yields a binder ends in
 * onBinderReady, which stores it, replays queued events and runs the callback. With no binder,
 * send queues up to sixteen events and may start a connect itself, while register and unregister
 * are dropped. The remote, binding and failed flags are guarded by the instance monitor and reset
 * by transact errors and ServiceConnection callbacks.
 */
package com.bratevo.writing.plugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.lang.reflect.Method;
import java.util.ArrayDeque;

/**
 * Binder client for the core's writing-audio relay. Events sent before the
 * connection is up are queued (bounded) and replayed once the binder arrives.
 */
final class PluginAudioClient {

    interface OnConnected {
        void run();
    }

    interface OnFailed {
        void run(String reason);
    }

    /**
     * When the queue is full, the oldest event is dropped: after 20 sends with no binder, only the
     * last 16 remain.
     */
    private static final int MAX_PENDING = 16;
    private static final String RELAY_SERVICE = "bratevo.writing_audio";

    private final Context context;
    private final ArrayDeque<Bundle> pending = new ArrayDeque<>();
    /**
     * A non-null value means connected. Every send and transact goes through it.
     */
    private IBinder remote;
    /**
     * Stops a second connect while a lookup or bind is in flight. It stays set after an accepted
     * bindService until a ServiceConnection callback arrives.
     */
    private boolean binding;
    /**
     * Stops send from starting a connect. Nothing in this class clears it, so once it is set,
     * events only queue.
     */
    private boolean failed;
    /** Set while an accepted bindService is held; the next connect releases it before binding. */
    private boolean bound;
    private OnConnected onConnected;
    private OnFailed onFailed;
    private static PluginAudioClient shared;

    /** The process's one client, shared by the pen hook and CoreBinderReceiver. */
    static synchronized PluginAudioClient shared(Context context) {
        if (shared == null) shared = new PluginAudioClient(context);
        return shared;
    }

    PluginAudioClient(Context context) {
        // Prefers the application context and falls back to the given one when
        // getApplicationContext returns null.
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    synchronized void connect(OnConnected callback) {
        connect(callback, null);
    }

    /** Obtains the relay by name (ServiceManager) or, as a fallback, a plain bindService. */
    synchronized void connect(OnConnected callback, OnFailed failedCallback) {
        // Callbacks are replaced on every call, even when returning early. onBinderReady runs
        // whatever is stored last, and send's connect(null) leaves none.
        onConnected = callback;
        onFailed = failedCallback;
        if (remote != null) {
            PluginLog.i("connect: already connected");
            if (callback != null) callback.run();
            return;
        }
        if (binding) {
            PluginLog.d("connect: bind already in progress");
            return;
        }
        // Set before the lookup so a reentrant or concurrent connect returns early. onBinderReady
        // and the rejection path clear it again.
        binding = true;
        if (bound) context.unbindService(connection);
        bound = false;
        IBinder fromManager = lookupRelay();
        if (fromManager != null) {
            binding = false;
            onBinderReady(fromManager, "ServiceManager");
            return;
        }
        PluginLog.w("connect: relay not found, falling back to bindService");
        Intent intent = new Intent(PluginContract.CORE_ACTION).setPackage(PluginContract.CORE_PACKAGE);
        PluginLog.i("bindService(implicit) action=" + PluginContract.CORE_ACTION);
        boolean ok;
        try {
            // bindService only reports whether the request was accepted. The binder arrives later
            // in onServiceConnected, and binding stays true until then.
            ok = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Throwable t) {
            PluginLog.e("bindService(implicit) threw", t);
            ok = false;
        }
        if (!ok) {
            PluginLog.w("implicit bind rejected, trying explicit component");
            Intent explicit = new Intent()
                    .setComponent(new ComponentName(PluginContract.CORE_PACKAGE, PluginContract.CORE_SERVICE));
            try {
                ok = context.bindService(explicit, connection, Context.BIND_AUTO_CREATE);
            } catch (Throwable t) {
                PluginLog.e("bindService(explicit) threw", t);
                ok = false;
            }
        }
        bound = ok;
        // Reached only when both bind attempts were rejected or threw. Only this synchronous path
        // runs failedCallback, and an asynchronous binding death does not.
        if (!ok) {
            binding = false;
            failed = true;
            PluginLog.e("connect failed: relay absent and bindService rejected（核心未安装 / 中继未发布 / 包可见性受限）", null);
            if (failedCallback != null) failedCallback.run("no relay and bindService returned false");
        }
    }

    /** Looks up the relay binder by name through the hidden ServiceManager.getService. */
    private IBinder lookupRelay() {
        try {
            // ServiceManager is reached by reflection. Any failure, such as a missing class or
            // denied access, returns null, so connect falls back to bindService.
            Class<?> clazz = Class.forName("android.os.ServiceManager");
            Method getService = clazz.getDeclaredMethod("getService", String.class);
            getService.setAccessible(true);
            Object hit = getService.invoke(null, RELAY_SERVICE);
            if (hit instanceof IBinder) {
                PluginLog.i("relay acquired via ServiceManager: " + RELAY_SERVICE);
                return (IBinder) hit;
            }
            PluginLog.w("relay not present in ServiceManager: " + RELAY_SERVICE);
            return null;
        } catch (Throwable t) {
            PluginLog.w("ServiceManager lookup failed: " + PluginLog.describe(t));
            return null;
        }
    }

    /** Shared post-attach tail: store binder, replay pending, fire callback. */
    void onBinderReady(IBinder binder, String via) {
        // When called from connect, the monitor is already held, because the lock is reentrant.
        // From onServiceConnected it is taken here, and the callback runs after the block.
        int replayed;
        OnConnected callback;
        synchronized (this) {
            remote = binder;
            replayed = 0;
            binding = false;
            // The remote re-check matters because sendLocked nulls remote on a RemoteException.
            // That stops the replay and leaves the remaining events queued in order.
            while (!pending.isEmpty() && remote != null) {
                sendLocked(PluginContract.EVENT, pending.removeFirst());
                replayed++;
            }
            callback = onConnected;
        }
        PluginLog.i("connected via " + via + " replayed=" + replayed);
        if (callback != null) callback.run();
    }

    synchronized void send(Bundle event) {
        if (remote == null) {
            if (pending.size() >= MAX_PENDING) {
                pending.removeFirst();
                PluginLog.w("pending queue full, dropped oldest event");
            }
            // Queues a copy of the bundle's mappings, so later put calls on the caller's bundle do
            // not change the queued event.
            pending.addLast(new Bundle(event));
            // An empty queue with no binder starts a connect here, unless one is in flight or
            // failed is set.
            if (!binding && !failed) connect(null);
            return;
        }
        sendLocked(PluginContract.EVENT, event);
    }

    synchronized void register(Bundle payload) {
        sendControl(PluginContract.REGISTER_PLUGIN, payload);
    }

    synchronized void unregister(Bundle payload) {
        sendControl(PluginContract.UNREGISTER_PLUGIN, payload);
    }

    /**
     * Control transactions are not queued. Without a binder they are logged and lost.
     */
    private void sendControl(int code, Bundle payload) {
        if (remote == null) {
            PluginLog.w("sendControl(" + code + ") skipped: not connected");
            return;
        }
        sendLocked(code, payload);
    }

    /**
     * Callers hold the monitor. FLAG_ONEWAY means there is no reply parcel and no wait for the
     * remote side. A RemoteException clears remote, so the next send queues and reconnects. Other
     * throwables keep the binder.
     */
    private void sendLocked(int code, Bundle payload) {
        Parcel data = Parcel.obtain();
        try {
            // The parcel layout is the interface token followed by the bundle.
            data.writeInterfaceToken(PluginContract.DESCRIPTOR);
            data.writeBundle(payload);
            remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            PluginLog.e("transact(" + code + ") remote died", e);
            remote = null;
            binding = false;
        } catch (Throwable t) {
            PluginLog.e("transact(" + code + ") failed", t);
        } finally {
            data.recycle();
        }
    }

    /**
     * onServiceConnected shares the ServiceManager path's tail. A disconnect clears only remote
     * and binding, so a later send reconnects. A dead or null binding also sets failed, which
     * stops automatic reconnects.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            PluginLog.i("onServiceConnected " + (name == null ? "?" : name.flattenToShortString()));
            onBinderReady(service, "bindService");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (PluginAudioClient.this) {
                remote = null;
                binding = false;
            }
            PluginLog.w("onServiceDisconnected " + (name == null ? "?" : name.flattenToShortString()));
        }

        @Override
        public void onBindingDied(ComponentName name) {
            synchronized (PluginAudioClient.this) {
                remote = null;
                binding = false;
                failed = true;
            }
            PluginLog.e("onBindingDied (core updated/uninstalled?)", null);
        }

        @Override
        public void onNullBinding(ComponentName name) {
            synchronized (PluginAudioClient.this) {
                remote = null;
                binding = false;
                failed = true;
            }
            PluginLog.e("onNullBinding: service returned null binder", null);
        }
    };
}
