/*
 * Claims every key, null included, for both the module and the cross-module memory.
 */
package com.jalnoren.aiolos.pojo;

/**
 * "parent" 模块：记录所有 key，并跨模块记住
 */
public class ParentBean extends ModuleBean {

    @Override
    public boolean csBelong(String key) {
        return true;
    }

    @Override
    public boolean csBelongMemory(String key) {
        return true;
    }
}
