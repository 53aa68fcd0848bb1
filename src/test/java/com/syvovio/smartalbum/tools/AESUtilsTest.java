/*
 * Checks that AESUtils encrypts and decrypts text in the same format as the replacement server, in
 * both directions, and that it returns null on failure instead of throwing.
 */
package com.syvovio.smartalbum.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class AESUtilsTest {

    @Test
    public void roundTripsAndMatchesTheServerReplacementsCipher() {
        String text = "{\"action\":\"findHotLabel\",\"param\":\"旅行\"}";
        String enc = AESUtils.encrypt(text, "AES_KEY_16_BYTES");
        assertNotEquals(text, enc);
        // A round trip with the same 16-character key restores the text exactly, including the
        // Chinese characters.
        assertEquals(text, AESUtils.decrypt(enc, "AES_KEY_16_BYTES"));
        assertEquals(text, ReplacementServer.decrypt(enc, "AES_KEY_16_BYTES"));
        // Text encrypted by the server with a different key decrypts in the app, so both sides
        // agree on the format, not just on one key.
        assertEquals(text, AESUtils.decrypt(ReplacementServer.encrypt(text, "YOUR_AES_KEY_16B"), "YOUR_AES_KEY_16B"));
    }

    @Test
    public void failsWithNull() {
        String enc = AESUtils.encrypt("secret", "AES_KEY_16_BYTES");
        // Decrypting with the wrong key gives null rather than an exception or garbled text.
        assertNull(AESUtils.decrypt(enc, "YOUR_AES_KEY_16B"));
        assertNull(AESUtils.decrypt("not base64 !", "AES_KEY_16_BYTES"));
        // A key shorter than 16 characters cannot be used, and encrypt returns null.
        assertNull(AESUtils.encrypt("secret", "short"));
    }
}
