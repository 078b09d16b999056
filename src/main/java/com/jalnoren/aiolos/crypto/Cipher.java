/*
 * AES helper in which every encrypt call draws a fresh random IV, so the same text and key give
 * different outputs; decrypt takes the IV back from the first 16 bytes. Example: a 5-byte text
 * pads to one 16-byte block, and with the 16-byte IV that makes 32 bytes, which Base64 writes as
 * 44 characters.
 */
package com.jalnoren.aiolos.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with the UTF-8 bytes of the key (16, 24 or 32 bytes). The text form is
 * Base64 (no line breaks) of a random 16-byte IV followed by the cipher text.
 */
public class Cipher {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public static String encrypt(String text, String key) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(TRANSFORMATION);
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Wrong key lengths and a missing algorithm surface as an unchecked
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads back what encrypt wrote; text that is not such a value (or another key) throws
     * IllegalArgumentException.
     */
    public static String decrypt(String data, String key) {
        byte[] in = Base64.decode(data, Base64.NO_WRAP);
        // CBC with padding always yields at least one block, so a real value is at least 32 bytes;
        // 16 or fewer means only an IV or less.
        if (in.length <= 16) {
            throw new IllegalArgumentException("not an encrypted value");
        }
        try {
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(TRANSFORMATION);
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("cannot decrypt", e);
        }
    }

    private static SecretKeySpec secretKey(String key) {
        // Keys are not hashed or padded, so a wrong length fails in cipher.init.
        return new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
    }
}
