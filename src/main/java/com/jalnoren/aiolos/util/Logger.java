/*
 * Sends SDK messages to logcat under the single tag Aiolos; the debug check reads AiolosConfig on
 * every call, so toggling it takes effect at once.
 */
package com.jalnoren.aiolos.util;

import android.util.Log;

import com.jalnoren.aiolos.AiolosConfig;

/**
 * SDK 日志，调试模式下输出；警告总是输出
 */
public class Logger {

    private static final String TAG = "Aiolos";

    private static boolean enabled() {
        return AiolosConfig.getInstance().isDebug();
    }

    public static void log(String msg) {
        if (enabled()) {
            Log.d(TAG, msg);
        }
    }

    public static void log(String tag, String msg) {
        // tag and msg are joined with no separator.
        log(tag + msg);
    }

    public static void debug(String msg) {
        log(msg);
    }

    public static void i(String msg) {
        if (enabled()) {
            Log.i(TAG, msg);
        }
    }

    public static void w(String tag, String msg) {
        Log.w(TAG, tag + msg);
    }
}
