/*
 * Turns a status string from the message manager into calls on abstract lifecycle hooks that
 * subclasses implement.
 */
package com.ralbetec.jalnoren.engine.template;

import android.text.TextUtils;

import com.ralbetec.jalnoren.engine.constants.GameStatus;

/**
 * 游戏状态处理器
 */

public abstract class GameStatusHandler implements IGameStatusHandler{
    @Override
    public void gameStatus(String status) {
        // A null or empty status is ignored.
        if (TextUtils.isEmpty(status)) {
            return;
        }

        // Exceptions from a hook are caught and printed here, so they never reach the message
        // manager's loop.
        try {
            // Matches on the GameStatus string values, so "2" calls gameStart; IntoGame,
            // LeaveWelcomeScene, BackToWelcomeScene, GoBackToHomePage and unknown values fall to
            // default and are ignored.
            switch (status) {
                case GameStatus.EngineStart: //引擎开始
                    engineStart();
                    break;
                case GameStatus.GameLoaded: //加载成功
                    gameLoaded();
                    break;
                case GameStatus.GameStart: //游戏开始
                    gameStart();
                    break;
                case GameStatus.GameExit: //游戏结束
                    gameExit();
                    break;
                case GameStatus.GameCompleted: //游戏完成
                    gameCompleted();
                    break;
                case GameStatus.GameDestroy: //游戏销毁
                    gameDestroy();
                    break;
            default:
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 引擎开始
     */
    public abstract void engineStart();

    /**
     * 游戏资源加载完毕
     */
    public abstract void gameLoaded();

    /**
     * 主逻辑开始，启动游戏的主要逻辑，场景（视图）已经显示
     */
    public abstract void gameStart();

    /**
     * 游戏退出。离开游戏
     */
    public abstract void gameExit();

    /**
     * 游戏完成。通常是游戏在一定条件下主动停止介绍(如词语游戏的排行榜)
     */
    public abstract void gameCompleted();

    /**
     * 游戏销毁。游戏界面已经从窗口上去除之后，通常是因为生命周期或者是受动而销毁
     */
    public abstract void gameDestroy();
}
