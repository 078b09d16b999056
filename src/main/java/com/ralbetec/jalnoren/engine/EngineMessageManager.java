/*
 * Routes string messages from the engine side by key to app handlers and returns a text reply. Key
 * gameStatus fans the status out to every registered status handler, openProtocol goes to the
 * single protocol handler, and any other non-empty key goes to the single custom handler. Handlers
 * live in static fields, so registration is process-wide, and isEngineStarted lets a handler added
 * after the first status dispatch still receive engineStart.
 */
package com.ralbetec.jalnoren.engine;

import android.text.TextUtils;

import com.ralbetec.android.base.util.L;
import com.ralbetec.jalnoren.engine.template.GameStatusHandler;
import com.ralbetec.jalnoren.engine.template.ICustomMessageHandler;
import com.ralbetec.jalnoren.engine.template.IGameStatusHandler;
import com.ralbetec.jalnoren.engine.template.IProtocolHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EngineMessageManager {

    public static final    String EVENT_GAME_STATUS    = "gameStatus";
    public static final    String EVENT_OPEN_PROTOCOL  = "openProtocol";

    private static List<IGameStatusHandler> gameStatusHandlerList = new CopyOnWriteArrayList<>();
    private static IProtocolHandler         protocolHandler;
    private static ICustomMessageHandler    customMessageHandler;
    private static boolean isEngineStarted = false;

    /**
     * Never returns null: a null dispatch result, as from an empty key, a status or custom
     * message, or a missing protocol handler, becomes an empty string.
     */
    public static final String sendMessage(String key, String message) {
        L.d("EngineMessageManager"," 收到消息  key:"+key + " msg:" +message);
        String result = dispatchMessage(key, message);
        if (result == null) {
            result = "";
        }
        L.d("EngineMessageManager"," 收到消息  key:"+key + " msg:" +message , "消息结果:"+result);
        return result;
    }

    private static String dispatchMessage(String key, String message) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }

        //1.gameStatus
        if (TextUtils.equals(EVENT_GAME_STATUS, key)) {
            return dispatchGameStatus(message);
        }

        //2.openProtocol 协议
        if (TextUtils.equals(EVENT_OPEN_PROTOCOL, key)) {
            return dispatchProtocol(message);
        }

        //3.自定义消息
        return dispatchCustomMessage(key, message);
    }

    public static String dispatchGameStatus(String status) {
        // Set on any status and before the empty check, so it turns true even when no handler is
        // registered yet; nothing here sets it back to false.
        isEngineStarted = true;
        if (gameStatusHandlerList == null || gameStatusHandlerList.size() ==0){
            return null;
        }

        // The try wraps the whole loop, so an exception from one handler skips the handlers after
        // it for this status. The copy-on-write list lets a handler register or unregister during
        // the loop without breaking the iteration.
        try {
            for (IGameStatusHandler handler : gameStatusHandlerList) {
                if (handler == null) {
                    continue;
                }

                handler.gameStatus(status);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private static String dispatchProtocol(String protocolData) {
        try {
            if (protocolHandler != null) {
                return protocolHandler.dispatchProtocol(protocolData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    private static String dispatchCustomMessage(String key, String message) {
        try {
            if (customMessageHandler != null) {
                customMessageHandler.dispatchMessage(key,message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static void setProtocolHandler(IProtocolHandler handler){
        protocolHandler =handler;
    }

    public static void setCustomMessageHandler(ICustomMessageHandler handler){
        customMessageHandler =handler;
    }
    //增加多个回调
    public static void addGameStatusHandler(GameStatusHandler handler){
        if (handler==null || gameStatusHandlerList.contains(handler)){
            return;
        }
        gameStatusHandlerList.add(handler);
        // A late handler is caught up with engineStart at once, and that call may itself dispatch
        // further statuses to every handler.
        if(isEngineStarted){
            handler.engineStart();
        }
    }

    //解除回调
    public static void removeGameStatusHandler(GameStatusHandler handler){
        if(handler==null){
            return;
        }
        gameStatusHandlerList.remove(handler);
    }
}
