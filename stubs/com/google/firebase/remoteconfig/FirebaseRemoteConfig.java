// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig), a
// small local replacement of the service: the defaults come from the app's XML defaults resource,
// and fetchAndActivate reads the "remote" values from the Java properties file named by the system
// property "firebase.remoteconfig.file" (it fails when that is unset or unreadable).
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class FirebaseRemoteConfig {

    private static final String VALUES_FILE_PROPERTY = "firebase.remoteconfig.file";

    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> activated = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    /**
     * Accepted; fetches here are local and not throttled, so the settings change nothing.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings configSettings) {
        return new Task<>(null, null);
    }

    /**
     * Reads a defaults resource: a defaultsMap of entries, each with a key and a value.
     */
    public synchronized Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> values = new HashMap<>();
        try (XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(resourceId)) {
            String key = null;
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && "key".equals(parser.getName())) {
                    key = parser.nextText();
                } else if (type == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
                    values.put(key, parser.nextText());
                }
            }
        } catch (Exception e) {
            return new Task<>(null, e);
        }
        defaults.clear();
        defaults.putAll(values);
        return new Task<>(null, null);
    }

    /**
     * Fetches the values and activates them; the result tells whether the active values changed.
     */
    public synchronized Task<Boolean> fetchAndActivate() {
        String file = System.getProperty(VALUES_FILE_PROPERTY);
        if (file == null) {
            return new Task<>(null, new IllegalStateException("no remote config values file set"));
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (Exception e) {
            return new Task<>(null, e);
        }
        Map<String, String> values = new HashMap<>();
        for (String name : properties.stringPropertyNames()) {
            values.put(name, properties.getProperty(name));
        }
        boolean changed = !values.equals(activated);
        activated.clear();
        activated.putAll(values);
        return new Task<>(changed, null);
    }

    private synchronized String value(String key) {
        String value = activated.containsKey(key) ? activated.get(key) : defaults.get(key);
        return value == null ? "" : value;
    }

    public String getString(String key) {
        return value(key);
    }

    public boolean getBoolean(String key) {
        String value = value(key).trim().toLowerCase(Locale.ROOT);
        if (value.matches("1|true|t|yes|y|on")) {
            return true;
        }
        if (value.matches("|0|false|f|no|n|off")) {
            return false;
        }
        throw new IllegalArgumentException("[" + value + "] cannot be converted to a boolean");
    }

    public long getLong(String key) {
        String value = value(key).trim();
        return value.isEmpty() ? 0L : Long.parseLong(value);
    }

    public double getDouble(String key) {
        String value = value(key).trim();
        return value.isEmpty() ? 0D : Double.parseDouble(value);
    }
}
