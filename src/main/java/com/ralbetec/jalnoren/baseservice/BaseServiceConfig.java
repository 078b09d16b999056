/*
 * A static facade that forwards app-level settings to BBAppHelper and the default language to
 * LanguageUtil. It also registers the module manager for activity lifecycle events and reports the
 * SDK's version.
 */
package com.ralbetec.jalnoren.baseservice;

import android.app.Application;

import com.ralbetec.android.base.util.LanguageUtil;

public class BaseServiceConfig {

    /**
     * 模块初始化
     */
    public static void init() {
        BBAppHelper.init();
    }

    /**
     * 模块初始化并设置channel
     */
    public static void init(String channel) {
        BBAppHelper.init();
        // The channel is set only after BBAppHelper.init has run.
        setChannel(channel);
    }

    /*---------------------------------------------------配置----------------------------------------------*/

    /**
     * 初始化SDK是否异步
     *
     * @param async false：同步；true：异步
     */
    public static void setInitSDKAsync(boolean async) {
        BBAppHelper.setInitSDKAsync(async);
    }

    /**
     * 是否自动初始化SDK
     *
     * @param autoInitSDK false：手动；true：自动
     */
    public static void setAutoInitSDK(boolean autoInitSDK) {
        BBAppHelper.setAutoInitSDK(autoInitSDK);
    }

    /**
     * SDK回调是否在UI线程
     *
     * @param isCallOnUIThread false：否；true：是
     */
    public static void setCallbackOnUIThread(boolean isCallOnUIThread) {
        BBAppHelper.setCallbackOnUIThread(isCallOnUIThread);
    }

    /**
     * 配置channel
     *
     * @param channel 渠道id
     */
    public static void setChannel(String channel) {
        BBAppHelper.setChannel(channel);
    }

    /**
     * 设置默认语言环境
     *
     * @param language 语言
     */
    public static void setDefaultLanguage(String language) {
        LanguageUtil.setDefaultLanguage(language);
    }

    /**
     * 是否是国际版
     *
     * @param isInternationalApp true:国际版；false：国内
     */
    public static void setIsInternationalApp(boolean isInternationalApp) {
        BBAppHelper.setIsInternationalApp(isInternationalApp);
    }

    /*---------------------------------------------------其他----------------------------------------------*/

    /**
     * 注册app 生命周期监听
     *
     * @param application application
     */
    public static void registerActivityLifecycleCallback(Application application) {
        if (application == null) {
            return;
        }
        // AppModuleManager receives every activity lifecycle event; a null application is ignored.
        application.registerActivityLifecycleCallbacks(AppModuleManager.get());
    }

    public static String getVersionName() {
        // The version name is a fixed string while the code comes from BuildConfig, so the two can
        // differ unless both are changed together.
        return "4.0.17";
    }

    public static int getVersionCode() {
        return BuildConfig.sdkVersionCode;
    }
}
