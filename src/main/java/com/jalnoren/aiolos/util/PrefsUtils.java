package com.jalnoren.aiolos.util;

import android.content.Context;
import android.text.TextUtils;

import com.jalnoren.aiolos.data.storage.PersistentFactory;
import com.jalnoren.aiolos.interfaces.IAiolosLocalPersistent;

/**
 * 本地持久化工具类，提供字符串、整数、布尔等类型的存取。
 */
public class PrefsUtils {

    /** 持久化实现，由 PersistentFactory 以名称 "jalnoren_aiolos" 创建。 */
    private static IAiolosLocalPersistent prefs;

    // 静态代码块：实例化Prefs
    static {
        // Static initialisers run once at class load, so the store exists before any method is
        // called. The null check always passes here.
        if (prefs == null)
            prefs = new PersistentFactory().create("jalnoren_aiolos");
    }

    private static IAiolosLocalPersistent getPrefs() {
        // Every accessor shares this single store whatever context is passed; the context only
        // gates the call.
        return prefs;
    }

    /**
     * 存储字符串（经 Codec 编码）。
     *
     * @param key   键
     * @param value 值
     */
    public static void setString(String key, String value) {
        // Empty values are ignored, so setting "" cannot clear a key; removeKey does that.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) return;
        // AppInfo.getContext stays null until AppInfo.getApplication has run. Until then every
        // global-context write is dropped and every read returns def.
        setStringIn(AppInfo.getContext(), key, value);
    }

    /**
     * 删除指定 key。
     *
     * @param key 键
     */
    public static void removeKey(String key) {
        // Unlike the other methods, this needs no context and works before one is loaded.
        getPrefs().remove(key);
    }

    /**
     * 获取字符串（经 Codec 解码）。
     *
     * @param key 键
     * @param def 默认值
     */
    public static String getString(String key, String def) {
        if (TextUtils.isEmpty(key))
            return def;
        return getStringIn(AppInfo.getContext(), key, def);
    }

    /**
     * 存储字符串（指定 Context，经 Codec 编码）。
     *
     * @param context 上下文
     * @param key     键
     * @param value   值
     */
    public static void setStringIn(Context context, String key, String value) {
        if (context == null || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) return;
        // Strings are encoded on write and decoded on read, so values under these keys must go
        // through setString and getString to round-trip.
        value = Codec.encode(value);
        getPrefs().putString(key, value);
    }

    /**
     * 获取字符串（指定 Context，经 Codec 解码）。
     *
     * @param context 上下文
     * @param key     键
     * @param def     默认值
     */
    public static String getStringIn(Context context, String key, String def) {
        if (context == null || TextUtils.isEmpty(key)) return def;
        // A missing key yields def, which is still passed through Codec.decode.
        String value = getPrefs().getString(key, def);
        return Codec.decode(value);
    }

    /**
     * 获取 int 值。
     *
     * @param context 上下文
     * @param key     键
     * @param def     默认值
     */
    public static int getInt(Context context, String key, int def) {
        if (context == null || TextUtils.isEmpty(key)) {
            return def;
        }
        // Numbers and booleans are stored without Codec encoding.
        return getPrefs().getInt(key, def);
    }

    /**
     * 存储 int 值。
     *
     * @param context 上下文
     * @param key     键
     * @param value   值
     */
    public static void setInt(Context context, String key, int value) {
        if (context == null || TextUtils.isEmpty(key)) return;
        getPrefs().putInt(key, value);
    }

    /**
     * 获取 long 值（使用全局 Context）。
     *
     * @param key 键
     * @param def 默认值
     */
    public static long getLong(String key, long def) {
        if (TextUtils.isEmpty(key))
            return def;
        return getLongIn(AppInfo.getContext(), key, def);
    }

    /**
     * 存储 long 值（使用全局 Context）。
     *
     * @param key   键
     * @param value 值
     */
    public static void setLong(String key, long value) {
        if (TextUtils.isEmpty(key)) return;
        setLongIn(AppInfo.getContext(), key, value);
    }

    /**
     * 获取 long 值（指定 Context）。
     *
     * @param context 上下文
     * @param key     键
     * @param def     默认值
     */
    public static long getLongIn(Context context, String key, long def) {
        if (context == null || TextUtils.isEmpty(key))
            return def;

        return getPrefs().getLong(key, def);
    }

    /**
     * 存储 long 值（指定 Context）。
     *
     * @param context 上下文
     * @param key     键
     * @param value   值
     */
    public static void setLongIn(Context context, String key, long value) {
        if (context == null || TextUtils.isEmpty(key)) return;
        getPrefs().putLong(key, value);
    }

    /**
     * 存储 boolean 值（使用全局 Context）。
     *
     * @param key   键
     * @param value 值
     */
    public static void setBoolean(String key, Boolean value) {
        if (TextUtils.isEmpty(key)) return;
        setBooleanIn(AppInfo.getContext(), key, value);
    }

    /**
     * 存储 boolean 值（指定 Context）。
     *
     * @param context 上下文
     * @param key     键
     * @param value   值
     */
    public static void setBooleanIn(Context context, String key, Boolean value) {
        if (context == null || TextUtils.isEmpty(key)) return;
        getPrefs().putBoolean(key, value);
    }

    /**
     * 获取 boolean 值（使用全局 Context）。
     *
     * @param key 键
     * @param def 默认值
     */
    public static boolean getBoolean(String key, boolean def) {
        if (TextUtils.isEmpty(key))
            return def;
        return getBooleanIn(AppInfo.getContext(), key, def);
    }

    /**
     * 获取 boolean 值（指定 Context）。
     *
     * @param context 上下文
     * @param key     键
     * @param def     默认值
     */
    public static boolean getBooleanIn(Context context, String key, boolean def) {
        if (context == null || TextUtils.isEmpty(key)) return def;
        return getPrefs().getBoolean(key, def);
    }
}
