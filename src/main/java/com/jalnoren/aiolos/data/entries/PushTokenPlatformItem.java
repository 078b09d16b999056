/*
 * Persists the push platform as an Integer under "push_token_platform", stored as decimal text,
 * with null encoded as an empty string. The legacy reader reads the int
 * "spf_key_submit_token_platform" from "sharjah_config", using -1 to mean absent, and deletes the
 * entry once read so it migrates only once. With no XXTEA key configured it returns -1 without
 * reading.
 */
package com.jalnoren.aiolos.data.entries;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.jalnoren.aiolos.util.AppInfo;
import com.jalnoren.aiolos.AiolosConfig;

public class PushTokenPlatformItem extends PersistentItem<Integer> {
    public PushTokenPlatformItem() {
        super("push_token_platform", new Converter<Integer>() {

            @Override
            public Integer decode(String data) {
                // Integer.valueOf throws NumberFormatException for text that is not a decimal int,
                // including the empty string that encode produces for null.
                return Integer.valueOf(data);
            }

            @Override
            public String encode(Integer object) {
                return object == null ? "" : object.toString();
            }

            @Override
            public Integer readLegacy() {
                int platform = -1;
                if (TextUtils.isEmpty(AiolosConfig.getInstance().getXxteaKey())) {
                    return platform;
                }
                SharedPreferences sharedPreferences = AppInfo.getApplication().getSharedPreferences("sharjah_config", Context.MODE_PRIVATE);
                platform = sharedPreferences.getInt("spf_key_submit_token_platform", -1);
                // The legacy value is consumed once
                if (platform != -1) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.remove("spf_key_submit_token_platform");
                    editor.apply();
                }
                return platform;
            }
        });
    }
}
