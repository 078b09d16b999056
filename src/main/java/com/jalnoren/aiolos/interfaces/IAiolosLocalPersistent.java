/*
 * Typed key-value store with get and put pairs for boolean, float, int, long and String; each
 * getter takes a default value, and remove and clearAll return a boolean result.
 */
package com.jalnoren.aiolos.interfaces;

/**
 * 本地键值存储接口，由 PersistentFactory 创建的实现（MmkvStorage）提供。
 */
public interface IAiolosLocalPersistent {

    boolean clearAll();

    boolean contains(String key);

    boolean getBoolean(String key, boolean defaultValue);

    float getFloat(String key, float defaultValue);

    int getInt(String key, int defaultValue);

    long getLong(String key, long defaultValue);

    String getString(String key, String defaultValue);

    void putBoolean(String key, boolean value);

    void putFloat(String key, float value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putString(String key, String value);

    boolean remove(String key);
}
