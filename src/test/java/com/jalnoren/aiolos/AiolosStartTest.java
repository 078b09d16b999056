/*
 * Robolectric test of the start path. The App has already started the SDK when a test runs, so the
 * test checks the resulting ids and server URL. It then drives a real Activity through lifecycle
 * transitions and inspects what the shared AnalyticsBackend recorded. A second test resets the
 * in-memory id state as a restart would and checks that the same device id comes back. Because the
 * SDK and backend singletons outlive each test, the state is reset first, using await and settle
 * from ActionReportsTest.
 */
package com.jalnoren.aiolos;

import static com.jalnoren.aiolos.action.ActionReportsTest.await;
import static com.jalnoren.aiolos.action.ActionReportsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.TextUtils;

import com.jalnoren.aiolos.collect.DeviceIdLogic;
import com.jalnoren.aiolos.data.LocalStore;
import com.jalnoren.app.App;

import analyticsbackend.AnalyticsBackend;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * App starts the SDK; the device-init report reaches the backend stand-in and the app's
 * activities drive foreground and background.
 */
@RunWith(RobolectricTestRunner.class)
public class AiolosStartTest {
    /**
     * Event names expected in the uploaded payload; the test only checks that the body contains
     * them.
     */
    private static final String FOREGROUND_EVENT = "app-83453d9998a24a0f821b456ecb907b78";
    private static final String SESSION_EVENT = "app-234e475b42244c488f7b7c6c6a16dc6c";
    private static AnalyticsBackend backend;

    @BeforeClass
    public static void startBackend() {
        backend = AnalyticsBackend.get();
    }

    @Test
    public void appStartsSdkAndActivitiesDriveForegroundAndBackground() throws Exception {
        assertFalse(AiolosConfig.deviceId.isEmpty());
        assertEquals(AiolosConfig.deviceId, DeviceIdLogic.getInstance().getDeviceId());
        assertFalse(SessionManager.getInstance().getSessionId().isEmpty());
        assertEquals(backend.url(), AiolosConfig.serverUrl);
        // As at a first start, whichever tests ran before: nothing in flight and no init data yet.
        settle();
        LocalStore.getInstance().setCacheData(null);
        backend.clear();

        // Foreground, then background: without init data the pause sends the pending init report.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.pause().stop();
        // Both the DeviceInit request and the stored init data must appear; the request alone
        // could still be waiting for its answer.
        await(() -> !backend.requests("DeviceInit").isEmpty()
                && !TextUtils.isEmpty(LocalStore.getInstance().getCacheData()));
        assertTrue(backend.requests("DeviceInit").get(0).signed);
        // Waits until every upload is answered, then gives trailing background work 300 ms so it
        // does not leak into the next phase's requests.
        await(() -> backend.requests("event").stream().allMatch(r -> r.answer != null));
        Thread.sleep(300);

        // Back to the foreground and out again: both transitions end up in one uploaded payload.
        backend.clear();
        // restart() runs onRestart and onStart, so this is a second foreground and background
        // cycle.
        activity.restart().resume().pause().stop();
        await(() -> !backend.requests("event").isEmpty());
        String payload = backend.requests("event").get(0).body;
        assertTrue(payload, payload.contains(FOREGROUND_EVENT));
        assertTrue(payload, payload.contains(SESSION_EVENT));
        assertTrue(payload, payload.contains(AiolosConfig.deviceId));
    }

    @Test
    public void deviceIdIsMadeOnceAndKeptAcrossRestart() throws Exception {
        String deviceId = AiolosConfig.deviceId;
        assertFalse(deviceId.isEmpty());

        // A restart: the in-memory id is gone and the SDK is started again.
        Field initialized = DeviceIdLogic.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        // With initialized cleared and the config id emptied, only stored state can supply the id,
        // so the equality checks below show it was persisted.
        initialized.set(DeviceIdLogic.getInstance(), false);
        AiolosConfig.deviceId = "";
        Aiolos.getInstance().init(App.get(), AiolosConfig.getInstance());

        assertEquals(deviceId, AiolosConfig.deviceId);
        assertEquals(deviceId, DeviceIdLogic.getInstance().getDeviceId());
    }
}
