/*
 * Keeps one shared settings object loaded by Gson from a SharedPreferences string; the update
 * methods change it in memory only, and save writes the whole object back as JSON.
 */
package com.jalnoren.bean;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.jalnoren.app.App;

/**
 * The common settings synced from remote config, kept across runs in SharedPreferences.
 */
public class CommonConfig {

    private static final String PREFS = "jalnoren_common_config";
    private static final String KEY = "config";

    /**
     * Static fields are skipped by Gson, so only the six instance fields are stored.
     */
    private static CommonConfig instance;

    /**
     * Field names are the stored JSON keys; renaming one makes its saved value read back as the
     * default.
     */
    private long interstitialInterval;
    private boolean switchRate;
    private boolean switchBugly;
    private String wallViewConfig;
    private String packInterstitialConfig;
    private String interstitialConfig;

    /**
     * The saved settings, read once.
     */
    public static synchronized CommonConfig get() {
        if (instance == null) {
            // With nothing saved the text is "{}", giving 0, false and null defaults; malformed
            // saved text makes fromJson throw out of get.
            instance = new Gson().fromJson(prefs().getString(KEY, "{}"), CommonConfig.class);
        }
        return instance;
    }

    private static SharedPreferences prefs() {
        // Needs App.get, so this works only after App.onCreate.
        return App.get().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void updateInterstitialInterval(long value) {
        interstitialInterval = value;
    }

    public void updateSwitchRate(boolean value) {
        switchRate = value;
    }

    public void updateSwitchBugly(boolean value) {
        switchBugly = value;
    }

    public void updateWallViewConfig(String value) {
        wallViewConfig = value;
    }

    public void updatePackInterstitialConfig(String value) {
        packInterstitialConfig = value;
    }

    public void updateInterstitialConfig(String value) {
        interstitialConfig = value;
    }

    public void save() {
        // apply commits to disk asynchronously.
        prefs().edit().putString(KEY, new Gson().toJson(this)).apply();
    }
}
