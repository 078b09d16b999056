/*
 * Application entry that keeps a static instance, builds the remote config plugin and base
 * service, then fills AiolosConfig statics and starts the analytics SDK; isMainProcess is a
 * separate check callers can make.
 */
package com.jalnoren.app;

import android.app.ActivityManager;
import android.app.Application;
import android.os.Process;

import com.jalnoren.BuildConfig;
import com.jalnoren.aiolos.Aiolos;
import com.jalnoren.aiolos.AiolosConfig;
import com.jalnoren.plugin.remoteconfig.PluginRemoteConfig;
import com.ralbetec.jalnoren.baseservice.BBAppHelper;
import com.ralbetec.jalnoren.baseservice.BaseServiceConfig;

/**
 * The application: sets up the base service, the remote config module and the analytics SDK.
 */
public class App extends Application {

    /**
     * Null until onCreate runs; App.get callers such as CommonConfig need the app created first.
     */
    private static App instance;

    // 是否调试环境
    public boolean debug = BuildConfig.DEBUG;

    public static App get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so anything created below can reach App.get.
        instance = this;

        // Modules register themselves when created, so they are created before init runs them.
        new PluginRemoteConfig(this);
        BaseServiceConfig.init();
        BaseServiceConfig.registerActivityLifecycleCallback(this);

        // 统计 SDK：App 的设置，其余的值由 init 从应用和设备读取
        AiolosConfig options = AiolosConfig.getInstance();
        // appKey also feeds CipherKeyProvider, so changing it changes both derived keys.
        AiolosConfig.debug = debug;
        AiolosConfig.appKey = BuildConfig.APPLICATION_ID;
        AiolosConfig.productId = com.ralbetec.jalnoren.raceing.BuildConfig.APPLICATION_ID;
        AiolosConfig.channelCode = BBAppHelper.getChannel();
        // System.getProperty returns null when the property is unset.
        AiolosConfig.serverUrl = System.getProperty("aiolos.serverUrl");
        Aiolos.getInstance().init(this, options);
    }

    /**
     * 是否主进程
     */
    public boolean isMainProcess() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (manager != null && manager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                if (info.pid == Process.myPid()) {
                    return getPackageName().equals(info.processName);
                }
            }
        }
        // With no process list, or no entry for this pid, the process is taken to be the main one.
        return true;
    }
}
