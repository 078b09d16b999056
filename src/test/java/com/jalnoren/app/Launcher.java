/*
 * Performs one app start under Robolectric and prints what it sees: the application class, the
 * analytics server URL and the remote-config module. It then opens GameActivity, backgrounds it
 * and waits for the device-init report that the pause triggers. Only a missing answered
 * device-init request fails it; everything else is printed output.
 */
package com.jalnoren.app;

import static org.junit.Assert.assertNotNull;

import android.view.ViewGroup;

import com.jalnoren.aiolos.AiolosConfig;
import com.jalnoren.base.constants.AppModuleName;
import com.jalnoren.plugin.remoteconfig.FirebaseConfigManager;
import com.ralbetec.jalnoren.baseservice.AppModuleManager;

import analyticsbackend.AnalyticsBackend;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start: runs the app under Robolectric with the analytics backend stand-in on this
 * machine, opens GameActivity, sends the app to the background and prints what happened.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private static AnalyticsBackend backend;

    @BeforeClass
    public static void startBackend() {
        backend = AnalyticsBackend.get();
    }

    @Test
    public void start() throws InterruptedException {
        System.out.println("App: " + App.get().getClass().getName() + ", analytics server " + AiolosConfig.serverUrl);
        Object remoteConfig = AppModuleManager.get().getModule(AppModuleName.RemoteConfig);
        System.out.println("Module " + AppModuleName.RemoteConfig + ": " + remoteConfig.getClass().getSimpleName()
                + ", initialised: " + (FirebaseConfigManager.getInstance().getString("wall_view_config") != null));

        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        ViewGroup content = game.get().findViewById(android.R.id.content);
        System.out.println("GameActivity shows the engine view: " + content.getChildAt(0).getClass().getName());
        // Pausing and stopping the activity triggers the device-init report, which is sent off the
        // main thread.
        game.pause().stop();

        List<AnalyticsBackend.Received> init = backend.requests("DeviceInit");
        // Polls up to 100 times at 100 ms, about ten seconds in all, idling the main looper each
        // time so posted work runs; it stops once the first device-init request has an answer.
        for (int i = 0; i < 100 && (init.isEmpty() || init.get(0).answer == null); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            init = backend.requests("DeviceInit");
        }
        // Fails with a readable message when nothing arrived in time, instead of an index error on
        // the empty list.
        assertNotNull("no device-init report", init.isEmpty() ? null : init.get(0).answer);
        System.out.println("Device id " + AiolosConfig.deviceId + ", device-init report signed: "
                + init.get(0).signed + ", answered: " + init.get(0).answer);
        game.destroy();
    }
}
