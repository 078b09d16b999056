/*
 * Reads tag values for the given keys from PrefsUtils into one JSON object, and after upload
 * clears exactly those keys; processMapData must run first.
 */
package com.jalnoren.aiolos.pojo;

import android.text.TextUtils;

import com.jalnoren.aiolos.util.PrefsUtils;

import java.util.Iterator;
import java.util.List;

import lombok.Getter;

import org.json.JSONObject;

/**
 * 新版用户标签：本地 key 中已设置的值
 */
public class UserTagBean {
    /** 有值的标签，没有时为 null */
    @Getter
    private JSONObject data;

    /**
     * 读取每个 key 存下的值
     */
    public void processMapData(List<String> keyList) {
        JSONObject tags = new JSONObject();
        try {
            // A null list or a failing put throws into the catch below, keeping the tags gathered
            // so far.
            for (String key : keyList) {
                String value = PrefsUtils.getString(key, "");
                if (!TextUtils.isEmpty(value)) {
                    tags.put(key, value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        data = tags.length() > 0 ? tags : null;
    }

    /**
     * 上报成功后删除已上报的标签
     */
    public void clearCache() {
        // data is not reset, so repeating clearCache removes the same keys again, including any
        // value written under them since processMapData.
        if (data != null) {
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                PrefsUtils.removeKey(keys.next());
            }
        }
    }
}
