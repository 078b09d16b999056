package com.jalnoren.aiolos.interfaces;

/**
 * 在后台线程执行的任务
 */
public interface BackgroundTask extends Runnable {
}
