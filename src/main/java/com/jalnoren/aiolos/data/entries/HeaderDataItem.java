/*
 * Defines a persisted string entry under "header_data" whose converter passes values through Codec
 * in both directions. Its legacy reader recovers an older value from the "spf_key_device_init"
 * entry of the "sharjah_config" preferences, decrypted with the configured XXTEA key. With no key
 * configured, or no stored data, the legacy result is null.
 */
package com.jalnoren.aiolos.data.entries;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.jalnoren.aiolos.util.AppInfo;
import com.jalnoren.aiolos.util.Codec;
import com.jalnoren.aiolos.AiolosConfig;
import com.jalnoren.aiolos.crypto.XxteaCipher;

public class HeaderDataItem extends PersistentItem<String> {
    public HeaderDataItem() {
        super("header_data", new Converter<String>() {
            @Override
            public String encode(String object) {
                return Codec.encode(object);
            }

            @Override
            public String decode(String data) {
                return Codec.decode(data);
            }

            @Override
            public String readLegacy() {
                String result = null;
                // Without a key the old data cannot be decrypted, so the preferences file is not
                // opened at all.
                if (!TextUtils.isEmpty(AiolosConfig.getInstance().getXxteaKey())) {
                    SharedPreferences preferences = AppInfo.getApplication().getSharedPreferences("sharjah_config", Context.MODE_PRIVATE);
                    String data = preferences.getString("spf_key_device_init", "");
                    if (!TextUtils.isEmpty(data) && !TextUtils.isEmpty(AiolosConfig.getInstance().getXxteaKey())) {
                        result = XxteaCipher.decrypt(data, AiolosConfig.getInstance().getXxteaKey());
                    }
                }
                return result;
            }
        });
    }
}
