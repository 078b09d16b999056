/*
 * Robolectric tests of BaseServiceConfig's static settings and its init. TestModule is built on
 * App.get(); after init it is found under its name "test" in AppModuleManager and has had initSDK
 * called. Because it implements ActivityLifecycleCallbacks, it also hears the events of an
 * activity started afterwards. The second test flips the static switches for auto init, async init
 * and callback thread one at a time. It restores all three in a finally, so they cannot leak into
 * other tests.
 */
package com.ralbetec.jalnoren.baseservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.jalnoren.app.App;
import com.jalnoren.managers.BBThreadManager;
import com.ralbetec.android.base.util.LanguageUtil;
import com.ralbetec.jalnoren.baseservice.template.BaseAppModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BaseServiceConfigTest {

    /** A module that records its inits (with their thread) and the activity events it hears. */
    static class TestModule extends BaseAppModule<TestModule> implements Application.ActivityLifecycleCallbacks {
        /**
         * A thread-safe list, because in async mode initSDK appends from a worker thread while the
         * test thread reads.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * Opened by initSDK, so the async test can wait up to five seconds for the worker to run
         * it.
         */
        final CountDownLatch inited = new CountDownLatch(1);
        /**
         * Written on the init thread and read by the test thread once the latch has opened.
         */
        volatile Thread initThread;

        TestModule() {
            super(App.get());
        }

        @Override public void initSDK() {
            events.add("init");
            initThread = Thread.currentThread();
            inited.countDown();
        }
        /**
         * The name under which AppModuleManager.getModule("test") finds the module.
         */
        @Override public String getModuleName() { return "test"; }
        /**
         * Returning this lets the test assert that the manager hands back the very same instance.
         */
        @Override protected TestModule getModuleImpl() { return this; }
        @Override public String desc() { return "test module"; }
        @Override public void onActivityCreated(Activity a, Bundle b) { events.add("created"); }
        @Override public void onActivityResumed(Activity a) { events.add("resumed"); }
        @Override public void onActivityStarted(Activity a) { }
        @Override public void onActivityPaused(Activity a) { }
        @Override public void onActivityStopped(Activity a) { }
        @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
        @Override public void onActivityDestroyed(Activity a) { }
    }

    /** init(channel) initialises the modules created, keeps the settings; activity events reach the modules. */
    @Test
    public void initInitialisesModulesAndAppliesSettings() {
        TestModule module = new TestModule();
        BaseServiceConfig.init("google");
        // In the default synchronous mode, initSDK has already run by the time init returns.
        assertEquals(List.of("init"), module.events);
        assertSame(module, AppModuleManager.get().getModule("test"));
        assertEquals("google", BBAppHelper.getChannel());

        BaseServiceConfig.setDefaultLanguage("fr");
        assertEquals("fr", LanguageUtil.getAcceptAppLanguage());
        // Null drops the override, so the accepted language falls back to the default locale's
        // language.
        BaseServiceConfig.setDefaultLanguage(null);
        assertEquals(Locale.getDefault().getLanguage(), LanguageUtil.getAcceptAppLanguage());

        // setup() drives create, start, resume and more, but only created and resumed record
        // anything here.
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(List.of("init", "created", "resumed"), module.events);
    }

    /** Auto init off skips the modules, async init runs them off the main thread, UI-thread callbacks are posted. */
    @Test
    public void initModesAndCallbackThread() throws Exception {
        TestModule module = new TestModule();
        try {
            BaseServiceConfig.setAutoInitSDK(false);
            BaseServiceConfig.init();
            // With auto init off, init returns without calling initSDK.
            assertTrue(module.events.isEmpty());

            BaseServiceConfig.setAutoInitSDK(true);
            BaseServiceConfig.setInitSDKAsync(true);
            BaseServiceConfig.init();
            assertTrue(module.inited.await(5, TimeUnit.SECONDS));
            // Async mode ran initSDK on a thread other than the main looper's.
            assertTrue(module.initThread != Looper.getMainLooper().getThread());

            BaseServiceConfig.setCallbackOnUIThread(true);
            List<Thread> ran = new CopyOnWriteArrayList<>();
            // run is called from a plain thread; with callbacks on the UI thread it must post the
            // runnable to the main looper instead of running it inline.
            Thread thread = new Thread(() -> BBThreadManager.getInstance().run(() -> ran.add(Thread.currentThread())));
            thread.start();
            thread.join();
            // Robolectric's main looper runs nothing until it is idled, so an empty list proves
            // the runnable was queued, not run.
            assertTrue(ran.isEmpty());
            // Idling the main looper runs the queued runnable on the main thread, which the next
            // line checks.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of(Looper.getMainLooper().getThread()), ran);
        } finally {
            BaseServiceConfig.setAutoInitSDK(true);
            BaseServiceConfig.setInitSDKAsync(false);
            BaseServiceConfig.setCallbackOnUIThread(false);
        }
    }
}
