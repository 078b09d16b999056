/*
 * Caches one value per key: the first get decodes the stored text, or falls back to readLegacy and
 * writes that result through set, and later gets return the cached value without touching
 * PrefsUtils again.
 */
package com.jalnoren.aiolos.data.entries;

import android.text.TextUtils;

import com.jalnoren.aiolos.util.PrefsUtils;

/**
 * One stored value under one key, kept through PrefsUtils. When the key is absent, the legacy
 * value is read once through the converter and stored under the key.
 */
public class PersistentItem<T> {

    /**
     * Turns the value into the stored text and back, and reads the value the old storage kept.
     */
    public interface Converter<T> {
        String encode(T object);

        T decode(String data);

        T readLegacy();
    }

    private final String key;
    private final Converter<T> converter;
    /**
     * Set by both branches of get and by set, so readLegacy runs at most once per instance, even
     * when it returns null.
     */
    private boolean loaded;
    private T value;

    public PersistentItem(String key, Converter<T> converter) {
        this.key = key;
        this.converter = converter;
    }

    public synchronized T get() {
        if (!loaded) {
            String data = PrefsUtils.getString(key, "");
            if (TextUtils.isEmpty(data)) {
                set(converter.readLegacy());
            } else {
                // If decode throws, value stays unassigned and loaded stays false, so the next get
                // reads the stored text again.
                value = converter.decode(data);
                loaded = true;
            }
        }
        return value;
    }

    /**
     * A null value, or one that encodes to "", removes the key.
     */
    public synchronized void set(T object) {
        value = object;
        loaded = true;
        String data = object == null ? null : converter.encode(object);
        if (TextUtils.isEmpty(data)) {
            PrefsUtils.removeKey(key);
        } else {
            PrefsUtils.setString(key, data);
        }
    }
}
