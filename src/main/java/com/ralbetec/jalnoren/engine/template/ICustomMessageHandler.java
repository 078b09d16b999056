/*
 * Handles one keyed custom message and returns a string reply.
 */
package com.ralbetec.jalnoren.engine.template;

/**
 * 自定义消息处理器
 */
public interface ICustomMessageHandler {
    String dispatchMessage(String key, String message);
}
