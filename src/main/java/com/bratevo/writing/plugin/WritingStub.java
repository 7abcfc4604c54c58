/*
 * The plug-in's own Binder, attached under PluginContract.DESCRIPTOR, which BinderBroadcaster
 * hands to the core with its registration broadcast.
 */
package com.bratevo.writing.plugin;

import android.os.Binder;

final class WritingStub extends Binder {

    WritingStub() {
        attachInterface(null, PluginContract.DESCRIPTOR);
    }
}
