/*
 * Tests package-visibility limits by asking PackageManager about the core package and its
 * services, logging each answer with a probe: prefix. getPackageInfo on the core and on this
 * process's own package name reports VISIBLE or BLOCKED. queryIntentServices for the core action,
 * and for any core service, reports how many matches it found. The first and fourth probes catch
 * their own failures. A throw from either query skips the rest of that block.
 */
package com.bratevo.writing.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Logs whether the core package and its service are visible to this process,
 * or whether package visibility blocks them. Never throws; results go to the
 * log with a "probe:" prefix.
 */
final class VisibilityProbe {

    private VisibilityProbe() {
    }

    static void run(Context context) {
        if (context == null) return;
        // The PackageManager is fetched before any try block.
        PackageManager pm = context.getPackageManager();
        try {
            // Probe 1: getPackageInfo on the exact core package.
            try {
                pm.getPackageInfo(PluginContract.CORE_PACKAGE, 0);
                PluginLog.i("probe: getPackageInfo(core) VISIBLE");
            } catch (Throwable t) {
                // getPackageInfo throws NameNotFoundException both when the package is absent and
                // when visibility rules hide it, so BLOCKED covers both cases.
                PluginLog.w("probe: getPackageInfo(core) BLOCKED :: " + PluginLog.describe(t));
            }

            // Probe 2: queryIntentServices for the writer action.
            try {
                Intent action = new Intent(PluginContract.CORE_ACTION).setPackage(PluginContract.CORE_PACKAGE);
                List<ResolveInfo> byAction = pm.queryIntentServices(action, 0);
                // A count of 0 means no matching service is visible. A null result is logged as
                // null.
                PluginLog.i("probe: queryIntentServices(action) -> "
                        + (byAction == null ? "null" : byAction.size()));

                // Probe 3: any service in the core package.
                List<ResolveInfo> anyInCore = pm.queryIntentServices(new Intent().setPackage(PluginContract.CORE_PACKAGE), 0);
                PluginLog.i("probe: queryIntentServices(any in core) -> "
                        + (anyInCore == null ? "null" : anyInCore.size()));

                // Probe 4: getPackageInfo(self) through the same path, as a control.
                try {
                    // A package can always see itself, so BLOCKED here points to a PackageManager
                    // failure rather than visibility filtering.
                    pm.getPackageInfo(context.getPackageName(), 0);
                    PluginLog.i("probe: getPackageInfo(self) VISIBLE");
                } catch (Throwable t) {
                    PluginLog.w("probe: getPackageInfo(self) BLOCKED");
                }
            } catch (Throwable t) {
                // Catches a failure in either query call. This skips the remaining probes in this
                // block but not probe 1, which has already run.
                PluginLog.e("probe failed", t);
            }
        } catch (Throwable t) {
            PluginLog.e("probe failed", t);
        }
    }
}
