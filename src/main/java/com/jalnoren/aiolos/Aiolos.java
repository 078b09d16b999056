/*
 * Singleton entry point that starts the SDK's collectors, reporters and storage in init and then
 * drives them from Activity lifecycle callbacks. init fills the static AiolosConfig fields and
 * starts the device id, session, caches, switch request, database and reporters in a fixed order.
 * It then registers one callback object on the Application. The callbacks count started Activities
 * to find app-wide foreground and background switches, and count created Activities to find when
 * the last one is destroyed. The counters and the two timestamps are shared by init and the
 * callbacks without locking.
 */
package com.jalnoren.aiolos;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.jalnoren.aiolos.collect.DeviceIdLogic;
import com.jalnoren.aiolos.collect.EventLogic;
import com.jalnoren.aiolos.collect.EventReporter;
import com.jalnoren.aiolos.collect.ModuleTracker;
import com.jalnoren.aiolos.collect.PageTracker;
import com.jalnoren.aiolos.collect.PromoteReporter;
import com.jalnoren.aiolos.collect.SwitchManager;
import com.jalnoren.aiolos.collect.TrackLogic;
import com.jalnoren.aiolos.data.Database;
import com.jalnoren.aiolos.data.LocalStore;
import com.jalnoren.aiolos.interfaces.LifecycleListener;
import com.jalnoren.aiolos.util.AppInfo;
import com.jalnoren.aiolos.util.Logger;
import com.jalnoren.aiolos.util.TimeUtil;

/**
 * 统计 SDK 的入口：App 在 onCreate 中调用 init
 */
public class Aiolos {

    private static final Aiolos instance = new Aiolos();

    private Application app;
    /** 已创建、已开始（可见）的 Activity 数 */
    private int createdActivities;
    private int startedActivities;
    /** 进入前台、后台的时间，0 表示还没有 */
    private long foregroundTime;
    private long backgroundTime;
    private LifecycleListener pageListener;

    private final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            // Post-increment compares the old count, so only the 0 to 1 step calls onForeground.
            // Moving from Activity A to B starts B before A stops, so the count goes 1, 2, 1 and
            // no switch is reported.
            if (startedActivities++ == 0) {
                onForeground();
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // The > 0 guard ignores stops of Activities started before the counters were reset in
            // init, so the count never drops below zero. Only the 1 to 0 step calls onBackground.
            if (startedActivities > 0 && --startedActivities == 0) {
                onBackground();
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            createdActivities++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // 最后一个 Activity 关闭：页面路径结束
            if (createdActivities > 0 && --createdActivities == 0) {
                // Passes the time since the last switch to background. pageListener is set in init
                // before registration, so it is not null here.
                pageListener.onExit(TimeUtil.getCurrentTime() - backgroundTime);
            }
        }
    };

    private Aiolos() {
    }

    public static Aiolos getInstance() {
        return instance;
    }

    /**
     * 启动 SDK：读取应用信息，创建设备 id、会话、存储、各类缓存、开关请求和数据库，
     * 开始初始化报道，并由 Activity 的前后台切换驱动各模块。再次调用时重新启动。
     *
     * @param application App
     * @param options     App 设置好的配置
     */
    public void init(Application application, AiolosConfig options) {
        if (options != null) {
            // With null options the current instance stays: the defaults, or the options from an
            // earlier init.
            AiolosConfig.instance = options;
        }
        AppInfo.getApplication();
        AppInfo.markStartTime();
        // Runs before the collectors start, so the package name, app name and versions are already
        // in AiolosConfig.
        readAppInfo(application);

        DeviceIdLogic.getInstance().onCreate();
        // Copies the id that DeviceIdLogic.onCreate has just produced, so it must stay after that
        // call.
        AiolosConfig.gid = AiolosConfig.deviceId;
        SessionManager.getInstance().refreshSession();
        LocalStore.getInstance();

        EventLogic.getInstance().init();
        PageTracker.getInstance().init();
        ModuleTracker.getInstance().init();
        TrackLogic.getInstance().createCacheFile();
        SwitchManager.getInstance().init(AiolosConfig.appKey);
        SwitchManager.getInstance().requestSwitch(AiolosConfig.appKey);
        Database.getInstance();

        PromoteReporter.getInstance().init();
        PromoteReporter.getInstance().onAppCreate();
        EventReporter.getInstance().startSession();
        EventReporter.getInstance().onStart();

        pageListener = PageTracker.getInstance().getLifecycleListener();
        if (app != null) {
            // Removes the same callbacks object from the previous Application, so a second init
            // does not count each lifecycle event twice.
            app.unregisterActivityLifecycleCallbacks(callbacks);
        }
        app = application;
        createdActivities = 0;
        startedActivities = 0;
        // foregroundTime starts at init, so the first onBackground measures from here.
        // backgroundTime 0 means no background since this init, which makes the next onForeground
        // only record the time.
        foregroundTime = TimeUtil.getCurrentTime();
        backgroundTime = 0;
        app.registerActivityLifecycleCallbacks(callbacks);
    }

    public void recordEvent(String eventId) {
        EventLogic.getInstance().recordEvent(eventId);
    }

    /**
     * 记录带值的事件，值写在 ea1
     */
    public void recordEvent(String eventId, String value) {
        EventLogic.getInstance().recordEventWithArgs(eventId, value, null);
    }

    private void readAppInfo(Application application) {
        AiolosConfig.bid = application.getPackageName();
        AiolosConfig.appName = String.valueOf(application.getApplicationInfo().loadLabel(application.getPackageManager()));
        // bid and appName are set before the try and survive a failed lookup. appVersion and
        // version then keep their earlier values, which are null on the first run.
        try {
            PackageInfo info = application.getPackageManager().getPackageInfo(AiolosConfig.bid, 0);
            AiolosConfig.appVersion = info.versionName;
            AiolosConfig.version = String.valueOf(info.versionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 回到前台：在后台的时长从计时器中扣除，并通知各模块；启动后的第一次进入前台只记时间
     */
    private void onForeground() {
        long now = TimeUtil.getCurrentTime();
        // Set before the early return, so every later onBackground measures from the latest
        // foreground switch.
        foregroundTime = now;
        if (backgroundTime == 0) {
            return;
        }
        // Example: background at 10000 and foreground at 70000 give away = 60000 for the timers,
        // page listener and EventReporter, and PromoteReporter gets 60000 / 1000 = 60 (integer
        // division, so 1999 would give 1).
        long away = now - backgroundTime;
        Logger.log("【生命周期】:回到前台，在后台 " + away);
        EventLogic.getInstance().accumulateTimers(away);
        pageListener.onPreFromGround(true, away);
        ModuleTracker.getInstance().enterFrontView();
        EventReporter.getInstance().onStateChanged(true, away);
        PromoteReporter.getInstance().onResume(true, away / 1000);
    }

    /**
     * 进入后台：关闭模块，上报事件和前台时长
     */
    private void onBackground() {
        long now = TimeUtil.getCurrentTime();
        backgroundTime = now;
        long duration = now - foregroundTime;
        Logger.log("【生命周期】:进入后台，在前台 " + duration);
        ModuleTracker.getInstance().onBackground();
        EventReporter.getInstance().onStateChanged(false, duration);
        EventReporter.getInstance().onPause(duration);
        PromoteReporter.getInstance().setForegroundTime(duration / 1000);
    }
}
