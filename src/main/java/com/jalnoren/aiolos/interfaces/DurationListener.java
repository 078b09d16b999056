/*
 * Single no-argument callback; the listener gets no data with the notice.
 */
package com.jalnoren.aiolos.interfaces;

/**
 * 设备报道一次结束的监听
 */
public interface DurationListener {

    void onDuration();
}
