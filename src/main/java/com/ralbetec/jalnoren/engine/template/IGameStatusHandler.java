/*
 * Single-method listener that receives one game status string per call.
 */
package com.ralbetec.jalnoren.engine.template;

/**
 * 游戏状态回调，status 取 GameStatus 中的常量
 */
public interface IGameStatusHandler {
    void gameStatus(String status);
}
