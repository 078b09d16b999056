package com.ralbetec.jalnoren.engine.template;

/**
 * 需要处理全部游戏状态的 GameStatusHandler
 */
public abstract class FullGameStatusHandler extends GameStatusHandler {
}
