/*
 * Holds one static executor with a single daemon thread that runs both immediate and delayed
 * tasks, so a long task holds back everything queued behind it.
 */
package com.jalnoren.aiolos.util;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * SDK 唯一的后台线程，任务按提交顺序执行
 */
public class ExecutorHelper {

    private static final ExecutorHelper instance = new ExecutorHelper();

    private final ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(1, r -> {
        Thread thread = new Thread(r, "aiolos-worker");
        thread.setDaemon(true);
        return thread;
    });

    public static ExecutorHelper getInstance() {
        return instance;
    }

    public void execute(Runnable runnable) {
        // ScheduledThreadPoolExecutor runs execute as a zero-delay schedule, so a task's exception
        // is kept in the unused future and later tasks still run.
        executor.execute(runnable);
    }

    public void schedule(Runnable runnable, long delayMillis) {
        executor.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
    }
}
