/*
 * Checks the one-time move of values from older SharedPreferences files into HeaderDataItem,
 * OpenIdItem and PushTokenItem. The test writes the old files and clears the new keys, so each
 * item has to fall back to the old data. The header data decrypts only with the XXTEA key set in
 * AiolosConfig, and the old push-token key is removed once it is read. After the old files are
 * wiped, every item still returns its value from the new keys.
 */
package com.jalnoren.aiolos.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalnoren.aiolos.AiolosConfig;
import com.jalnoren.aiolos.data.entries.HeaderDataItem;
import com.jalnoren.aiolos.data.entries.OpenIdItem;
import com.jalnoren.aiolos.data.entries.PushTokenItem;
import com.jalnoren.aiolos.util.AppInfo;
import com.jalnoren.aiolos.util.PrefsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LegacyDataTest {

    @After
    public void tearDown() {
        // The XXTEA key lives in the AiolosConfig singleton and would otherwise carry over into
        // later tests, so it is reset after each one.
        AiolosConfig.getInstance().setXxteaKey(null);
    }

    @Test
    public void legacyValuesAreReadOnceIntoTheirItems() {
        Context context = AppInfo.getApplication();
        String json = "{\"deviceRegister\":\"1700000000000\",\"名\":\"值\"}";
        // What the old storage left behind: the json, XXTEA-encrypted with "legacy-key".
        String encrypted = "+5WLIs/D7Xuk6NFDMdIwHElXVborRfU75wFZzbM9VVISeAkV18JuENed44oIcIi2qZOavw==";
        SharedPreferences legacy = context.getSharedPreferences("sharjah_config", Context.MODE_PRIVATE);
        legacy.edit().putString("spf_key_device_init", encrypted)
                .putString("spf_key_submit_token", "tok-1").commit();
        SharedPreferences uid = context.getSharedPreferences("uid", Context.MODE_PRIVATE);
        uid.edit().putString("uuid", "old-uuid").commit();
        // Clearing the new keys stops an earlier run's copies from answering in place of the old
        // files.
        for (String key : new String[]{"header_data", "open_id", "push_token"}) {
            PrefsUtils.removeKey(key);
        }

        // Another key cannot read the legacy header data.
        AiolosConfig.getInstance().setXxteaKey("other-key");
        // With the wrong key, get returns null instead of throwing, and nothing useful is copied,
        // since the right key still reads the old value on the next line.
        assertNull(new HeaderDataItem().get());

        AiolosConfig.getInstance().setXxteaKey("legacy-key");
        assertEquals(json, new HeaderDataItem().get());
        assertEquals("old-uuid", new OpenIdItem().get());
        assertEquals("tok-1", new PushTokenItem().get());
        assertFalse(legacy.contains("spf_key_submit_token"));

        // Stored under the new keys: still there once the legacy files are gone.
        legacy.edit().clear().commit();
        uid.edit().clear().commit();
        assertEquals(json, new HeaderDataItem().get());
        assertEquals("old-uuid", new OpenIdItem().get());
        assertEquals("tok-1", new PushTokenItem().get());
    }
}
