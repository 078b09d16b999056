/*
 * Copies header fields from AiolosConfig statics and DeviceInfo getters in one call, with device
 * identifiers gated by AppInfo.isSpecialChannel; AiolosHeader extends it with the fields that need
 * a Context.
 */
package com.jalnoren.aiolos.pojo;

import android.os.Build;

import com.jalnoren.aiolos.AiolosConfig;
import com.jalnoren.aiolos.util.AppInfo;
import com.jalnoren.aiolos.util.DeviceInfo;

/**
 * 请求头 ClientHeaderInfo 的基础字段，不需要 Context
 */
public class AiolosBaseHeader {
    private String appKey;
    private String productId;
    private String appVersion;
    private String channel;
    private String deviceId;
    private String deviceType;
    private String systemType;
    private String systemVersion;
    private String brandModel;
    private String language;
    private String accountId;
    private String externalId;
    private String appSetId;
    private String oaid;
    private String aaid;
    private String vaid;
    private String mac;

    /**
     * 填写基础字段；特殊渠道不带设备标识
     */
    public void processBaseHeader() {
        appKey = AiolosConfig.appKey;
        productId = AiolosConfig.productId;
        appVersion = AiolosConfig.appVersion;
        channel = AiolosConfig.channelCode;
        deviceId = AiolosConfig.deviceId;
        deviceType = AiolosConfig.deviceType;
        systemType = AiolosConfig.systemType;
        // The system version comes from the running OS, not from AiolosConfig.
        systemVersion = Build.VERSION.RELEASE;
        brandModel = DeviceInfo.getBrandModel();
        language = DeviceInfo.getLocale();
        // accountId is stored as the text form of AiolosConfig.accountId.
        accountId = String.valueOf(AiolosConfig.accountId);
        externalId = AiolosConfig.externalId;
        appSetId = DeviceInfo.getAppSetId();
        // On a special channel oaid, aaid, vaid and mac are not assigned: null on a fresh object,
        // or kept from an earlier call on a reused one.
        if (!AppInfo.isSpecialChannel()) {
            oaid = DeviceInfo.getOaid();
            aaid = DeviceInfo.getAaid();
            vaid = DeviceInfo.getVaid();
            mac = DeviceInfo.getHeaderId();
        }
    }
}
