/*
 * Single-method callback that receives the promote data as a JSON string.
 */
package com.jalnoren.aiolos.interfaces;

/**
 * 设备初始化报道成功的通知，参数为推广信息 JSON（无推广地址时为 ""）
 */
public interface IDeviceInitCallback {

    void onSuccess(String promoteData);
}
