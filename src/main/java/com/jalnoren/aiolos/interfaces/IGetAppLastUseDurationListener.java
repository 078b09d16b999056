/*
 * Single-method listener that is handed one long value per call.
 */
package com.jalnoren.aiolos.interfaces;

/**
 * 接收上次累计的前台时长（毫秒）
 */
public interface IGetAppLastUseDurationListener {

    void receive(long duration);
}
