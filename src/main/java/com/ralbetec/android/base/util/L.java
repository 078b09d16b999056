/*
 * Debug log helper; d("x", "a", "b") logs "a b" under tag x.
 */
package com.ralbetec.android.base.util;

import android.text.TextUtils;
import android.util.Log;

/**
 * 日志工具，多段消息以空格连接
 */
public class L {

    public static void d(String tag, String... msg) {
        Log.d(tag, TextUtils.join(" ", msg));
    }
}
