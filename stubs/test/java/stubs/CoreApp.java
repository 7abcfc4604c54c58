/*
 * Stand-in for the BrateVo core app (io.github.exampleauthor.bratevo), another program that can't
 * be had here; it runs under Robolectric. Its relay Binder enforces the interface token and keeps
 * every EVENT, REGISTER_PLUGIN and UNREGISTER_PLUGIN bundle that arrives. It is bound by action or
 * component, installed in the package manager, and answers a registration broadcast by
 * broadcasting the relay back to the host. Robolectric's ServiceManager hands out binders of its
 * own, so the relay is not published there.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CoreApp {

    public static final String PACKAGE = "io.github.exampleauthor.bratevo";
    public static final String ACTION = PACKAGE + ".action.WRITING_AUDIO";
    public static final String SERVICE = "com.bratevo.enhance.v2.BrateVoService";
    public static final String DESCRIPTOR = "com.bratevo.enhance.v2.WritingAudio.v1";
    public static final String BINDER = "binder";

    /** One transaction that reached the relay. */
    public static final class Call {
        public final int code;
        public final Bundle bundle;

        Call(int code, Bundle bundle) {
            this.code = code;
            this.bundle = bundle;
        }
    }

    public final List<Call> calls = new CopyOnWriteArrayList<>();
    public final List<Intent> registrations = new CopyOnWriteArrayList<>();

    public final Binder relay = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            if (code < FIRST_CALL_TRANSACTION || code > FIRST_CALL_TRANSACTION + 2) return false;
            data.enforceInterface(DESCRIPTOR);
            calls.add(new Call(code, data.readBundle(CoreApp.class.getClassLoader())));
            return true;
        }
    };

    public static CoreApp install(Application app) {
        CoreApp core = new CoreApp();
        ComponentName service = new ComponentName(PACKAGE, SERVICE);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(ACTION));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setPackage(PACKAGE), service, core.relay);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(service), service, core.relay);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Robolectric delivers to every matching receiver; only requests sent to the core count.
                if (!PACKAGE.equals(intent.getPackage())) return;
                core.registrations.add(intent);
                Bundle answer = new Bundle();
                answer.putBinder(BINDER, core.relay);
                context.sendBroadcast(new Intent(ACTION)
                        .setPackage(intent.getStringExtra("packageName")).putExtras(answer));
            }
        }, new IntentFilter(ACTION), Context.RECEIVER_EXPORTED);
        return core;
    }

    public IBinder stubOf(Intent registration) {
        return registration.getExtras().getBinder(BINDER);
    }
}
