/*
 * Runs plugin startup as a small state machine guarded by LOCK. The attach hook records the app
 * context, host package and class loader and moves IDLE to ATTACHED. The onCreate hook acts only
 * in ATTACHED. It resolves the plugin package, then posts three steps to the main looper: receiver
 * registration, broadcast registration, and the pen hook install. Broadcast registration moves
 * ATTACHED through BINDING to CONNECTED, and the hook install moves CONNECTED to HOOKED. Failures
 * set FAILED, which blocks later transitions.
 */
package com.bratevo.writing.plugin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Deferred startup for the whole plugin.
 *
 * Application.attach()   -> capture Context + classloader, state=ATTACHED
 * Application.onCreate() -> Handler.post -> broadcast register -> install MIUI hook
 */
final class PluginRuntime {

    enum State { IDLE, ATTACHED, BINDING, CONNECTED, HOOKED, FAILED }

    private static final Object LOCK = new Object();
    /**
     * The main-looper handler makes the posted setup run after the current message, that is, after
     * the hooked onCreate has returned.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static State state = State.IDLE;
    private static Context appContext;
    private static String hostPackage;
    /** Host app's class loader, captured at attach(). */
    private static ClassLoader hostLoader;

    private PluginRuntime() {
    }

    static State state() {
        synchronized (LOCK) {
            return state;
        }
    }

    /**
     * Compare-and-set under LOCK. It returns false and changes nothing when another step has
     * already moved the state.
     */
    private static boolean advance(State from, State to) {
        synchronized (LOCK) {
            if (state != from) return false;
            state = to;
            return true;
        }
    }

    /** Phase 1: record context, do not touch the bridge or start work. */
    static void onApplicationAttached(Context context, String host, ClassLoader classLoader) {
        // A null context forces FAILED from any state, and nothing is recorded.
        if (context == null) {
            PluginLog.e("attach: context is null, cannot proceed", null);
            synchronized (LOCK) {
                state = State.FAILED;
            }
            return;
        }
        synchronized (LOCK) {
            appContext = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
            hostPackage = host != null ? host : context.getPackageName();
            hostLoader = classLoader;
            // A repeated attach overwrites the captured values but changes the state only from
            // IDLE.
            if (state == State.IDLE) {
                state = State.ATTACHED;
            }
        }
        PluginLog.i("attach captured: host=" + hostPackage
                + " appContext=" + (appContext != null)
                + " loader=" + (hostLoader != null));
    }

    /** Phase 2: fires after real Application.onCreate(); post work to the main looper. */
    static void onApplicationCreated() {
        Context ctx;
        String host;
        ClassLoader loader;
        synchronized (LOCK) {
            // Only ATTACHED proceeds. The state is not changed here, because the transitions
            // happen inside the posted runnable.
            if (state != State.ATTACHED) {
                PluginLog.w("onCreate ignored: state=" + state
                        + "（预期 ATTACHED；若为 IDLE 说明 attach 未捕获 context）");
                return;
            }
            ctx = appContext;
            host = hostPackage;
            loader = hostLoader;
        }
        PluginLog.i("onCreate reached, scheduling setup: host=" + host);
        try {
            // The name is resolved before posting, and a failure only logs, so setup continues
            // without it.
            MiuiWritingHook.setPluginPackage(PluginIdentity.selfPackage(ctx));
        } catch (Throwable t) {
            PluginLog.w("cannot resolve plugin package name: " + PluginLog.describe(t));
        }
        // The order matters: installPenHook reaches HOOKED only if startBroadcastRegister left the
        // state at CONNECTED.
        MAIN.post(() -> {
            CoreBinderReceiver.register(ctx);
            startBroadcastRegister(ctx);
            installPenHook(ctx, host, loader);
        });
    }

    /**
     * Creates the callback stub and hands it to BinderBroadcaster for
     * registration with the core.
     */
    private static void startBroadcastRegister(Context context) {
        boolean ready;
        synchronized (LOCK) {
            // Accepts ATTACHED or HOOKED. From HOOKED the state drops back to BINDING.
            ready = state == State.ATTACHED || state == State.HOOKED;
            if (ready) state = State.BINDING;
        }
        if (!ready) {
            PluginLog.w("broadcast register ignored: state=" + state());
            return;
        }
        PluginLog.i("registering via broadcast (bindService is blocked by package visibility)");
        try {
            WritingStub stub = new WritingStub();
            new BinderBroadcaster(context, stub).registerWithRetry();
            // CONNECTED here only means the broadcast was scheduled. It does not mean the core
            // answered.
            if (advance(State.BINDING, State.CONNECTED)) {
                PluginLog.i("stub created and broadcast scheduled; state=CONNECTED(pending core ack)");
            }
        } catch (Throwable t) {
            PluginLog.e("broadcast register failed", t);
            synchronized (LOCK) {
                state = State.FAILED;
            }
        }
    }

    private static void installPenHook(Context context, String host, ClassLoader passedLoader) {
        // Prefer the app's own ClassLoader over the one passed in.
        ClassLoader loader = passedLoader;
        // The context's loader wins whenever it is non-null. The passed loader is used only if the
        // context is null, or getClassLoader throws or returns null.
        if (context != null) {
            try {
                ClassLoader ctxLoader = context.getClassLoader();
                if (ctxLoader != null) {
                    if (passedLoader != null && ctxLoader != passedLoader) {
                        PluginLog.i("install: using app ClassLoader (differs from param's)");
                    }
                    loader = ctxLoader;
                }
            } catch (Throwable t) {
                PluginLog.w("install: app ClassLoader unavailable, using param's");
            }
        }
        // The hook is installed whatever the state. After a failed broadcast register the state
        // stays FAILED, because only CONNECTED advances to HOOKED.
        if (MiuiWritingHook.install(context, host, loader)) {
            if (advance(State.CONNECTED, State.HOOKED)) {
                PluginLog.i("pen hook installed host=" + host + " state=HOOKED");
            }
        } else {
            PluginLog.e("MiuiWritingHook.install returned false", null);
            synchronized (LOCK) {
                state = State.FAILED;
            }
        }
    }

    private static void startBind(Context context, String host, ClassLoader loader) {
        if (context == null) {
            PluginLog.e("startBind: appContext null, abort", null);
            synchronized (LOCK) {
                state = State.FAILED;
            }
            return;
        }
        if (!advance(State.ATTACHED, State.BINDING)) {
            PluginLog.w("startBind ignored: state changed to " + state());
            return;
        }
        PluginLog.i("binding to core service: host=" + host);
        PluginAudioClient client = new PluginAudioClient(context);
        client.connect(
                () -> {
                    if (!advance(State.BINDING, State.CONNECTED)) {
                        PluginLog.w("connect callback ignored: state=" + state());
                        return;
                    }
                    PluginLog.i("core service connected");
                    installHook(context, host, loader, client);
                },
                reason -> {
                    PluginLog.e("core service bind failed: " + reason, null);
                    synchronized (LOCK) {
                        state = State.FAILED;
                    }
                });
    }

    private static void installHook(Context context, String host, ClassLoader loader, PluginAudioClient client) {
        if (MiuiWritingHook.install(context, host, loader)) {
            if (advance(State.CONNECTED, State.HOOKED)) {
                PluginLog.i("SETUP COMPLETE host=" + host + " state=HOOKED");
            }
        } else {
            PluginLog.e("MiuiWritingHook.install returned false", null);
            synchronized (LOCK) {
                state = State.FAILED;
            }
        }
    }

    static String summary() {
        // Read under LOCK so the state, host and context flag come from one consistent snapshot.
        synchronized (LOCK) {
            return "state=" + state + " host=" + hostPackage + " ctx=" + (appContext != null);
        }
    }
}
