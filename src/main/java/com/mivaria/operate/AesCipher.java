/*
 * Encrypts and decrypts byte arrays with AES in CFB mode, framing each message as the 16-byte IV
 * followed by the ciphertext; encrypt produces exactly the layout that decrypt expects.
 */
package com.mivaria.operate;

import android.support.annotation.NonNull;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    public static final String TRANSFORMATION = "AES/CFB/NoPadding";
    public static final int IV_LENGTH = 16;

    @NonNull
    public static byte[] decrypt(byte[] data, byte[] key) throws Exception {
        final byte[] iv = new byte[IV_LENGTH];
        // The first 16 bytes must be the IV; input shorter than that makes this copy throw.
        System.arraycopy(data, 0, iv, 0, iv.length);
        final IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        final SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
        return cipher.doFinal(data, iv.length, data.length - iv.length);
    }

    @NonNull
    public static byte[] encrypt(byte[] data, byte[] key) throws Exception {
        final SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // No IV is supplied here, so the cipher generates one, which is read back and prepended to
        // the output.
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
        final byte[] iv = cipher.getIV();
        final byte[] raw = cipher.doFinal(data);
        // CFB with NoPadding keeps the ciphertext the same length as the plaintext, so 10 input
        // bytes give 26 output bytes.
        final byte[] result = new byte[raw.length + IV_LENGTH];
        System.arraycopy(iv, 0, result, 0, IV_LENGTH);
        System.arraycopy(raw, 0, result, IV_LENGTH, raw.length);
        return result;
    }
}
