/*
 * Single no-argument callback with no result data passed.
 */
package com.jalnoren.aiolos.interfaces;

/**
 * 会话时长上报结束的监听
 */
public interface SessionListener {

    void onComplete();
}
