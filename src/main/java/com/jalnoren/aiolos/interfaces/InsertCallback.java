/*
 * Two-way outcome for one insert, success or failure, with no payload.
 */
package com.jalnoren.aiolos.interfaces;

/**
 * 单条插入结果回调
 */
public interface InsertCallback {

    void onSuccess();

    void onFailure();
}
