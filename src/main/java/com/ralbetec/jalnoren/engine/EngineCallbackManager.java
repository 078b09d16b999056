package com.ralbetec.jalnoren.engine;

import android.text.TextUtils;
import android.util.Log;

import com.ralbetec.android.base.util.L;
import com.ralbetec.jalnoren.engine.template.IEngine;

/**
 * 游戏引擎回调
 */
public class EngineCallbackManager {
    private static final String  GAME_CALLBACK_LOADGAME   = "LoadGame";
    private static final String  GAME_CALLBACK_STARTGAME  = "StartGame";
    private static final String  GAME_CALLBACK_EXITGAME   = "ExitGame";
    private static final String  ACTION_TYPE              = "CommonAction";//共用 actiontype

    public static void loadGame() {
        gameCallback(ACTION_TYPE, GAME_CALLBACK_LOADGAME);
    }

    public static void loadGame(String gameConfig) {
        gameCallback(ACTION_TYPE, GAME_CALLBACK_LOADGAME, gameConfig);
    }

    public static void startGame() {
        // While a splash is pending, this call only ends the splash (END_SPLASH is sent once and
        // the flag is cleared). StartGame is not sent, so a later call is needed to send it.
        if (EngineHelper.needEndSplash()) {
            EngineHelper.checkEndSplash();
        } else {
            gameCallback(ACTION_TYPE, GAME_CALLBACK_STARTGAME);
        }
    }

    public static void existGame() {
        gameCallback(ACTION_TYPE, GAME_CALLBACK_EXITGAME);
    }

    public static void loadGame(int engineType) {
        gameCallback(engineType, ACTION_TYPE, GAME_CALLBACK_LOADGAME);
    }

    public static void loadGame(int engineType, String gameConfig) {
        // The config is stored for EngineHelper.getGameConfig() before dispatch. The overload
        // without engineType does not store it.
        EngineHelper.setGameConfig(gameConfig);
        gameCallback(engineType, ACTION_TYPE, GAME_CALLBACK_LOADGAME, gameConfig);
    }

    public static void startGame(int engineType) {
        if (EngineHelper.needEndSplash()) {
            EngineHelper.checkEndSplash();
        } else {
            gameCallback(engineType, ACTION_TYPE, GAME_CALLBACK_STARTGAME);
        }
    }

    public static void existGame(int engineType) {
        gameCallback(engineType, ACTION_TYPE, GAME_CALLBACK_EXITGAME);
    }

    /**
     * ================================android Unity 兼容方法==============================
     */
    /**
     * unity callback 转 json
     *
     * @param actionType 类型
     */
    public static void gameCallback(String actionType) {
        // Overloads without engineType pass 0, which sends the callback to both engine 1 and
        // engine 2.
        gameCallback(0, actionType);
    }

    /**
     * unity callback 转 json
     *
     * @param actionType 类型
     * @param action     动作
     */
    public static void gameCallback(String actionType, String action) {
        gameCallback(0, actionType, action);
    }

    /**
     * unity callback 转 json
     *
     * @param actionType 类型
     * @param action     动作
     * @param params     参数
     */
    public static void gameCallback(String actionType, String action, String params) {
        gameCallback(0, actionType, action, params);
    }
    /***************************end*****************************/
    //unity下回调函数

    /**
     * unity callback 转 json
     *
     * @param engineType 引擎类型，0 表示全部引擎
     * @param actionType 类型
     */
    public static void gameCallback(int engineType, String actionType) {
        gameCallback(engineType, actionType, null);
    }

    /**
     * unity callback 转 json
     *
     * @param engineType 引擎类型，0 表示全部引擎
     * @param actionType 类型
     * @param action     动作
     */
    public static void gameCallback(int engineType, String actionType, String action) {
        gameCallback(engineType, actionType, action, null);
    }

    /**
     * unity callback 转 json
     *
     * @param engineType 引擎类型，0 表示全部引擎
     * @param actionType 类型
     * @param action     动作
     * @param params     参数
     */
    public static void gameCallback(int engineType, String actionType, String action, String params) {
        // An empty actionType drops the call with only a log, and no engine is called. A null or
        // empty action or params is allowed and is left out of the JSON.
        if (TextUtils.isEmpty(actionType)) {
            Log.e(EngineHelper.TAG, "gameCallback 参数不能为空");
            return;
        }

        // For example, ("CommonAction", "LoadGame", null) gives
        // {"actionType":"CommonAction","action":"LoadGame"}.
        String actionStr = EngineHelper.createActionStr(actionType, action, params);

        L.d(EngineHelper.TAG, "gameCallback" ,actionStr);
        commonGameCallback(engineType, actionStr);
    }

    /**
     * 通用回调，
     *
     * @param engineType 类型，0 时回调引擎 1 和 2
     * @param params     动作
     */
    private static void commonGameCallback(int engineType, String params) {
        // 0 sends to engine 1 and then engine 2. Any other value goes only to that engine.
        if (engineType == 0) {
            commonGameCallbackImpl(1, params);
            commonGameCallbackImpl(2, params);
        } else {
            commonGameCallbackImpl(engineType, params);
        }
    }

    private static void commonGameCallbackImpl(int engineType, String params) {
        // A missing engine is skipped and exceptions are swallowed here, so a failure in engine 1
        // does not stop the call to engine 2.
        try {
            IEngine engine = EngineFactory.getEngine(engineType);
            if (engine == null) {
                return;
            }
            engine.commonGameCallback(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
