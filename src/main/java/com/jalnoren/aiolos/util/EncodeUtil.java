/*
 * Base64-encodes the UTF-8 bytes of a string.
 */
package com.jalnoren.aiolos.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64 编码
 */
public class EncodeUtil {

    /**
     * UTF-8 文本的 Base64（不换行）
     */
    public static String encode(String data) {
        // NO_WRAP keeps the result on one line; a null argument throws here, and Codec.encode
        // screens out null and empty before calling.
        return Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
