/*
 * Time helpers over the wall clock.
 */
package com.jalnoren.aiolos.util;

import java.util.TimeZone;

/**
 * 时间工具类
 */
public class TimeUtil {

    /**
     * 当前时间（毫秒），SDK 内统一使用的时钟
     */
    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * 当前时间戳（秒）
     */
    public static long getTimestamp() {
        // Integer division truncates: 1999 ms gives 1 second.
        return getCurrentTime() / 1000;
    }

    /**
     * 当前时区 ID，如 "Asia/Shanghai"
     */
    public static String getTimeZone() {
        // Read on each call, so a change of device time zone shows up at once.
        return TimeZone.getDefault().getID();
    }
}
