/*
 * Single callback; the tag lets one receiver tell which class ended the flow.
 */
package com.jalnoren.aiolos.interfaces;

/**
 * 上报流程结束的回调，tag 为结束者的类名
 */
public interface ResultCallback {

    void onFinish(String tag);
}
