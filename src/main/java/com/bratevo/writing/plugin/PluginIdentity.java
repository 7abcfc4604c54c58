/*
 * Resolves this plugin's package name once and caches it. PluginRuntime uses the result to tell
 * MiuiWritingHook which package the plugin is.
 */
package com.bratevo.writing.plugin;

import android.content.Context;

/**
 * Resolves this plugin's own packageName without PackageManager queries.
 */
final class PluginIdentity {

    private static final String SELF = "io.github.exampleauthor.bratevo.hsjpro";
    private static volatile String cached;

    private PluginIdentity() {
    }

    /**
     * Primary: the fixed package name. If that is blank, derive it from the
     * APK directory name in this class' classpath location (name-suffix), and
     * as a last resort use the context's package name.
     */
    static String selfPackage(Context context) {
        // Two threads racing on the first call each resolve the name once and store the same
        // value.
        String hit = cached;
        if (hit != null) return hit;
        String resolved = SELF;
        // SELF is non-blank, so the classpath probe runs only if the constant is emptied.
        if (resolved.isBlank()) {
            resolved = probeFromClasspath(context);
        }
        cached = resolved;
        return resolved;
    }

    private static String probeFromClasspath(Context context) {
        try {
            String path = PluginIdentity.class.getProtectionDomain().getCodeSource().getLocation().getPath();
            for (String seg : path.split("/")) {
                // Takes the first path segment that has both a dash and a dot and is not an APK
                // file name. For /data/app/org.sample.pkg-2/base.apk, the segment org.sample.pkg-2
                // gives org.sample.pkg. A segment that starts with its only dash is skipped.
                if (seg.contains("-") && seg.contains(".") && !seg.endsWith(".apk")) {
                    int dash = seg.lastIndexOf('-');
                    if (dash > 0) return seg.substring(0, dash);
                }
            }
        } catch (Throwable ignored) {
        }
        // Inside the host process this context belongs to the host, so this gives the host's name.
        // It returns an empty string if that call throws.
        try { return context.getPackageName(); } catch (Throwable t) { return ""; }
    }
}
