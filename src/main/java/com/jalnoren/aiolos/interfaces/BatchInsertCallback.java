/*
 * Reports a batch insert either as a count with elapsed time or as a failure.
 */
package com.jalnoren.aiolos.interfaces;

/**
 * 批量插入结果回调
 */
public interface BatchInsertCallback {

    /**
     * @param count 插入的条数
     * @param time  耗时（毫秒）
     */
    void onSuccess(int count, long time);

    void onFailure();
}
