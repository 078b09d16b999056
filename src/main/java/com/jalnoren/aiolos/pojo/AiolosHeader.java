/*
 * Adds screen and Android identifier fields to the base header; processCompleteHeader fills only
 * these five, so processBaseHeader must also be called for a full header.
 */
package com.jalnoren.aiolos.pojo;

import android.content.Context;

import com.jalnoren.aiolos.AiolosConfig;
import com.jalnoren.aiolos.util.AppInfo;
import com.jalnoren.aiolos.util.DeviceInfo;

/**
 * 完整的请求头：基础字段加上需要 Context 的字段
 */
public class AiolosHeader extends AiolosBaseHeader {
    private String androidId;
    private String serialId;
    private String screenMaxSide;
    private String screenMinSide;
    private String screenType;

    public void processCompleteHeader(Context context) {
        // With no Context every field of this class stays unset.
        if (context == null) {
            return;
        }
        // The screen cache is refreshed before the two side values are read from AiolosConfig.
        DeviceInfo.cacheScreenSize(context);
        screenMaxSide = AiolosConfig.screenMaxSide;
        screenMinSide = AiolosConfig.screenMinSide;
        screenType = DeviceInfo.getScreenSizeType(context);
        if (!AppInfo.isSpecialChannel()) {
            androidId = DeviceInfo.getAndroidId(context);
            serialId = DeviceInfo.getSerialId(context);
        }
    }
}
