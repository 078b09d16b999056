/*
 * Persists the open id as a plain string under "open_id", stored unchanged. Its legacy reader
 * takes the "uuid" entry of the "uid" preferences and, when that is empty or missing, falls back
 * to a UUID from DeviceInfo.
 */
package com.jalnoren.aiolos.data.entries;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.jalnoren.aiolos.util.AppInfo;
import com.jalnoren.aiolos.util.DeviceInfo;

public class OpenIdItem extends PersistentItem<String> {
    public OpenIdItem() {
        super("open_id", new Converter<String>() {
            @Override
            public String readLegacy() {
                SharedPreferences sp = AppInfo.getApplication().getSharedPreferences("uid", Context.MODE_PRIVATE);
                String uuid = sp.getString("uuid", "");
                if (!TextUtils.isEmpty(uuid)) {
                    return uuid;
                }
                // The generated id is returned but not written back to the "uid" preferences here.
                return DeviceInfo.generateUuid();
            }

            @Override
            public String decode(String data) {
                return data;
            }

            @Override
            public String encode(String object) {
                return object;
            }
        });
    }
}
