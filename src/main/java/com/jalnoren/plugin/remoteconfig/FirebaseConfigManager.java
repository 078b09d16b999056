/*
 * A singleton around FirebaseRemoteConfig. initFirebase must run first, since it assigns the
 * static firebaseConfig and sets the fetch interval and the defaults. fetchRemoteConfig then
 * fetches and activates; on success it copies a fixed set of keys into CommonConfig, saves it once
 * and reports the result to the one registered callback. The typed getters prefix each key through
 * buildKey and return null while firebaseConfig is still unset.
 */
package com.jalnoren.plugin.remoteconfig;

import com.jalnoren.app.App;
import com.jalnoren.bean.CommonConfig;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.JsonSyntaxException;
import com.ralbetec.jalnoren.base.proxy.LogUtil;

/**
 * firebase config
 */
public class FirebaseConfigManager {

    /*--------------------------------------------------------------------------------------------------
     * Static Features
     * -------------------------------------------------------------------------------------------------*/
    public static final String TAG = "RemoteConfig";

    /*--------------------------------------------------------------------------------------------------
     * Private members
     * -------------------------------------------------------------------------------------------------*/
    // 配置参数key前缀
    private static final String configPrefix = "jalnoren_common";

    // firebase 对象
    static FirebaseRemoteConfig firebaseConfig;

    // 同步间隔
    private int fetchIntervalSeconds;

    // 单例对象
    private static FirebaseConfigManager instance = new FirebaseConfigManager();

    // 同步完成回调
    private RemoteConfigFetchCallback callback;

    /**
     * Becomes true only after a successful fetch and is never reset; isFetched and setCallback
     * read it.
     */
    private boolean fetched = false;

    /*--------------------------------------------------------------------------------------------------
     * Constructors
     * -------------------------------------------------------------------------------------------------*/
    public static FirebaseConfigManager getInstance() {
        // The instance is created eagerly when the class loads.
        return instance;
    }

    /*--------------------------------------------------------------------------------------------------
     * Public Methods
     * -------------------------------------------------------------------------------------------------*/
    // 初始化Firebase配置
    public void initFirebase() {
        // 默认1小时，测试环境60s
        if (fetchIntervalSeconds == 0) {
            // The int field starts at 0, so the first call picks 3600 seconds unless a value was
            // already set; a debug build then overrides it to 60 either way.
            fetchIntervalSeconds = 3600;
        }
        if (App.get().debug) {
            fetchIntervalSeconds = 60;
        }


        // 拉取远程配置
        firebaseConfig = FirebaseRemoteConfig.getInstance();
        // The interval is the minimum time between fetches from the server; inside it,
        // fetchAndActivate works from cached values.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(fetchIntervalSeconds)
                .build();
        // This Task and the defaults Task are not awaited, so a fetch may start before either one
        // finishes.
        firebaseConfig.setConfigSettingsAsync(configSettings);

        // 默认值
        firebaseConfig.setDefaultsAsync(R.xml.jalnoren_common_remote_config);
    }

    /**
     * Requires initFirebase first, because firebaseConfig is only assigned there.
     */
    public void fetchRemoteConfig() {
        // 同步
        firebaseConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                if (task.isSuccessful()) {
                    fetched = true;
                    // true when the fetched values were newly activated, false when the active
                    // values did not change.
                    boolean updated = task.getResult();
                    // The sync runs before the callback, so listeners already see the updated
                    // CommonConfig.
                    syncAllConfigs();

                    LogUtil.printBorder().e(TAG, "remoteConfig 获取成功！：", "数据是否有更新：" + updated);
                    if (callback != null) {
                        callback.onFetchComplete(true);
                    }
                } else {
                    LogUtil.e(TAG, "remoteConfig 获取失败！");
                    if (callback != null) {
                        callback.onFetchComplete(false);
                    }
                }
            }
        });
    }

    public boolean isFetched() {
        return fetched;
    }

    // 同步所有
    private void syncAllConfigs() {
        // Each sync catches its own JsonSyntaxException, so a parse failure in one key does not
        // skip the others or the save.
        syncInterstitialInterval();
        syncSwitchRate();
        syncSwitchBugly();
        syncWallViewConfig();
        syncPackInterstitialConfig();
        syncInterstitialConfig();

        // Saved once after all six updates instead of after each one.
        CommonConfig.get().save();
    }

    // 同步评分开关
    private void syncSwitchRate() {
        // Reads "jalnoren_common_switch_rate", with "_test" added in a debug build.
        try {
            boolean value = getBoolean("switch_rate");
            CommonConfig.get().updateSwitchRate(value);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    // 同步Bugly开关
    private void syncSwitchBugly() {
        try {
            boolean value = getBoolean("switch_bugly");
            CommonConfig.get().updateSwitchBugly(value);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    // 同步墙配置
    private void syncWallViewConfig() {
        try {
            String value = getString("wall_view_config");
            CommonConfig.get().updateWallViewConfig(value);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    // 同步打包插屏配置
    private void syncPackInterstitialConfig() {
        try {
            String value = getString("pack_interstitial_config");
            CommonConfig.get().updatePackInterstitialConfig(value);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    // 同步插屏配置
    private void syncInterstitialConfig() {
        try {
            String value = getString("interstitial_config");
            CommonConfig.get().updateInterstitialConfig(value);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    // 同步插屏间隔
    private void syncInterstitialInterval() {
        try {
            long value = getLong("interstitial_interval_seconds_show");
            CommonConfig.get().updateInterstitialInterval(value);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * If a key has no fetched value and no default, FirebaseRemoteConfig returns its static
     * default: 0, false or an empty string.
     */
    public Double getDouble(String key) {
        if (firebaseConfig == null) {
            return null;
        }
        return firebaseConfig.getDouble(buildKey(key));
    }

    public String getString(String key) {
        if (firebaseConfig == null) {
            return null;
        }
        return firebaseConfig.getString(buildKey(key));
    }

    /**
     * For example, "wall_view_config" becomes "jalnoren_common_wall_view_config", or
     * "jalnoren_common_wall_view_config_test" in a debug build.
     */
    private String buildKey(String key) {
        key = configPrefix + "_" + key;
        if (App.get().debug) {
            key += "_test";
        }
        return key;
    }

    public Boolean getBoolean(String key) {
        if (firebaseConfig == null) {
            return null;
        }
        return firebaseConfig.getBoolean(buildKey(key));
    }

    public Long getLong(String key) {
        if (firebaseConfig == null) {
            return null;
        }
        return firebaseConfig.getLong(buildKey(key));
    }

    /**
     * Replaces any earlier callback. If a fetch has already succeeded, the callback is called with
     * true right away on the caller's thread. An earlier failure is not replayed.
     */
    public void setCallback(RemoteConfigFetchCallback callback) {
        this.callback = callback;
        if (isFetched()) {
            this.callback.onFetchComplete(true);
        }
    }
}
