/*
 * Builds the AppBean sent with reports from appKey, the context's package name, appVersion and
 * channelCode. Each call makes a new bean from the current values, so changes made after init show
 * in later beans.
 */
package com.jalnoren.aiolos.collect;

import com.jalnoren.aiolos.AiolosConfig;
import com.jalnoren.aiolos.pojo.AppBean;
import com.jalnoren.aiolos.util.AppInfo;

/**
 * 描述：应用信息，组装上报数据中的AppBean
 */
public class AppInfoHolder {

    private static final AppInfoHolder instance = new AppInfoHolder();

    private AppInfoHolder() {
    }

    public static synchronized AppInfoHolder getInstance() {
        return instance;
    }

    public AppBean buildAppBean() {
        AppBean bean = new AppBean();
        bean.setAppkey(AiolosConfig.appKey);
        bean.setPackagename(AppInfo.getContext().getPackageName());
        bean.setVersion(AiolosConfig.appVersion);
        bean.setChannel(AiolosConfig.channelCode);
        return bean;
    }
}
