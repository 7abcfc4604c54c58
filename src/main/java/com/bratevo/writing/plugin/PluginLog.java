/*
 * Sends every diagnostic through one write path. It prints to logcat under one tag, then forwards
 * to the optional sink that ModernEntry binds. Both outputs are wrapped, so a logging failure
 * never reaches the caller.
 */
package com.bratevo.writing.plugin;

import android.util.Log;

/**
 * Writes plugin diagnostics to logcat and, when bound, to the module log sink.
 * Single tag everywhere; never throws.
 */
final class PluginLog {

    interface Sink {
        void write(int priority, String message, Throwable throwable);
    }

    static final String TAG = "BrateVoWriting";

    /**
     * Volatile, so a sink bound on one thread is seen by log calls on any other.
     */
    private static volatile Sink sink;

    private PluginLog() {
    }

    /** Host-side channel (module log). Set from ModernEntry. */
    static void bind(Sink newSink) {
        sink = newSink;
    }

    static void d(String message) {
        write(Log.DEBUG, message, null);
    }

    static void i(String message) {
        write(Log.INFO, message, null);
    }

    static void w(String message) {
        write(Log.WARN, message, null);
    }

    static void e(String message, Throwable throwable) {
        write(Log.ERROR, message, throwable);
    }

    private static void write(int priority, String message, Throwable throwable) {
        try {
            if (throwable == null) {
                Log.println(priority, TAG, message);
            } else {
                // With a throwable, logcat gets a summary at the caller's priority, then the full
                // stack trace, always at ERROR.
                Log.println(priority, TAG, message + " :: " + describe(throwable));
                Log.println(Log.ERROR, TAG, Log.getStackTraceString(throwable));
            }
        } catch (Throwable ignored) {
        }
        // The sink is read once into a local, so a concurrent bind cannot swap it between the null
        // check and the call.
        Sink s = sink;
        if (s != null) {
            try {
                s.write(priority, message, throwable);
            } catch (Throwable ignored) {
            }
        }
    }

    /** Single-line failure summary for the plugin log. Never calls Log.getStackTraceString. */
    static String describe(Throwable throwable) {
        if (throwable == null) return "null";
        String msg = throwable.getMessage();
        // For example, an IllegalStateException with message boom gives
        // java.lang.IllegalStateException: boom. Without a message it gives
        // java.lang.IllegalStateException(no message).
        return throwable.getClass().getName() + (msg == null ? "(no message)" : ": " + msg);
    }
}
