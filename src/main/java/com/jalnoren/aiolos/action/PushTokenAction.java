/*
 * Contract for uploading a push token together with its numeric type.
 */
package com.jalnoren.aiolos.action;

/**
 * 推送Token上报
 */
public interface PushTokenAction {

    void uploadToken(String token, int tokenType);

    String getToken();

    int getTokenType();
}
