/*
 * Formats a millisecond time as a yyyy-MM-dd day string.
 */
package com.jalnoren.aiolos.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具类
 */
public class DateUtil {

    /**
     * 按本地时区格式化为日期，如 "2024-05-01"
     */
    public static String formatDay(long time) {
        // A new formatter on each call means no SimpleDateFormat is shared across threads.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date(time));
    }
}
