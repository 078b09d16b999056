/*
 * Thin typed wrappers that hand tasks to the single ExecutorHelper thread, so immediate and
 * delayed tasks share one queue.
 */
package com.jalnoren.aiolos.util;

import com.jalnoren.aiolos.interfaces.BackgroundTask;
import com.jalnoren.aiolos.interfaces.DelayedTask;

/**
 * 在 SDK 的后台线程上执行任务
 */
public class Threads {

    public static void execute(BackgroundTask task) {
        ExecutorHelper.getInstance().execute(task);
    }

    public static void postDelayed(DelayedTask task, long delayMillis) {
        ExecutorHelper.getInstance().schedule(task, delayMillis);
    }
}
