/*
 * Base for a module stay record: subclasses say which keys belong, and writeModuleCache appends
 * the times and the key-to-sprite map as one JSON line.
 */
package com.jalnoren.aiolos.pojo;

import android.content.Context;

import com.jalnoren.aiolos.util.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.json.JSONObject;

/**
 * 模块停留时长，关闭时写为缓存文件中的一行
 */
@Getter
@Setter
public abstract class ModuleBean {
    private long enterTime;
    private long exitTime;
    private long duration;
    /**
     * playing is not written by writeModuleCache.
     */
    private boolean playing;
    /** 模块内 key 对应的 sprite */
    private Map<String, String> csToCs = new HashMap<>();

    /**
     * key 是否属于本模块
     */
    public abstract boolean csBelong(String key);

    /**
     * key 是否需要跨模块记住
     */
    public abstract boolean csBelongMemory(String key);

    public void putCStoCSMap(String key, String spriteName) {
        // A repeated key replaces its earlier sprite.
        csToCs.put(key, spriteName);
    }

    public void putMemoryCStoCSMap(Map<String, String> memory) {
        // Null adds nothing; keys already present take the memory map's sprite.
        if (memory != null) {
            csToCs.putAll(memory);
        }
    }

    /**
     * 写入一行：{"ent":进入时间,"ext":退出时间,"dur":时长,"cs":{key:sprite}}
     */
    public void writeModuleCache(Context context, File cacheFile) {
        if (context == null || cacheFile == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("ent", enterTime);
            json.put("ext", exitTime);
            // dur is written as stored, not derived: ent 1000 and ext 4000 still write whatever
            // duration holds.
            json.put("dur", duration);
            json.put("cs", new JSONObject(csToCs));
            FileUtils.appendLine(cacheFile, json.toString(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
