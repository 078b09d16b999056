/*
 * Keeps one device id and device type per install in preferences and copies them into AiolosConfig
 * when onCreate runs. AppInfo.isSpecialChannel picks the path: restoreDeviceId, or
 * readOrCreateDeviceId followed by an Android id lookup. Both paths reuse the stored pair when an
 * id is present, and otherwise generate, save and publish a new one, so later runs keep the first
 * id. hasDeviceId reads AiolosConfig rather than preferences, so it reflects the stored value only
 * after onCreate.
 */
package com.jalnoren.aiolos.collect;

import android.text.TextUtils;

import com.jalnoren.aiolos.AiolosConfig;
import com.jalnoren.aiolos.util.AppInfo;
import com.jalnoren.aiolos.util.DeviceInfo;
import com.jalnoren.aiolos.util.Logger;
import com.jalnoren.aiolos.util.PrefsUtils;

import java.util.UUID;

/**
 * 介绍：device id 相关逻辑
 */
public class DeviceIdLogic {

    private static final DeviceIdLogic instance = new DeviceIdLogic();
    /**
     * Set before the work in onCreate, so a second call returns at once, even when the first one
     * threw.
     */
    private boolean initialized;

    /**
     * Preference keys for the saved id and type; both getters return the empty string when a key
     * is absent.
     */
    private String deviceIdKey = "dl_d";
    private String deviceTypeKey = "dl_t";

    private DeviceIdLogic() {
    }

    /**
     * 读取或者创建 deviceId
     * 配置 useFingerprint 时使用指纹 id, 否则使用 uuid
     * <p>
     * 逻辑:
     * 1. 读取缓存中的 deviceId
     * 2. 缓存中没有时, 创建新的 deviceId 并保存
     * 3. 结果写入 AiolosConfig.deviceId
     */
    private void readOrCreateDeviceId() {
        String cacheDeviceId = getDeviceId();
        String cacheDeviceType = getDeviceType();

        // Both values start as the cached ones and are replaced only when TextUtils.isEmpty finds
        // the cached id null or empty.
        String deviceId = cacheDeviceId;
        String deviceType = cacheDeviceType;

        // 缓存中没有时, 创建新的 deviceId
        if (TextUtils.isEmpty(cacheDeviceId)) {
            if (AiolosConfig.useFingerprint) {
                // 指纹
                deviceId = DeviceInfo.getDeviceFingerprint();
                deviceType = "4";
            } else {
                // uuid
                deviceId = "bb-" + UUID.randomUUID().toString();
                deviceType = "1";
            }
            // The new pair is saved before it is published, so the next start reads it back
            // instead of generating again. A generated id is "bb-" followed by a random
            // 36-character UUID string.
            saveDeviceId(deviceId);
            saveDeviceType(deviceType);
        }

        AiolosConfig.deviceId = deviceId;
        AiolosConfig.deviceType = deviceType;
    }

    /**
     * 恢复缓存中的 device id
     * <p>
     * 逻辑:
     * 1. 读取缓存中的 device id 和 device type
     * 2. 缓存中没有时, 创建 uuid 并保存
     */
    private void restoreDeviceId() {
        String cacheDeviceId = getDeviceId();
        String cacheDeviceType = getDeviceType();

        // The stored values are published first, even when empty, and are replaced below only if
        // the id is missing.
        AiolosConfig.deviceId = cacheDeviceId;
        AiolosConfig.deviceType = cacheDeviceType;

        // Only the empty string is treated as missing here, which is the default returned by
        // getString.
        if ("".equals(AiolosConfig.deviceId)) {
            // 本地化中没有 device id
            if (AiolosConfig.useFingerprint) {
                // Both branches generate a "bb-" UUID with type "1" and save it. Only this branch
                // also passes the new id to PromoteReporter.onGaidReceived.
                AiolosConfig.deviceId = "bb-" + UUID.randomUUID().toString();
                AiolosConfig.deviceType = "1";
                saveDeviceId(AiolosConfig.deviceId);
                saveDeviceType(AiolosConfig.deviceType);
                PromoteReporter.getInstance().onGaidReceived(AiolosConfig.deviceId);
            } else {
                AiolosConfig.deviceId = "bb-" + UUID.randomUUID().toString();
                AiolosConfig.deviceType = "1";
                saveDeviceId(AiolosConfig.deviceId);
                saveDeviceType(AiolosConfig.deviceType);
            }
        }
    }

    /**
     * 获取单例对象 {@link DeviceIdLogic}
     */
    public static synchronized DeviceIdLogic getInstance() {
        return instance;
    }

    /**
     * 设置外部ID
     */
    public void setExternalId(String externalId) {
        // The id is kept only for the special channel and only when non-empty. Otherwise
        // AiolosConfig.externalId keeps its previous value.
        if (AppInfo.isSpecialChannel() && !TextUtils.isEmpty(externalId)) {
            AiolosConfig.externalId = externalId;
        }
    }

    /**
     * 判断是否获取到设备ID
     */
    public boolean hasDeviceId() {
        return !"".equals(AiolosConfig.deviceId);
    }

    /**
     * 获取 device type
     */
    public String getDeviceType() {
        return PrefsUtils.getString(deviceTypeKey, "");
    }

    /**
     * 创建或恢复 deviceId
     */
    public void onCreate() {
        if (initialized) {
            return;
        }
        initialized = true;
        // Any exception from either path is printed and swallowed, and the initialized flag stays
        // set.
        try {
            if (AppInfo.isSpecialChannel()) {
                restoreDeviceId();
            } else {
                readOrCreateDeviceId();
                DeviceInfo.getAndroidId(AppInfo.getContext());
            }
            Logger.log("DeviceidLogic onCreate");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存 device type
     */
    private void saveDeviceType(String deviceType) {
        PrefsUtils.setString(deviceTypeKey, deviceType);
    }

    /**
     * 保存 device id
     */
    private void saveDeviceId(String deviceId) {
        PrefsUtils.setString(deviceIdKey, deviceId);
    }

    /**
     * 获取缓存中的 device id
     */
    public String getDeviceId() {
        return PrefsUtils.getString(deviceIdKey, "");
    }

    public void onDestroy() {

    }

}
