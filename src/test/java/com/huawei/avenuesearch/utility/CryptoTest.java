/*
 * Checks AES encryption with a fixed 16-byte key and IV, both in the default form that the test
 * calls CTR and in CBC, as well as the URL-safe Base64.
 */
package com.huawei.avenuesearch.utility;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;

import javax.crypto.IllegalBlockSizeException;

import org.junit.jupiter.api.Test;

class CryptoTest {
    static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
    static final byte[] IV = "fedcba9876543210".getBytes(StandardCharsets.UTF_8);

    @Test
    void aesCtrRoundTrip() throws Exception {
        byte[] data = "twenty bytes of txt!".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = AES.encrypt(data, KEY, IV);
        // The ciphertext keeps the plaintext's 20 bytes, with no padding or rounding up to a
        // block.
        assertEquals(data.length, encrypted.length);
        // ISO-8859-1 maps each byte to one char, so the plaintext word can be searched for in the
        // raw bytes.
        assertFalse(new String(encrypted, StandardCharsets.ISO_8859_1).contains("twenty"));
        assertArrayEquals(data, AES.decrypt(encrypted, KEY, IV));
    }

    @Test
    void aesCbcRoundTrip() throws Exception {
        byte[] data = "thirty-two bytes, two AES blocks".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = AES.encryptCbc(data, KEY, IV);
        // Two full blocks stay 32 bytes, with no padding block added.
        assertEquals(32, encrypted.length);
        assertArrayEquals(data, AES.decryptCbc(encrypted, KEY, IV));
        // without padding a partial last block is an error, not dropped
        assertThrows(IllegalBlockSizeException.class, () -> AES.encryptCbc(new byte[20], KEY, IV));
        assertThrows(IllegalBlockSizeException.class, () -> AES.decryptCbc(new byte[20], KEY, IV));
    }

    @Test
    void aesKeyOfWrongSizeThrows() {
        // A 10-byte key is none of the AES key sizes 16, 24 or 32.
        assertThrows(InvalidKeyException.class, () -> AES.encrypt(new byte[16], new byte[10], IV));
    }

    @Test
    void base64IsUrlSafeWithoutPadding() {
        byte[] bytes = {(byte) 0xfb, (byte) 0xff};
        // Sixteen bits split as 111110, 111111 and 111100, giving 62, 63 and 60. '-' and '_' are
        // the URL-safe digits for 62 and 63, and the '=' that would pad two bytes out to four
        // chars is left off.
        assertEquals("-_8", Base64.encode(bytes));
        assertArrayEquals(bytes, Base64.decode("-_8"));
    }
}
