/*
 * Engine contract; gameCallback addresses a message by request key or by service name plus action,
 * with an optional JSON body.
 */
package com.ralbetec.jalnoren.engine.template;

import android.content.Context;

/**
 * 游戏引擎：创建引擎视图，给游戏层发送消息
 */
public interface IEngine {
    BaseEngineView createEngineView(Context context);

    void gameCallback(String requestKey);

    void gameCallback(String requestKey, String json);

    void gameCallback(String serviceName, String action, String json);

    void commonGameCallback(String msg);
}
