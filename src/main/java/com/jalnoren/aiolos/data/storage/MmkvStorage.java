/*
 * Implements the key-value persistence interface on an MMKV instance opened for a given ID in
 * multi-process mode. Construction initialises MMKV if its root directory is unset, opens the
 * instance, then runs a one-time import from a SharedPreferences file of the same name. A marker
 * key holding the import time makes later constructions skip that import. All getters, setters and
 * removals delegate directly to MMKV.
 */
package com.jalnoren.aiolos.data.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.jalnoren.aiolos.util.AppInfo;
import com.jalnoren.aiolos.util.Logger;
import com.jalnoren.aiolos.interfaces.IAiolosLocalPersistent;
import com.tencent.mmkv.MMKV;

import java.io.File;

public class MmkvStorage implements IAiolosLocalPersistent {
    private Context context;
    private MMKV mmkv;

    public MmkvStorage(String mmapID) {
        context = AppInfo.getApplication();
        // MMKV must be initialised before mmkvWithID; checking the root dir avoids initialising it
        // again once it is set.
        if (TextUtils.isEmpty(MMKV.getRootDir())) {
            MMKV.initialize(context);
        }
        mmkv = MMKV.mmkvWithID(mmapID, MMKV.MULTI_PROCESS_MODE);
        importFromSharedPreferences(mmapID);
    }

    // One-time migration of a legacy SharedPreferences file into MMKV
    private void importFromSharedPreferences(String data) {
        // The marker is written even when no legacy file exists, so the file check normally runs
        // once per ID. A null context returns before writing it, so the import is retried next
        // time.
        if (!mmkv.contains("AIOLOS_IMPORT_FROM_SHAREDPREFERENCES")) {
            Logger.log("【持久化数据】:sp导入开始:" + data);
            if (hasSharedPreferencesFile(data)) {
                if (context == null) {
                    return;
                }
                SharedPreferences prefs = context.getSharedPreferences(data, Context.MODE_PRIVATE);
                mmkv.importFromSharedPreferences(prefs);
                // Clearing the old preferences after the copy leaves the values only in MMKV, and
                // the marker keeps them from being imported twice.
                prefs.edit().clear().apply();
                Logger.log("【持久化数据】:sp导入完毕:" + data);
            }
            mmkv.encode("AIOLOS_IMPORT_FROM_SHAREDPREFERENCES", System.currentTimeMillis());
        }
    }

    private boolean hasSharedPreferencesFile(String data) {
        if (context == null) {
            return false;
        }
        // Builds the standard shared_prefs path by hand; a missing file yields false and nothing
        // is imported.
        String path = "/data/data/" + context.getPackageName() + "/shared_prefs/" + data + ".xml";
        return new File(path).exists();
    }

    @Override
    public boolean clearAll() {
        mmkv.clearAll();
        // Returns true whatever MMKV did; remove below does the same.
        return true;
    }

    @Override
    public boolean contains(String key) {
        return mmkv.contains(key);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return mmkv.getBoolean(key, defaultValue);
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        return mmkv.getFloat(key, defaultValue);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return mmkv.getInt(key, defaultValue);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return mmkv.getLong(key, defaultValue);
    }

    @Override
    public String getString(String key, String defaultValue) {
        return mmkv.getString(key, defaultValue);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        mmkv.putBoolean(key, value);
    }

    @Override
    public void putFloat(String key, float value) {
        mmkv.putFloat(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        mmkv.putInt(key, value);
    }

    @Override
    public void putLong(String key, long value) {
        mmkv.putLong(key, value);
    }

    @Override
    public void putString(String key, String value) {
        mmkv.putString(key, value);
    }

    @Override
    public boolean remove(String key) {
        mmkv.remove(key);
        return true;
    }
}
