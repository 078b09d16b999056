/*
 * Persists the push token unchanged under "push_token". Its legacy reader moves the token out of
 * the "spf_key_submit_token" entry of "sharjah_config". With no XXTEA key configured it returns an
 * empty string without touching preferences. A token it finds is removed from the old file, so a
 * later legacy read returns empty.
 */
package com.jalnoren.aiolos.data.entries;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.jalnoren.aiolos.util.AppInfo;
import com.jalnoren.aiolos.AiolosConfig;

public class PushTokenItem extends PersistentItem<String> {
    public PushTokenItem() {
        super("push_token", new Converter<String>() {
            @Override
            public String readLegacy() {
                String result = "";
                if (TextUtils.isEmpty(AiolosConfig.getInstance().getXxteaKey())) {
                    return result;
                }
                SharedPreferences sharedPreferences = AppInfo.getApplication().getSharedPreferences("sharjah_config", Context.MODE_PRIVATE);
                result = sharedPreferences.getString("spf_key_submit_token", "");
                // The legacy value is consumed once
                if (!TextUtils.isEmpty(result)) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.remove("spf_key_submit_token");
                    // apply() writes the removal asynchronously; the token is already held in
                    // result, so returning it does not wait for the write.
                    editor.apply();
                }
                return result;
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
