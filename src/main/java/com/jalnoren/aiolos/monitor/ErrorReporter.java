/*
 * Formats status and error text into Logger.log lines, so these reports appear only when debug
 * logging is on and go nowhere else.
 */
package com.jalnoren.aiolos.monitor;

import com.jalnoren.aiolos.util.Logger;

/**
 * 描述：上报流程的错误与状态监控，写入日志
 */
public class ErrorReporter {

    /**
     * 记录错误码及错误信息
     */
    public static void reportError(String code, String message) {
        Logger.log("【监控】:error " + code + " = " + message);
    }

    /**
     * 记录上报状态
     */
    public static void reportStatus(String status) {
        Logger.log("【监控】:status = " + status);
    }
}
