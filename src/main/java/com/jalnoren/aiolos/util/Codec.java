/*
 * Pairs reversible Base64 text encoding for stored strings with a same-day check built on DateUtil
 * and TimeUtil.
 */
package com.jalnoren.aiolos.util;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * 本地存储字符串的编码（Base64，可逆）与日期判断
 */
public class Codec {

    public static String encode(String data) {
        // Null and empty text pass through unchanged, in decode as well as here.
        if (TextUtils.isEmpty(data)) {
            return data;
        }
        return EncodeUtil.encode(data);
    }

    /**
     * Text that Base64 cannot decode is returned unchanged.
     */
    public static String decode(String data) {
        if (TextUtils.isEmpty(data)) {
            return data;
        }
        try {
            return new String(Base64.decode(data, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return data;
        }
    }

    /**
     * 判断时间（毫秒）是否在今天（本地时区）
     */
    public static boolean isToday(long time) {
        // Both times are formatted to a day in the default time zone and compared as text, so any
        // two moments on the same local day match.
        return DateUtil.formatDay(time).equals(DateUtil.formatDay(TimeUtil.getCurrentTime()));
    }
}
