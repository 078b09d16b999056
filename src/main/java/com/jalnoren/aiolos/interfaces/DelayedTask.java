package com.jalnoren.aiolos.interfaces;

/**
 * 延时执行的任务
 */
public interface DelayedTask extends Runnable {
}
