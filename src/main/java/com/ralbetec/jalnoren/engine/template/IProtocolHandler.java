/*
 * Handles the data of one openProtocol call and returns a string result.
 */
package com.ralbetec.jalnoren.engine.template;

/**
 * openProtocol 协议处理器，返回值回给引擎
 */
public interface IProtocolHandler {
    String dispatchProtocol(String protocolData);
}
