/*
 * Holds the values both ends of the relay share. These are the core's package, action and service
 * component for binding, the interface descriptor, three transaction codes, and the Bundle keys
 * for pen events and plugin registration.
 */
package com.bratevo.writing.plugin;

import android.os.IBinder;

final class PluginContract {

    static final String CORE_PACKAGE = "io.github.exampleauthor.bratevo";
    static final String CORE_ACTION = "io.github.exampleauthor.bratevo.action.WRITING_AUDIO";

    static final String DESCRIPTOR = "com.bratevo.enhance.v2.WritingAudio.v1";
    static final String CORE_SERVICE = "com.bratevo.enhance.v2.BrateVoService";
    /**
     * The codes count up from FIRST_CALL_TRANSACTION in the order event, register, unregister.
     * PluginAudioClient passes them directly to transact.
     */
    static final int EVENT = IBinder.FIRST_CALL_TRANSACTION;
    static final int REGISTER_PLUGIN = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int UNREGISTER_PLUGIN = IBinder.FIRST_CALL_TRANSACTION + 2;

    static final String X = "x";
    static final String Y = "y";
    static final String PRESSURE = "pressure";
    static final String TIME = "eventTime";
    static final String ACTION = "action";

    static final String PLUGIN = "pluginPackage";
    static final String PKG = "packageName";
    static final String ADAPTER = "adapterId";
    static final String MIN_VERSION = "minVersionCode";
    static final String VERSION = "versionCode";
    static final String DIGEST = "signatureDigest";
    static final String PROFILE = "profileId";
    static final String TOOL = "toolId";
    static final String SCALE = "systemScale";
    static final String SAMPLE = "sampleUri";
    static final String BINDER = "binder";
}
