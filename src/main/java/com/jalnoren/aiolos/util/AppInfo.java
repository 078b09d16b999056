package com.jalnoren.aiolos.util;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.jalnoren.aiolos.AiolosConfig;

import java.util.Calendar;
import java.util.Locale;

/**
 * 应用信息工具类，提供应用上下文、时间、语言等信息。
 */
public class AppInfo {

    /** 运营天数缓存，-1 表示未计算。 */
    public static int operationDays = -1;

    /** 缓存的 Application 引用。 */
    private static Application application;

    /** 应用启动时间戳（毫秒）。 */
    private static long startTime = 0L;

    /**
     * 判断当前系统语言是否为非中文。
     *
     * @return 非中文返回 true，否则返回 false
     */
    public static boolean isNonChineseLanguage() {
        String lang = Locale.getDefault().getLanguage();
        Logger.debug("lang = = " + lang);
        // Only the language code is compared, so every regional variant of "zh" counts as Chinese
        // and an empty language counts as non-Chinese.
        return !TextUtils.equals(lang, "zh");
    }

    /**
     * 标记应用启动时间，仅首次调用有效。
     */
    public static void markStartTime() {
        // 0 doubles as "not yet marked", so only the first call records a time and later calls
        // keep it.
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * 获取已缓存的全局上下文，不会触发加载。
     *
     * @return Application 的 Context，尚未加载时为 null
     */
    public static Context getContext() {
        // Returns only what getApplication has cached, so callers such as PrefsUtils see null
        // until getApplication has run at least once.
        return application;
    }

    /**
     * 获取运营天数，计算结果会被缓存。
     *
     * @param context 上下文
     * @return 运营天数的字符串表示
     */
    public static String getOperationDays(Context context) {
        // -1 is also computeOperationDays' failure result, so a failed computation is not cached
        // and is retried on the next call.
        if (operationDays != -1) {
            return "" + operationDays;
        }
        operationDays = computeOperationDays(context);
        return "" + operationDays;
    }

    /**
     * 获取全局 Application 实例（懒加载）。
     *
     * @return Application 实例
     */
    public static Application getApplication() {
        if (application == null) {
            application = AppContextProvider.getApplication();
        }
        return application;
    }

    /**
     * 获取启动耗时（毫秒）。
     *
     * @return 从启动到调用时的毫秒数
     */
    public static long getElapsedTime() {
        // Without a prior markStartTime, startTime is 0 and this returns the whole current epoch
        // time in milliseconds.
        return System.currentTimeMillis() - startTime;
    }

    /**
     * 获取当前请求超时时间。
     *
     * @return 调试模式下固定 180，否则返回配置值
     */
    public static long getRequestTimeout() {
        if (AiolosConfig.getInstance().isDebug()) {
            return 180;
        } else {
            return AiolosConfig.requestTimeout;
        }
    }

    /**
     * 判断是否为特殊渠道。
     *
     * @return 特殊渠道返回 true
     */
    public static boolean isSpecialChannel() {
        return TextUtils.equals("60", AiolosConfig.channelCode) && TextUtils.equals("3", AiolosConfig.channelType);
    }

    /**
     * 计算累计运营天数，首次调用时记录时间。
     *
     * @param context 上下文
     * @return 运营天数（首次记录为 0），无法计算返回 -1
     */
    private static int computeOperationDays(Context context) {
        if (context == null) {
            return -1;
        }
        long storedFirstTime = PrefsUtils.getLongIn(context, "operation_days_time", 0);
        long nowTime = System.currentTimeMillis();
        // Only the first computation stores its time, so later ones count days since the first.
        if (storedFirstTime == 0) {
            PrefsUtils.setLongIn(context, "operation_days_time", nowTime);
            return 0;
        }
        if (nowTime < storedFirstTime) {
            // A clock set back past the stored time gives -1; the stored time is kept.
            return -1;
        }
        int days = daysBetween(storedFirstTime, nowTime);
        // daysBetween gives the calendar-day difference, so a later day counts one more; e.g. 1
        // calendar day apart gives 2.
        return days + 1;
    }

    /**
     * 判断 manifest 的 meta-data 中是否开启广告 SDK 标记。
     *
     * @param context 应用上下文
     * @return 开启返回 true
     */
    public static boolean hasAdSdkMetaData(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData == null) {
                return false;
            }
            // Bundle.getInt yields 0 for a missing or non-int value, so only an explicit integer 1
            // enables the flag.
            int adSDK = appInfo.metaData.getInt("BABYBUSADSDK");
            if (1 == adSDK) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取重试间隔。
     *
     * @return 调试模式固定 10，否则按是否为特殊渠道取对应的配置值
     */
    public static long getRetryInterval() {
        if (AiolosConfig.getInstance().isDebug()) {
            return 10;
        } else {
            return isSpecialChannel() ? AiolosConfig.specialRetryInterval : AiolosConfig.retryInterval;
        }
    }

    /**
     * 计算两个时间戳之间的天数差。
     *
     * @param smallDate 较早的时间戳
     * @param bigDate   较晚的时间戳
     * @return 天数差
     */
    public static int daysBetween(long smallDate, long bigDate) {
        Calendar smallCalendarDate = Calendar.getInstance();
        smallCalendarDate.setTimeInMillis(smallDate);
        Calendar bigCalendarDate = Calendar.getInstance();
        bigCalendarDate.setTimeInMillis(bigDate);
        // Example in the default time zone: 10:00 on day 1 to 09:00 on day 3 is 47 hours, so days
        // is 1. Stepping back days + 1 days lands on day 1 at 09:00, a match, so the result is 2.
        int days = (int) ((bigDate - smallDate) / (24 * 60 * 60 * 1000));
        bigCalendarDate.add(Calendar.DAY_OF_MONTH, -days);
        bigCalendarDate.add(Calendar.DAY_OF_MONTH, -1);
        int smallDay = smallCalendarDate.get(Calendar.DAY_OF_MONTH);
        int bigDay = bigCalendarDate.get(Calendar.DAY_OF_MONTH);
        // Only DAY_OF_MONTH is compared, not month or year.
        if (smallDay == bigDay) {
            return days + 1;
        } else {
            return days;
        }
    }
}
