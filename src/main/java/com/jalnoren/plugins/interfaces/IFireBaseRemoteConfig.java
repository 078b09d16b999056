/*
 * Remote config as the other modules see it: typed reads of values by key, plus one fetch-result
 * callback per module name, which removeRemoteConfigCallback drops by that same name.
 */
package com.jalnoren.plugins.interfaces;

/**
 * The remote config module as the other modules use it.
 */
public interface IFireBaseRemoteConfig {

    String getStringConfig(String key);

    Double getDoubleConfig(String key);

    Long getLongConfig(String key);

    Boolean getBooleanConfig(String key);

    void addRemoteConfigCallback(String moduleName, FirebaseRemoteConfigCallback callback);

    void removeRemoteConfigCallback(String moduleName);

    /**
     * 远程配置拉取结果回调
     */
    interface FirebaseRemoteConfigCallback {
        void onCallback(boolean success);
    }
}
