package com.bratevo.writing.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.MotionEvent;

import io.github.libxposed.api.XposedModule;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.CoreApp;
import stubs.HostLauncher;
import stubs.XposedFramework;

@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest {

    private Application app;
    private CoreApp core;

    @Before
    public void setUp() throws Exception {
        Reset.all();
        app = RuntimeEnvironment.getApplication();
        core = CoreApp.install(app);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void moduleEntryHooksOnlyTheHost() throws Exception {
        XposedModule module = XposedFramework.loadModule();
        XposedFramework.packageReady(module, "com.example.other", getClass().getClassLoader());
        assertTrue(XposedFramework.moduleLog().stream().anyMatch(l -> l.endsWith("skip: not target package")));
        assertTrue(XposedFramework.hookIds().isEmpty());

        XposedFramework.packageReady(module, HostLauncher.HOST, getClass().getClassLoader());
        assertEquals(List.of("bratevo.miui.notes.attach", "bratevo.miui.notes.create"), XposedFramework.hookIds());
    }

    @Test
    public void hostStartReachesHookedAndRegistersTheStub() throws Throwable {
        HostLauncher.startHost(XposedFramework.loadModule());
        assertEquals(PluginRuntime.State.HOOKED, PluginRuntime.state());
        assertEquals(1, core.registrations.size());
        Intent registration = core.registrations.get(0);
        IBinder stub = core.stubOf(registration);
        assertEquals(PluginContract.DESCRIPTOR, stub.getInterfaceDescriptor());
        assertEquals("io.github.exampleauthor.bratevo.hsjpro", registration.getStringExtra(PluginContract.PLUGIN));
    }

    @Test
    public void penEventsReachTheRelay() throws Throwable {
        HostLauncher.startHost(XposedFramework.loadModule());
        HostLauncher.stroke(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals(4, core.calls.size());
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            CoreApp.Call call = core.calls.get(i);
            assertEquals(PluginContract.EVENT, call.code);
            assertEquals(100 + i * 20, call.bundle.getFloat(PluginContract.X), 0f);
            assertEquals(200 + i * 10, call.bundle.getFloat(PluginContract.Y), 0f);
            assertEquals(0.25f * (i + 1), call.bundle.getFloat(PluginContract.PRESSURE), 0f);
            assertEquals(actions[i], call.bundle.getInt(PluginContract.ACTION));
            assertEquals("io.github.exampleauthor.bratevo.hsjpro", call.bundle.getString(PluginContract.PLUGIN));
        }
        assertTrue(core.calls.get(3).bundle.getLong(PluginContract.TIME) > core.calls.get(0).bundle.getLong(PluginContract.TIME));
    }

    @Test
    public void registrationServiceRegistersTheNotesAdapter() {
        Robolectric.setupService(PluginRegistrationService.class);
        idle();
        assertEquals(1, core.calls.size());
        Bundle payload = core.calls.get(0).bundle;
        assertEquals(PluginContract.REGISTER_PLUGIN, core.calls.get(0).code);
        assertEquals("com.miui.notes", payload.getString(PluginContract.PKG));
        assertEquals("miui-penengine", payload.getString(PluginContract.ADAPTER));
        assertEquals("user-default", payload.getString(PluginContract.PROFILE));
    }

    @Test
    public void controlTransactionsCarryTheirCodes() {
        PluginAudioClient client = new PluginAudioClient(app);
        client.connect(() -> { });
        idle();
        client.register(new Bundle());
        client.unregister(new Bundle());
        assertEquals(2, core.calls.size());
        assertEquals(PluginContract.REGISTER_PLUGIN, core.calls.get(0).code);
        assertEquals(PluginContract.UNREGISTER_PLUGIN, core.calls.get(1).code);
    }

    @Test
    public void visibilityProbeAndLogReachBothOutputs() {
        List<String> sink = new ArrayList<>();
        PluginLog.bind((priority, message, throwable) -> sink.add(message));
        VisibilityProbe.run(app);
        assertTrue(sink.contains("probe: getPackageInfo(core) VISIBLE"));
        assertTrue(sink.contains("probe: queryIntentServices(action) -> 1"));
        assertTrue(ShadowLog.getLogsForTag(PluginLog.TAG).stream()
                .anyMatch(l -> l.msg.equals("probe: getPackageInfo(core) VISIBLE")));

        shadowOf(app.getPackageManager()).removePackage(CoreApp.PACKAGE);
        sink.clear();
        VisibilityProbe.run(app);
        assertTrue(sink.stream().anyMatch(l -> l.startsWith("probe: getPackageInfo(core) BLOCKED")));
    }

    @Test
    public void resourcesResolveFromRes() throws Exception {
        assertEquals("BrateVo Writing Plug-in", app.getString(R.string.plugin_app_name));
        assertEquals(app.getString(R.string.plugin_app_name), app.getApplicationInfo().loadLabel(app.getPackageManager()).toString());
        XmlResourceParser parser = app.getResources().getXml(R.xml.adapter_capabilities);
        while (parser.next() != XmlResourceParser.START_TAG) { }
        assertEquals("net.huanci.hsjpro", parser.getAttributeValue(null, "host"));
        // aapt 1 keeps type 0x01 for attr, so the drawable cannot sit at R.drawable's 0x7f010000.
        int icon = app.getResources().getIdentifier("ic_target", "drawable", app.getPackageName());
        assertEquals(48, app.getDrawable(icon).getIntrinsicWidth());
    }

    // Error paths the jobs rest on.

    @Test
    public void startErrorPaths() {
        PluginRuntime.onApplicationCreated();
        assertEquals(PluginRuntime.State.IDLE, PluginRuntime.state());
        PluginRuntime.onApplicationAttached(null, HostLauncher.HOST, null);
        assertEquals(PluginRuntime.State.FAILED, PluginRuntime.state());
    }

    public static final class FailingApp extends Application {
        static final IllegalStateException BOOM = new IllegalStateException("boom");

        @Override
        public void onCreate() {
            throw BOOM;
        }
    }

    @Test
    public void hookRethrowsTheOriginalFailure() throws Throwable {
        XposedFramework.packageReady(XposedFramework.loadModule(), HostLauncher.HOST, getClass().getClassLoader());
        try {
            XposedFramework.invoke(Application.class.getDeclaredMethod("onCreate"), new FailingApp());
            throw new AssertionError("no failure");
        } catch (IllegalStateException e) {
            assertSame(FailingApp.BOOM, e);
        }
        assertEquals(PluginRuntime.State.IDLE, PluginRuntime.state());
    }

    @Test
    public void queueKeepsTheLastSixteenUntilTheCoreAnswers() {
        shadowOf(app).declareActionUnbindable(CoreApp.ACTION);
        shadowOf(app).declareComponentUnbindable(new android.content.ComponentName(CoreApp.PACKAGE, CoreApp.SERVICE));
        PluginAudioClient client = PluginAudioClient.shared(app);
        client.register(new Bundle());
        for (int i = 0; i < 20; i++) {
            Bundle event = new Bundle();
            event.putInt(PluginContract.ACTION, i);
            client.send(event);
        }
        client.unregister(new Bundle());
        assertTrue(core.calls.isEmpty());

        CoreBinderReceiver.register(app);
        Bundle answer = new Bundle();
        answer.putBinder(PluginContract.BINDER, core.relay);
        app.sendBroadcast(new Intent(PluginContract.CORE_ACTION).setPackage(app.getPackageName()).putExtras(answer));
        idle();
        assertEquals(16, core.calls.size());
        for (int i = 0; i < 16; i++) {
            assertEquals(PluginContract.EVENT, core.calls.get(i).code);
            assertEquals(i + 4, core.calls.get(i).bundle.getInt(PluginContract.ACTION));
        }
        assertFalse(core.calls.stream().anyMatch(c -> c.code != PluginContract.EVENT));
    }
}
