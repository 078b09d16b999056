/*
 * Each call builds a new MmkvStorage for the name; no instance is cached or shared between calls.
 */
package com.jalnoren.aiolos.data.storage;

import com.jalnoren.aiolos.interfaces.IAiolosLocalPersistent;

/**
 * 创建本地持久化实现
 */
public class PersistentFactory {

    /**
     * @param name 存储名称，同名的旧 SharedPreferences 文件会被导入一次
     */
    public IAiolosLocalPersistent create(String name) {
        return new MmkvStorage(name);
    }
}
