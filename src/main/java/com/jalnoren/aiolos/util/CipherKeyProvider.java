/*
 * Recomputes both keys on every call from the current AiolosConfig.appKey, so they change whenever
 * appKey is reassigned and match only once appKey is set, as App.onCreate does before init.
 */
package com.jalnoren.aiolos.util;

import com.jalnoren.aiolos.AiolosConfig;
import com.jalnoren.aiolos.crypto.Md5Util;

/**
 * Keys shared with the backend, both derived from the app key (AiolosConfig.appKey):
 * the AES key for bodies and ClientHeaderInfo is md5("aes:" + appKey) in 32 hex characters
 * (AES-256), and the signing secret appended to the signed string is md5("sign:" + appKey).
 */
public class CipherKeyProvider {

    public static String getKey() {
        return Md5Util.encode("aes:" + AiolosConfig.appKey, 32);
    }

    public static String getSignKey() {
        return Md5Util.encode("sign:" + AiolosConfig.appKey, 32);
    }
}
