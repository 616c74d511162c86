/*
 * Encrypts and decrypts short strings with AES-GCM under a Base64-encoded key. encryptData
 * prepends a fresh random IV to the ciphertext and decryptData splits it off again, so both calls
 * need the same Base64 AES key, such as one from generateSecurePublicKey.
 */
package com.zallazo.app.security;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM for the stored token. The key and the encrypted text are Base64 strings; the random IV
 * is kept in front of the encrypted bytes.
 */
public class GenerateSecretKey {

    /**
     * The 12-byte IV length both methods use to write and read the IV at the front.
     */
    private static final int IV_LENGTH = 12;

    /**
     * A 256-bit key is 32 bytes, which Base64 without line breaks turns into 44 characters; any
     * error becomes an unchecked IllegalStateException.
     */
    public static String generateSecurePublicKey() {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            return Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encryptData(String key, String data) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, key, iv);
            byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            // Output bytes are IV, then ciphertext with the 16-byte tag: a 5-byte text gives 12 +
            // 5 + 16 = 33 bytes, 44 Base64 characters.
            return Base64.encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns null when the text cannot be read with this key.
     */
    public static String decryptData(String key, String data) {
        // A wrong key, altered bytes that fail the tag check, bad Base64 or input shorter than 12
        // bytes all throw and end here as null.
        try {
            byte[] all = Base64.decode(data, Base64.NO_WRAP);
            byte[] iv = new byte[IV_LENGTH];
            System.arraycopy(all, 0, iv, 0, IV_LENGTH);
            byte[] plain = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(all, IV_LENGTH, all.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
