/*
 * Checks the Cipher round trip with the key from CipherKeyProvider. Encrypting the same text twice
 * gives different output, decrypting gives the original back, and input that Cipher did not
 * produce throws IllegalArgumentException.
 */
package com.jalnoren.aiolos.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.jalnoren.aiolos.util.CipherKeyProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CipherTest {

    @Test
    public void encryptedTextReadsBackAndOtherInputFails() {
        String key = CipherKeyProvider.getKey();
        String text = "{\"list\":[],\"名\":\"值\"}";
        String sealed = Cipher.encrypt(text, key);
        // Two encryptions of one text differ, so only the decrypted text can be compared, never
        // the ciphertext.
        assertNotEquals(sealed, Cipher.encrypt(text, key));
        assertEquals(text, Cipher.decrypt(sealed, key));

        // Each row is an input and a key; the loop passes only if decrypt throws
        // IllegalArgumentException for every row, and any other exception fails the test.
        for (String[] bad : new String[][]{{"{\"plain\":1}", key}, {"AAAA", key}}) {
            try {
                Cipher.decrypt(bad[0], bad[1]);
                fail("decrypted " + bad[0]);
            } catch (IllegalArgumentException expected) {
                // not Base64, too short
            }
        }
        // The signature and the keys are lowercase hex MD5; 16 is the middle of the 32.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Md5Util.encode("", 32));
        assertEquals("8f00b204e9800998", Md5Util.encode("", 16));
    }
}
