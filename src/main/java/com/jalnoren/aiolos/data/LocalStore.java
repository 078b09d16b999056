/*
 * Singleton front for small locally cached values, each kept by its own entry object: the header
 * data from device init, the push token, and the token's platform as an Integer. Every accessor
 * passes straight through; clearToken stores null for the token but keeps its platform.
 */
package com.jalnoren.aiolos.data;

import com.jalnoren.aiolos.data.entries.HeaderDataItem;
import com.jalnoren.aiolos.data.entries.OpenIdItem;
import com.jalnoren.aiolos.data.entries.PushTokenItem;
import com.jalnoren.aiolos.data.entries.PushTokenPlatformItem;

/**
 * 本地缓存：设备初始化返回的头部数据（合并后的缓存数据）与推送 token。
 */
public class LocalStore {

    private static final LocalStore instance = new LocalStore();

    private final HeaderDataItem headerData = new HeaderDataItem();
    private final OpenIdItem openId = new OpenIdItem();
    private final PushTokenItem pushToken = new PushTokenItem();
    private final PushTokenPlatformItem pushTokenPlatform = new PushTokenPlatformItem();

    private LocalStore() {
    }

    public static LocalStore getInstance() {
        return instance;
    }

    /**
     * 设备初始化数据（头部数据），请求头会合并它
     */
    public String getCacheData() {
        return headerData.get();
    }

    public void setCacheData(String data) {
        headerData.set(data);
    }

    public String getToken() {
        return pushToken.get();
    }

    public void setToken(String token) {
        pushToken.set(token);
    }

    /**
     * @return token 平台，-1 表示未知
     */
    public int getTokenType() {
        Integer type = pushTokenPlatform.get();
        // Nothing stored yields null, read here as -1, the same value markTokenForRetry writes, so
        // both look unknown to callers.
        return type == null ? -1 : type;
    }

    public void setTokenType(int type) {
        pushTokenPlatform.set(type);
    }

    public void clearToken() {
        pushToken.set(null);
    }

    /**
     * 提交失败后清除 token 平台，下次提交时视为有变化
     */
    public void markTokenForRetry() {
        pushTokenPlatform.set(-1);
    }
}
