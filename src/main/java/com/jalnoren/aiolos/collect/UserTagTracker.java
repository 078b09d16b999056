/*
 * Stores user tag values in preferences and builds them into a report object. addTag and addTags
 * accept only keys from a fixed list and only non-empty values, writing each through PrefsUtils.
 * buildTagData creates a new UserTagBean over the same key list and returns its data, and
 * clearCache releases that bean. The single instance is created eagerly and reached through
 * getInstance.
 */
package com.jalnoren.aiolos.collect;

import android.text.TextUtils;

import com.jalnoren.aiolos.pojo.UserTagBean;
import com.jalnoren.aiolos.util.Logger;
import com.jalnoren.aiolos.util.PrefsUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 描述：新版用户标签统计
 */
public class UserTagTracker {

    private static final UserTagTracker instance = new UserTagTracker();
    /**
     * Set by buildTagData and cleared by clearCache; null before the first build.
     */
    private UserTagBean tagBean;

    public static UserTagTracker getInstance() {
        return instance;
    }

    /**
     * Builds and logs a new list with the same four accepted keys on every call; both addTags and
     * buildTagData read it.
     */
    private List<String> localKeys() {
        List<String> keyList = new ArrayList<>();
        keyList.add("key1");
        keyList.add("key2");
        keyList.add("key3");
        keyList.add("key4");
        Logger.log("【新版用户标签】:本地key列表:" + new Gson().toJson(keyList));
        return keyList;
    }

    /**
     * 添加标签
     */
    public void addTag(String key, String value) {
        // A non-empty pair is wrapped in a one-entry map, so it goes through the same key check as
        // addTags.
        if (TextUtils.isEmpty(key)) {
            return;
        }
        if (TextUtils.isEmpty(value)) {
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        addTags(map);
    }

    /**
     * 构建标签数据
     */
    public JSONObject buildTagData() {
        List<String> keyList = localKeys();
        if (keyList.isEmpty()) {
            return null;
        }
        // Each build replaces tagBean with a new bean, so nothing from a previous build is reused.
        tagBean = new UserTagBean();
        tagBean.processMapData(keyList);
        return tagBean.getData();
    }

    /**
     * 添加标签
     */
    public void addTags(Map<String, String> map) {

        if (null == map) {
            return;
        }
        if (map.isEmpty()) {
            return;
        }
        List<String> keyList = localKeys();
        if (keyList.isEmpty()) {
            Logger.log("【新版用户标签】:没有获取到key列表");
            return;
        }
        // Entries are handled one by one: an unknown key or an empty value is logged and skipped
        // while the rest are still stored, so {key1:a, other:b} stores only key1.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();
            if (keyList.contains(key)) {
                String value = entry.getValue();
                if (!TextUtils.isEmpty(value)) {
                    PrefsUtils.setString(key, value);
                } else {
                    Logger.log("【新版用户标签】:value为空!!!");
                }
            } else {
                Logger.log("【新版用户标签】:不存在的key:" + key);
            }

        }
    }

    /**
     * 清空缓存
     */
    public void clearCache() {
        // Dropping the reference after clearing means the next buildTagData starts from a new
        // bean.
        if (tagBean != null) {
            tagBean.clearCache();
            tagBean = null;
        }
    }

    public void release() {
    }

}
