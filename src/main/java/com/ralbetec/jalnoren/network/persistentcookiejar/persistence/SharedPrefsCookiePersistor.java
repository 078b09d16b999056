/*
 * Stores cookies in the private "CookiePersistence" preferences file as key to Set-Cookie text and
 * rebuilds them on load. Saves and removals are each one edit batch written with apply(), which
 * updates memory at once and disk in the background.
 */
package com.ralbetec.jalnoren.network.persistentcookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralbetec.jalnoren.network.persistentcookiejar.cache.SetCookieCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Keeps the persistent cookies in SharedPreferences: the key is the cookie's URL and name
 * (SetCookieCache.keyOf), the value its Set-Cookie text.
 */
public class SharedPrefsCookiePersistor {

    private final SharedPreferences prefs;

    public SharedPrefsCookiePersistor(Context context) {
        prefs = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE);
    }

    public List<Cookie> loadAll() {
        List<Cookie> cookies = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            HttpUrl url = HttpUrl.parse(entry.getKey().substring(0, entry.getKey().lastIndexOf('|')));
            // Entries whose URL or cookie text fails to parse are skipped, but they stay in the
            // file.
            Cookie cookie = url == null ? null : Cookie.parse(url, String.valueOf(entry.getValue()));
            if (cookie != null) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }

    /** Session cookies are not kept. */
    public void saveAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Cookie cookie : cookies) {
            if (cookie.persistent()) {
                editor.putString(SetCookieCache.keyOf(cookie), cookie.toString());
            }
        }
        editor.apply();
    }

    public void removeAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Cookie cookie : cookies) {
            // Removing a key that is not stored does nothing, so session cookies can be passed in
            // too.
            editor.remove(SetCookieCache.keyOf(cookie));
        }
        editor.apply();
    }
}
