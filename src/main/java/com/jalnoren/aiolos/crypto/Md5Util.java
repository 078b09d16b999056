/*
 * Hashes the text's UTF-8 bytes with MD5 and formats each byte as two hex digits.
 */
package com.jalnoren.aiolos.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要（小写十六进制）
 */
public class Md5Util {

    /**
     * @param length 32 为完整摘要，16 为其中间 16 位（第 9 到 24 个字符）
     */
    public static String encode(String text, int length) {
        try {
            // String.valueOf hashes a null text as the four characters "null".
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                builder.append(String.format("%02x", b & 0xff));
            }
            // Any length other than 16 returns all 32 characters.
            return length == 16 ? builder.substring(8, 24) : builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
