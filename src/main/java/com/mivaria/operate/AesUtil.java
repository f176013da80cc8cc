/*
 * Encrypts and decrypts UTF-8 text with AES in CBC mode with PKCS5 padding, carries the ciphertext
 * as Android Base64 text, and makes random 16-byte IVs for it.
 */
package com.mivaria.operate;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {
    /**
     * The key length picks the AES variant (16, 24 or 32 bytes) and the IV must be 16 bytes; any
     * failure is printed and returns null instead of throwing.
     */
    public static String encrypt(byte[] encryptKey, String src, byte[] ivParameter) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(encryptKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(ivParameter));
            byte[] result = cipher.doFinal(src.getBytes("utf-8"));
            return Base64.encodeToString(result, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reverses encrypt: the string is Base64 ciphertext and needs the same key and IV used to
     * encrypt it, otherwise null comes back.
     */
    public static String decrypt(byte[] hexKey, String plain, byte[] ivParameter) {
        try {
            byte[] bytes = Base64.decode(plain, Base64.DEFAULT);
            SecretKeySpec keySpec = new SecretKeySpec(hexKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(ivParameter));
            byte[] result = cipher.doFinal(bytes);
            return new String(result, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] generateIv() {
        byte[] bValue = new byte[16];
        SecureRandom sr = new SecureRandom();
        sr.nextBytes(bValue);
        return bValue;
    }
}
