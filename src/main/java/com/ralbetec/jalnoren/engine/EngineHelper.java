/*
 * Holds the process-wide splash flag and game config, and builds the JSON text sent to engines.
 * startSplash sets the flag and broadcasts EngineStart; while the flag is set, the callback
 * manager's startGame goes to checkEndSplash instead, which clears it and sends one END_SPLASH
 * action, so each splash is ended once.
 */
package com.ralbetec.jalnoren.engine;

import android.text.TextUtils;

import com.ralbetec.jalnoren.engine.constants.GameStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class EngineHelper {
    public static final String TAG = "EngineManager";

    private static boolean needEndSplash;
    private static String mGameConfig;

    public static void setGameConfig(String gameConfig) {
        mGameConfig = gameConfig;
    }

    public static void checkEndSplash() {
        if (needEndSplash) {
            needEndSplash = false;
            EngineCallbackManager.gameCallback("END_SPLASH");
        }
    }

    public static boolean needEndSplash() {
        return needEndSplash;
    }

    public static String getGameConfig() {
        return mGameConfig;
    }

    public static void startSplash() {
        needEndSplash = true;
        EngineMessageManager.dispatchGameStatus(GameStatus.EngineStart);
    }

    /**
     * @param status 1: 游戏开始, 2: 游戏退出
     */
    public static void gameStatus(int status) {
        if (status == 1) {
            EngineMessageManager.dispatchGameStatus(GameStatus.GameStart);
        } else if (status == 2) {
            EngineMessageManager.dispatchGameStatus(GameStatus.GameExit);
        }
    }

    /**
     * Only actionType is always written; a null or empty action or params is left out, so
     * ("CommonAction", "LoadGame", null) gives an object with just actionType and action. On a
     * JSON error the result is an empty string.
     */
    public static String createActionStr(String actionType, String action, String params) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("actionType", actionType);
            if (!TextUtils.isEmpty(action)) {
                jsonObject.put("action", action);
            }
            if (!TextUtils.isEmpty(params)) {
                jsonObject.put("params", params);
            }

            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }
}
