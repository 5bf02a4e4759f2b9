/*
 * Encrypts and decrypts byte arrays with AES, in CTR mode through Cipher.update and in CBC mode
 * through Cipher.doFinal, neither with padding. Each method builds a fresh Cipher from the given
 * key and IV, so calls share no state.
 */
package com.huawei.avenuesearch.utility;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES {
    private static final String ALGORITHM = "AES/CTR/NoPadding";

    /**
     * In CTR mode, encryption and decryption apply the same keystream XOR, so decrypt mirrors this
     * method. The cipher is never finished with doFinal; the result is what update returns. The
     * key must be 16, 24 or 32 bytes and the IV 16 bytes, or init throws.
     */
    public static byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException {
        SecretKeySpec spec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(iv));
        return cipher.update(data);
    }

    public static byte[] decrypt(byte[] encrypted, byte[] key, byte[] iv) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException {
        SecretKeySpec spec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, spec, new IvParameterSpec(iv));
        return  cipher.update(encrypted);
    }

    public static byte[] encryptCbc(byte[] data, byte[] key, byte[] iv) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException {
        SecretKeySpec spec = new SecretKeySpec(key, "AES");
        // With NoPadding, doFinal throws IllegalBlockSizeException unless the input length is a
        // multiple of the 16-byte block size: 32 bytes pass but 30 do not.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    public static byte[] decryptCbc(byte[] encrypted, byte[] key, byte[] iv) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException {
        SecretKeySpec spec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, spec, new IvParameterSpec(iv));
        return  cipher.doFinal(encrypted);
    }
}
