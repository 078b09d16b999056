/*
 * Single no-argument callback; it carries no data about the opened database.
 */
package com.jalnoren.aiolos.interfaces;

/**
 * 数据库打开完成的监听
 */
public interface ReadyListener {

    void onReady();
}
