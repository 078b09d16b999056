/*
 * Exposes remote config to other modules through IFireBaseRemoteConfig. In the main process,
 * initSDK initializes Firebase, starts a fetch and registers one manager callback that passes the
 * result to every module callback on BBThreadManager. The typed getters delegate to
 * FirebaseConfigManager. Modules register callbacks by name, and a module that registers after a
 * successful fetch gets true at once.
 */
package com.jalnoren.plugin.remoteconfig;

import android.content.Context;
import android.text.TextUtils;

import com.jalnoren.app.App;
import com.jalnoren.base.constants.AppModuleName;
import com.jalnoren.managers.BBThreadManager;
import com.jalnoren.plugins.interfaces.IFireBaseRemoteConfig;
import com.ralbetec.jalnoren.baseservice.template.BaseAppModule;

import java.util.HashMap;
import java.util.Map;

/**
 * @desc RemoteConfig 模块管理
 */
public class PluginRemoteConfig extends BaseAppModule<IFireBaseRemoteConfig> implements IFireBaseRemoteConfig {

    /**
     * Keyed by module name and created on the first add; a second callback under the same name
     * replaces the first.
     */
    Map<String, FirebaseRemoteConfigCallback> callbackMap;

    public PluginRemoteConfig(Context context) {
        super(context);
    }

    @Override
    public void initSDK() {
        super.initSDK();

        try {
            // Other processes skip Firebase setup, so the getters there return null.
            if (App.get().isMainProcess()) {

                FirebaseConfigManager.getInstance().initFirebase();
                FirebaseConfigManager.getInstance().fetchRemoteConfig();

                // The fetch starts before this registration; if it has already succeeded,
                // setCallback replays success at once, so that result is not lost.
                FirebaseConfigManager.getInstance().setCallback(new RemoteConfigFetchCallback() {
                    @Override
                    public void onFetchComplete(boolean success) {
                        BBThreadManager.getInstance().run(new Runnable() {
                            @Override
                            public void run() {
                                if (callbackMap != null && callbackMap.size() > 0) {
                                    for (FirebaseRemoteConfigCallback callback : callbackMap.values()) {
                                        // Each callback has its own try, so one that throws does
                                        // not stop the rest.
                                        try {
                                            callback.onCallback(success);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        });
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean autoRegister() {
        // Uses the same main-process condition as initSDK.
        return App.get().isMainProcess();
    }

    @Override
    public String getModuleName() {
        return AppModuleName.RemoteConfig;
    }

    @Override
    protected IFireBaseRemoteConfig getModuleImpl() {
        // The module serves as its own implementation.
        return this;
    }

    @Override
    public String desc() {
        return "Firebase RemoteConfig 组件";
    }

    @Override
    public String getStringConfig(String key) {
        return FirebaseConfigManager.getInstance().getString(key);
    }

    @Override
    public Double getDoubleConfig(String key) {
        return FirebaseConfigManager.getInstance().getDouble(key);
    }

    @Override
    public Long getLongConfig(String key) {
        return FirebaseConfigManager.getInstance().getLong(key);
    }

    @Override
    public Boolean getBooleanConfig(String key) {
        return FirebaseConfigManager.getInstance().getBoolean(key);
    }

    @Override
    public void addRemoteConfigCallback(String moduleName, FirebaseRemoteConfigCallback callback) {
        if (TextUtils.isEmpty(moduleName)) {
            return;
        }
        if (callback == null) {
            return;
        }
        if (callbackMap == null) {
            callbackMap = new HashMap<>();
        }

        callbackMap.put(moduleName, callback);

        // Only the newly added callback is told; the ones already registered are not called again.
        if (FirebaseConfigManager.getInstance().isFetched()) {
            BBThreadManager.getInstance().run(new Runnable() {
                @Override
                public void run() {
                    callback.onCallback(true);
                }
            });
        }
    }

    @Override
    public void removeRemoteConfigCallback(String moduleName) {
        if (TextUtils.isEmpty(moduleName)) {
            return;
        }
        if (callbackMap == null) {
            return;
        }
        // Removing a name that was never added does nothing.
        callbackMap.remove(moduleName);
    }
}
