/*
 * Decrypt-only reader for legacy values: the Base64 text and the fixed 16-byte key become
 * little-endian int words, decryption runs in place, and the byte count stored in the last word
 * cuts the result. Any runtime failure on the way returns null.
 */
package com.jalnoren.aiolos.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * XXTEA as the legacy storage used it: UTF-8 text, the key's UTF-8 bytes cut or padded to 16, the
 * data length kept in the last word, the result in Base64.
 */
public class XxteaCipher {

    private static final int DELTA = 0x9E3779B9;

    /**
     * @return the plain text, or null when data is not a value encrypted with this key
     */
    public static String decrypt(String data, String key) {
        try {
            int[] v = decrypt(toIntArray(Base64.decode(data, Base64.DEFAULT)), toIntArray(fixKey(key)));
            byte[] bytes = toByteArray(v);
            return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int mx(int sum, int y, int z, int p, int e, int[] k) {
        return (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^ ((sum ^ y) + (k[(p & 3) ^ e] ^ z));
    }

    private static int[] decrypt(int[] v, int[] k) {
        int n = v.length - 1;
        if (n < 1) {
            return v;
        }
        int p;
        // The round count shrinks with length: 4 words give n = 3 and q = 6 + 13 = 19 rounds.
        int q = 6 + 52 / (n + 1);
        int z;
        int y = v[0];
        // sum starts at q times DELTA with int wraparound and loses DELTA each round, reaching
        // exactly 0 after q rounds.
        int sum = q * DELTA;
        while (sum != 0) {
            int e = sum >>> 2 & 3;
            for (p = n; p > 0; p--) {
                z = v[p - 1];
                y = v[p] -= mx(sum, y, z, p, e, k);
            }
            z = v[n];
            y = v[0] -= mx(sum, y, z, p, e, k);
            sum -= DELTA;
        }
        return v;
    }

    private static byte[] fixKey(String key) {
        byte[] fixed = new byte[16];
        byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, fixed, 0, Math.min(bytes.length, 16));
        return fixed;
    }

    private static int[] toIntArray(byte[] data) {
        // Rounds up to whole words: 10 bytes give 3 words, with byte i landing in word i / 4 at
        // bit 8 * (i % 4).
        int n = (data.length & 3) == 0 ? (data.length >>> 2) : ((data.length >>> 2) + 1);
        int[] result = new int[n];
        for (int i = 0; i < data.length; i++) {
            result[i >>> 2] |= (0xff & data[i]) << ((i & 3) << 3);
        }
        return result;
    }

    /**
     * The plain bytes, whose length is kept in the last word; null when that length does not fit.
     */
    private static byte[] toByteArray(int[] data) {
        int n = (data.length << 2) - 4;
        int m = data[data.length - 1];
        // The stored length must lie within the bytes of all but the last word, and be at most 3
        // short of that: 3 words give n = 8 and accept 5 to 8.
        if (m < n - 3 || m > n) {
            return null;
        }
        byte[] result = new byte[m];
        for (int i = 0; i < m; i++) {
            result[i] = (byte) (data[i >>> 2] >>> ((i & 3) << 3));
        }
        return result;
    }
}
