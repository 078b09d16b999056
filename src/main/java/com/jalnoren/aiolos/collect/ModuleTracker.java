/*
 * Tracks how long the "parent" module stays active and stores each finished stay as one line in a
 * cache file. enterModule and enterFrontView create a ParentBean with an enter time and the
 * playing flag set. onBackground and exitModule close records: they copy in the shared
 * memoryCStoCS pairs, set exit time and duration, write the record to the cache file and drop it
 * from the map. onBackground remembers the closed module's name so that enterFrontView can start a
 * fresh record on return. init must run first, because the map and the cache file are only created
 * there.
 */
package com.jalnoren.aiolos.collect;

import com.jalnoren.aiolos.pojo.ModuleBean;
import com.jalnoren.aiolos.pojo.ParentBean;
import com.jalnoren.aiolos.util.AppInfo;
import com.jalnoren.aiolos.util.FileUtils;
import com.jalnoren.aiolos.util.Logger;
import com.jalnoren.aiolos.util.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModuleTracker {

    private static final ModuleTracker instance = new ModuleTracker();
    /**
     * Keyed by module name. Only "parent" is ever inserted, so the map holds at most one record.
     * It stays null until init, and each map-based method checks for that and does nothing.
     */
    private HashMap<String, ModuleBean> modules;
    private File cacheFile;
    private String cacheFileName = "module_parent.cache";

    private ModuleTracker() {
    }

    private void initCacheFile() {
        cacheFile = FileUtils.getFile(AppInfo.getContext(), cacheFileName);
    }

    /**
     * Set by onBackground when it closes a playing module, then read and cleared by
     * enterFrontView.
     */
    private String currentModule;
    /**
     * Shared across module records: pairs collected here by setCStoCS are copied into every record
     * that onBackground or exitModule closes.
     */
    private HashMap<String, String> memoryCStoCS = new HashMap<>();

    public synchronized static ModuleTracker getInstance() {
        return instance;
    }

    /**
     * Each module whose csBelong accepts the key gets the pair. If csBelongMemory also accepts it,
     * the pair is kept in memoryCStoCS as well. With no open module the call is dropped.
     */
    public void setCStoCS(String key, String spriteName) {
        if (modules != null && modules.size() > 0) {
            for (Map.Entry<String, ModuleBean> entry : modules.entrySet()) {
                ModuleBean moduleBean = entry.getValue();
                if (moduleBean != null) {
                    if (moduleBean.csBelong(key)) {
                        moduleBean.putCStoCSMap(key, spriteName);
                        if (moduleBean.csBelongMemory(key)) {
                            if (memoryCStoCS == null) {
                                memoryCStoCS = new HashMap<>();
                            }
                            memoryCStoCS.put(key, spriteName);
                        }
                    }
                }
            }
        }
    }

    public void onBackground() {
        long exitTime = TimeUtil.getCurrentTime();
        if (modules != null && modules.size() > 0) {
            Iterator<Map.Entry<String, ModuleBean>> iterator = modules.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ModuleBean> entry = iterator.next();
                String moduleName = entry.getKey();
                ModuleBean moduleBean = entry.getValue();
                // Only records still playing are closed. For example, enter 1000 and exit 4500
                // give a duration of 3500.
                if (moduleBean.isPlaying()) {
                    moduleBean.putMemoryCStoCSMap(memoryCStoCS);
                    moduleBean.setExitTime(exitTime);
                    moduleBean.setPlaying(false);
                    moduleBean.setDuration(moduleBean.getExitTime() - moduleBean.getEnterTime());
                    Logger.log("ModuleLogic " + moduleName + " onBackground");
                    // The record is written before it is removed, so it is persisted before the
                    // map drops it.
                    moduleBean.writeModuleCache(AppInfo.getContext(), cacheFile);
                    // Removing through the iterator avoids the ConcurrentModificationException
                    // that calling modules.remove during this loop would cause.
                    iterator.remove();
                    currentModule = moduleName;
                }
            }
        }
    }

    public void exitModule(String module) {
        long exitTime = TimeUtil.getCurrentTime();
        if (modules != null && modules.size() > 0) {
            Iterator<Map.Entry<String, ModuleBean>> iterator = modules.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ModuleBean> entry = iterator.next();
                String moduleName = entry.getKey();
                ModuleBean moduleBean = entry.getValue();
                // The test is on the argument, not on the entry. Passing "parent" closes every
                // entry whether or not it is playing; any other value closes nothing.
                if ("parent".equals(module)) {
                    moduleBean.putMemoryCStoCSMap(memoryCStoCS);
                    moduleBean.setExitTime(exitTime);
                    moduleBean.setPlaying(false);
                    moduleBean.setDuration(moduleBean.getExitTime() - moduleBean.getEnterTime());

                    moduleBean.writeModuleCache(AppInfo.getContext(), cacheFile);

                    iterator.remove();
                }
            }
        }
    }

    @SneakyThrows
    public JSONArray readCache() {
        // Each line must hold one JSON object. A parse failure is rethrown unchecked through
        // @SneakyThrows. No lines gives null rather than an empty array.
        ArrayList<String> lines = FileUtils.readLines(cacheFile);
        if (lines != null && lines.size() > 0) {
            JSONArray cacheArray = new JSONArray();
            for (int i = 0; i < lines.size(); i++) {
                JSONObject cacheObject = new JSONObject(lines.get(i));
                cacheArray.put(cacheObject);
            }
            return cacheArray;
        }
        return null;

    }

    /**
     * Replaces the map, so any open record is discarded without being written. A failure to get
     * the cache file is only printed.
     */
    public void init() {
        modules = new HashMap<>();
        try {
            initCacheFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void enterModule(String module) {
        // Entering "parent" again replaces the existing record without writing it to the cache.
        if (modules != null && "parent".equals(module)) {
            ModuleBean m = new ParentBean();
            m.setEnterTime(TimeUtil.getCurrentTime());
            m.setPlaying(true);
            modules.put(module, m);
        }
    }

    public void enterFrontView() {
        // A fresh record starts only if the last module closed by onBackground was "parent".
        // Clearing currentModule makes a second call do nothing.
        if (currentModule != null && modules != null && "parent".equals(currentModule)) {
            Logger.log("ModuleLogic " + currentModule + " onFrontView");
            ModuleBean m = new ParentBean();
            m.setEnterTime(TimeUtil.getCurrentTime());
            m.setPlaying(true);
            modules.put(currentModule, m);
            currentModule = null;
        }
    }

    public void clearCache() {
        FileUtils.clearFile(cacheFile);
    }
}
