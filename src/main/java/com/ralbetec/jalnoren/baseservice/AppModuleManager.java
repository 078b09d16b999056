/*
 * Registry of app modules by name that also passes activity lifecycle events on to every
 * registered module that implements ActivityLifecycleCallbacks. The BaseAppModule constructor
 * calls register, initModules then runs each module's initSDK, and getModule returns a module's
 * implementation by name. The map is guarded by this object's lock. Every pass that calls module
 * code iterates a copy taken under the lock, so that code runs unlocked and may register modules
 * in the middle of a pass.
 */
package com.ralbetec.jalnoren.baseservice;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ralbetec.jalnoren.base.proxy.LogUtil;
import com.ralbetec.jalnoren.baseservice.template.BaseAppModule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The module registry. Receives the activity lifecycle events and hands them to the modules that
 * listen to them.
 */
public class AppModuleManager implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "AppModuleManager";

    private static final AppModuleManager instance = new AppModuleManager();

    // 模块名 -> 模块，同名后注册的替换先注册的
    private final Map<String, BaseAppModule<?>> modules = new LinkedHashMap<>();

    public static AppModuleManager get() {
        return instance;
    }

    public synchronized void register(BaseAppModule<?> module) {
        // LinkedHashMap keeps first-registration order: registering a name again swaps the module
        // but keeps its original slot in init and dispatch order.
        modules.put(module.getModuleName(), module);
    }

    /**
     * The module's implementation by module name, or null when none is registered.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T getModule(String moduleName) {
        BaseAppModule<?> module = modules.get(moduleName);
        // The cast is unchecked; asking for the wrong T fails with ClassCastException where the
        // caller uses the result, not here.
        return module == null ? null : (T) module.getModule();
    }

    /**
     * Initialises each registered module; one that throws does not stop the rest.
     */
    public void initModules() {
        List<BaseAppModule<?>> list;
        synchronized (this) {
            // Copied under the lock so an initSDK that registers another module cannot cause a
            // ConcurrentModificationException; modules added during this pass are not initialised
            // by it.
            list = new ArrayList<>(modules.values());
        }
        for (BaseAppModule<?> module : list) {
            try {
                module.initSDK();
            } catch (Exception e) {
                LogUtil.e(TAG, "initSDK failed: " + module.desc(), String.valueOf(e));
            }
        }
    }

    private synchronized List<Application.ActivityLifecycleCallbacks> listeners() {
        List<Application.ActivityLifecycleCallbacks> list = new ArrayList<>();
        // Built again for every event, so dispatch follows registration order and a newly
        // registered module gets the next event.
        for (BaseAppModule<?> module : modules.values()) {
            if (module instanceof Application.ActivityLifecycleCallbacks) {
                list.add((Application.ActivityLifecycleCallbacks) module);
            }
        }
        return list;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        for (Application.ActivityLifecycleCallbacks l : listeners()) {
            l.onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (Application.ActivityLifecycleCallbacks l : listeners()) {
            l.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (Application.ActivityLifecycleCallbacks l : listeners()) {
            l.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (Application.ActivityLifecycleCallbacks l : listeners()) {
            l.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (Application.ActivityLifecycleCallbacks l : listeners()) {
            l.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (Application.ActivityLifecycleCallbacks l : listeners()) {
            l.onActivitySaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (Application.ActivityLifecycleCallbacks l : listeners()) {
            l.onActivityDestroyed(activity);
        }
    }
}
