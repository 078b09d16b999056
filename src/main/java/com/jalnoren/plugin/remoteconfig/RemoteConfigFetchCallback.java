/*
 * One-method callback telling whether a remote config sync succeeded.
 */
package com.jalnoren.plugin.remoteconfig;

/**
 * 同步完成回调
 */
public interface RemoteConfigFetchCallback {
    void onFetchComplete(boolean success);
}
