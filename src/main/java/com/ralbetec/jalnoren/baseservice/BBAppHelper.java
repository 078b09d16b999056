/*
 * Static switches read by init, plus plain settings for the base service. init reads autoInitSDK
 * and initSDKAsync only at the moment it runs, so their setters must be called before it.
 * callbackOnUIThread and channel are only stored here and read back by their getters.
 */
package com.ralbetec.jalnoren.baseservice;

/**
 * Keeps the base service settings and initialises the registered modules.
 */
public class BBAppHelper {

    // 初始化SDK是否异步
    private static boolean initSDKAsync;

    // 是否自动初始化SDK
    private static boolean autoInitSDK = true;

    // SDK回调是否在UI线程
    private static boolean callbackOnUIThread;

    // 渠道id
    private static String channel = "";

    // 是否国际版
    private static boolean internationalApp;

    /**
     * Initialises every registered module: on a background thread when async, not at all when
     * auto init is off.
     */
    public static void init() {
        if (!autoInitSDK) {
            return;
        }
        if (initSDKAsync) {
            // The async path runs every initSDK on one new thread and returns at once, with no
            // signal when the modules are done; module init code then runs off the calling thread.
            new Thread(() -> AppModuleManager.get().initModules()).start();
        } else {
            AppModuleManager.get().initModules();
        }
    }

    public static void setInitSDKAsync(boolean async) {
        initSDKAsync = async;
    }

    public static void setAutoInitSDK(boolean autoInit) {
        autoInitSDK = autoInit;
    }

    public static void setCallbackOnUIThread(boolean isCallOnUIThread) {
        callbackOnUIThread = isCallOnUIThread;
    }

    public static boolean isCallbackOnUIThread() {
        return callbackOnUIThread;
    }

    public static void setChannel(String channelId) {
        channel = channelId;
    }

    public static String getChannel() {
        return channel;
    }

    public static void setIsInternationalApp(boolean isInternationalApp) {
        internationalApp = isInternationalApp;
    }
}
