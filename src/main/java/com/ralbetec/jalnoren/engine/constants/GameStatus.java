package com.ralbetec.jalnoren.engine.constants;

/**
 * 游戏状态常量类
 */

public interface GameStatus {
    /**
     * 引擎开始
     */
    String EngineStart  = "0";
    /**
     * 游戏资源加载完毕，游戏的场景还没真正运行
     */
    String GameLoaded   = "1";
    /**
     * 游戏开始，启动游戏的主要逻辑，场景（视图）已经显示
     */
    String GameStart    = "2";
    /**
     * 开始游戏  即进入欢迎页。
     */
    String IntoGame     = "3";
    /**
     * 离开欢迎页  即点击了 开始游戏，但是游戏的逻辑和界面应该没有实际显示，
     * 例如：提示用户点击虚拟手柄，请点击手柄开始游戏。
     */
    String LeaveWelcomeScene = "4";
    /**
     * 返回到欢迎页   从游戏中点击退出到欢迎页
     */
    String BackToWelcomeScene = "5";
    /**
     * 返回到主页   点退出到更多主页
     */
    String GoBackToHomePage   = "6";
    /**
     * 游戏退出。停止游戏的主要逻辑，场景（视图）已离开窗口
     */
    String GameExit = "10";
    /**
     * 游戏完成。通常是游戏在一定条件下主动停止介绍(如词语游戏的排行榜)
     */
    String GameCompleted = "11";
    /**
     * 游戏销毁。游戏界面已经从窗口上去除之后，通常是因为生命周期或者是受动而销毁
     */
    String GameDestroy = "100";
}
