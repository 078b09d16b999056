/*
 * Callers get the shared BBUnityEngine instance for type 1 and null for every other type, so they
 * must handle null.
 */
package com.ralbetec.jalnoren.engine;

import com.ralbetec.jalnoren.engine.template.IEngine;
import com.ralbetec.jalnoren.unity.BBUnityEngine;

/**
 * 引擎工厂：1 为 Unity 引擎，其他类型没有引擎
 */
public class EngineFactory {

    public static IEngine getEngine(int engineType) {
        if (engineType == 1) {
            return BBUnityEngine.getInstance();
        }
        return null;
    }
}
