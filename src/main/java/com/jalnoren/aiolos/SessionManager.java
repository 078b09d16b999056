/*
 * Singleton holding the current session id, which refreshSession replaces with a new UUID from
 * DeviceInfo; Aiolos.init calls it once per init. getTrustManagers returns whatever
 * HttpManager.createTrustManagers builds.
 */
package com.jalnoren.aiolos;

import com.jalnoren.aiolos.net.HttpManager;
import com.jalnoren.aiolos.util.DeviceInfo;

import javax.net.ssl.TrustManager;

/**
 * 会话：当前会话 id，以及网络请求使用的证书校验
 */
public class SessionManager {

    private static final SessionManager instance = new SessionManager();
    /** 当前会话 id，refreshSession 前为 "" */
    private String sessionId = "";

    private SessionManager() {
    }

    public static synchronized SessionManager getInstance() {
        return instance;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * 开始新的会话
     */
    public void refreshSession() {
        sessionId = DeviceInfo.generateUuid();
    }

    public TrustManager[] getTrustManagers() {
        return HttpManager.getInstance().createTrustManagers();
    }
}
