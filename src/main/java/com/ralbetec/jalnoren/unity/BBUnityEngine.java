/*
 * Bridges the native side to a Unity game through one shared IEngine instance. createEngineView
 * builds the Unity-backed view, and each callback method forwards a key and a payload through
 * UnitySendMessage to the Unity object named NativePluginEventHandler, which runs the method named
 * by the key on that object.
 */
package com.ralbetec.jalnoren.unity;

import android.content.Context;

import com.ralbetec.android.base.util.L;
import com.ralbetec.jalnoren.engine.template.BaseEngineView;
import com.ralbetec.jalnoren.engine.template.IEngine;
import com.unity3d.player.UnityPlayer;

public class BBUnityEngine implements IEngine {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and all callers
     * share this one engine.
     */
    static BBUnityEngine engine = new BBUnityEngine();

    public static BBUnityEngine getInstance() {
        return engine;
    }

    @Override
    public BaseEngineView createEngineView(Context context) {
        return new UnityContentView(context);
    }

    @Override
    public void gameCallback(String requestKey) {
        L.d("EngineMessageManager", " 给游戏层发送消息  key:" + requestKey);
        // With no payload, the message argument is the empty string.
        UnityPlayer.UnitySendMessage("NativePluginEventHandler", requestKey, "");
    }

    @Override
    public void gameCallback(String requestKey, String json) {
        L.d("EngineMessageManager", " 给游戏层发送消息  key:" + requestKey + " msg:" + json);
        UnityPlayer.UnitySendMessage("NativePluginEventHandler", requestKey, json);
    }

    @Override
    public void gameCallback(String serviceName, String action, String json) {
        L.d("EngineMessageManager", " 给游戏层发送消息  key:" + serviceName + " msg:" + json);
        UnityPlayer.UnitySendMessage("NativePluginEventHandler", serviceName, json);
    }

    @Override
    public void commonGameCallback(String msg) {
        // The method name is fixed to U3D_NCI, so the game can tell these messages apart only by
        // the content of msg.
        UnityPlayer.UnitySendMessage("NativePluginEventHandler", "U3D_NCI", msg);
    }
}
