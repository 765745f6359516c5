/*
 * Encrypts and decrypts byte arrays with AES in GCM mode under a key built from Base64 text.
 * encrypt draws a fresh random 12-byte IV on each call and puts it in front of the cipher output,
 * and decrypt reads the IV back from those first 12 bytes, so each one only works on the other's
 * layout.
 */
package com.zenrira.warrior.core.crypto;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with the key text of KeyProvider (Base64). The output is the 12-byte IV followed by the
 * cipher text.
 */
public class CryptoUtils {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    /**
     * doFinal appends a 128-bit tag to the cipher text, so encrypt's output is 12 + data length +
     * 16 bytes, e.g. 44 bytes for a 16-byte input.
     */
    private static final int TAG_BITS = 128;

    public static SecretKey parseKey(String key) {
        // The number of decoded bytes sets the AES key size; the 16 bytes made by KeyProvider give
        // AES-128.
        return new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES");
    }

    public static byte[] encrypt(SecretKey key, byte[] data) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(data);
        // copyOf makes an array of the full length with the IV at the front; arraycopy then fills
        // in the rest.
        byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return result;
    }

    public static byte[] decrypt(SecretKey key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The IV comes from bytes 0 to 11 of data; the rest is the cipher text with its tag, and
        // doFinal throws if the tag does not match.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }
}
