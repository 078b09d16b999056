/*
 * Holds the SDK settings in two forms: public static fields that App code, init and the collectors
 * write and read directly, and Lombok-accessed instance fields on the one options object that init
 * swaps for the App's. prepareSafeInfo fills the safeValue fields from the package manager, system
 * settings, files and Build. It needs AppInfo to have a context and readAppInfo to have run first.
 */
package com.jalnoren.aiolos;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;

import com.jalnoren.aiolos.interfaces.IDeviceInitCallback;
import com.jalnoren.aiolos.util.AppInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * SDK 配置
 * <p>
 * App 在 init 之前设置选项（实例的 setter 和静态设置），init 再从应用和设备补齐其余的值
 */
@Getter
@Setter
public class AiolosConfig {

    /** 唯一的配置实例，init 时换成 App 传入的选项 */
    static AiolosConfig instance = new AiolosConfig();

    /** 调试开关 */
    @Getter
    public static boolean debug;
    /** 使用测试环境地址 */
    public static boolean isTestEnvironment;
    /** 服务器地址（scheme+host+port），null 时用内置地址 */
    public static String serverUrl;

    /** App 设置 */
    public static String appKey;
    public static String productId;
    public static String channelCode = "";
    public static String channelType = "";
    /** 设备 id 使用设备指纹 */
    public static boolean useFingerprint;
    /** 额外的请求头 */
    public static Map<String, String> extraHeaders = new HashMap<>();

    /** init 从应用读取 */
    public static String appName;
    public static String appVersion;
    /**
     * Holds versionCode as decimal text; appVersion holds versionName.
     */
    public static String version;
    /**
     * The package name, which is also the key readAppInfo uses to look up package info.
     */
    public static String bid;
    public static String systemType = "android";

    /** 设备 id，DeviceIdLogic 设置 */
    public static String deviceId = "";
    public static String deviceType = "";
    /** 特殊渠道代替设备标识上报的 id */
    public static String gid = "";
    public static String externalId = "";
    public static long accountId;
    public static String appSetId;
    @Getter
    public static String oaid;
    @Getter
    public static String aaid;
    @Getter
    public static String vaid;
    public static String screenMaxSide;
    public static String screenMinSide;

    /** 回到前台时重新初始化报道所需离开的时长（秒） */
    public static long requestTimeout = 30 * 60;
    /** 重试间隔（秒） */
    public static long retryInterval = 60;
    /**
     * Twice the default retryInterval.
     */
    public static long specialRetryInterval = 120;

    /** 安全信息，prepareSafeInfo 填写 */
    public static String safeValue1;
    public static String safeValue2;
    public static String safeValue3;
    public static String safeValue4;
    public static String safeValue5;
    public static String safeValue6;
    public static String safeValue7;
    public static String safeValue8;
    public static String safeValue9;
    public static String safeValue10;
    public static String safeValue11;
    public static String safeValue12;
    public static String safeValue13;
    public static String safeValue14;

    /** 请求数据加密 */
    private boolean enCodeRequestData = true;
    /** 允许初始化报道 */
    private boolean enableToInit = true;
    /**
     * These default to true; the App can turn each off through the setters on the options object
     * it passes to init.
     */
    private boolean allowToCollectAndroidId = true;
    private boolean allowToCollectMac = true;
    private boolean allowToCollectSerial = true;
    /** 事件缓存文件上限（MB） */
    private int clearEventDataSize = 5;
    /** 超时（秒） */
    private long connectTimeout = 15;
    private long readTimeout = 15;
    private long writeTimeout = 15;
    /** 旧版数据的 XXTEA 密钥，未设置时不读旧数据 */
    private String xxteaKey;
    private IDeviceInitCallback iDeviceInitCallback;

    /**
     * Returns whatever instance holds at call time, so a reference taken before init keeps
     * pointing at the old defaults.
     */
    public static AiolosConfig getInstance() {
        return instance;
    }

    /**
     * 签名参数 EncryptType：请求加密时为 "1"
     */
    public String getEncryptType() {
        // With the default enCodeRequestData = true this returns "1".
        return enCodeRequestData ? "1" : "0";
    }

    /**
     * 采集安全信息
     */
    public static void prepareSafeInfo() {
        Context context = AppInfo.getContext();
        safeValue1 = context.getPackageName();
        // The installer name can be null; String.valueOf then stores the text "null".
        safeValue2 = String.valueOf(context.getPackageManager().getInstallerPackageName(safeValue1));
        // Copied from appVersion, so this must run after readAppInfo or it stays null.
        safeValue3 = appVersion;
        safeValue4 = String.valueOf((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        safeValue5 = String.valueOf(Debug.isDebuggerConnected());
        // A missing setting reads as the default 0, which reports "false".
        safeValue6 = String.valueOf(Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1);
        // True when either of these two su paths exists.
        safeValue7 = String.valueOf(new File("/system/bin/su").exists() || new File("/system/xbin/su").exists());
        safeValue8 = String.valueOf(Build.TAGS != null && Build.TAGS.contains("test-keys"));
        // True when the fingerprint or the hardware name matches any of these three patterns.
        safeValue9 = String.valueOf(Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu"));
        safeValue10 = Build.BRAND;
        safeValue11 = Build.MODEL;
        safeValue12 = String.valueOf(Build.VERSION.SDK_INT);
        safeValue13 = Build.FINGERPRINT;
        // An empty ABI list stores an empty string rather than throwing.
        safeValue14 = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }
}
