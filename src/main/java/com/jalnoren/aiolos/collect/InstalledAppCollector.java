/*
 * Lists installed packages on the shared executor when the server switch allows it, caching them
 * as {"data": [...]} with package name, version name and first install time per app, for
 * readCachedInfo to hand out. The field is volatile because the executor thread writes it while
 * other threads read it.
 */
package com.jalnoren.aiolos.collect;

import android.content.pm.PackageInfo;

import com.jalnoren.aiolos.util.AppInfo;
import com.jalnoren.aiolos.util.ExecutorHelper;
import com.jalnoren.aiolos.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 描述：采集开关开启时，采集已安装的应用，随下次事件上报
 */
public class InstalledAppCollector {

    private static final InstalledAppCollector instance = new InstalledAppCollector();
    private volatile JSONObject cachedInfo;

    private InstalledAppCollector() {
    }

    public static synchronized InstalledAppCollector getInstance() {
        return instance;
    }

    /**
     * Collects on the background executor when the switch is on; with the switch off the cached
     * list is dropped.
     */
    public void collect() {
        if (!SwitchManager.getInstance().getSwitchBean().appInfoCollect) {
            // With the switch off, readCachedInfo returns null until a later collect runs with the
            // switch on.
            cachedInfo = null;
            return;
        }
        ExecutorHelper.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray apps = new JSONArray();
                    for (PackageInfo info : AppInfo.getContext().getPackageManager().getInstalledPackages(0)) {
                        JSONObject app = new JSONObject();
                        app.put("apk", info.packageName);
                        app.put("ave", info.versionName);
                        app.put("ait", info.firstInstallTime);
                        apps.put(app);
                    }
                    JSONObject collect = new JSONObject();
                    collect.put("data", apps);
                    // Published only after the whole list is built, so readers never see a partial
                    // list; on failure the previous result stays.
                    cachedInfo = collect;
                    Logger.log("【INSTALL】:采集应用数:" + apps.length());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 读取采集结果，未采集时返回 null
     */
    public JSONObject readCachedInfo() {
        return cachedInfo;
    }
}
