package com.jalnoren.aiolos.interfaces;

/**
 * 删除完成回调
 */
public interface DeleteCallback {

    /**
     * @param deleteTime 删除完成的时间（毫秒）
     */
    void onDeleted(long deleteTime);
}
