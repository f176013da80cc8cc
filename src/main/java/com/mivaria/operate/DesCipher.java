/*
 * Encrypts strings with DES in CBC mode with PKCS5 padding, using the fixed KEY and IV constants,
 * and carries the ciphertext as uppercase hex. encrypt turns the string's default-charset bytes
 * into ciphertext and then hex; decrypt undoes both steps in reverse order and decodes the result
 * with the default charset.
 */
package com.mivaria.operate;

import android.support.annotation.NonNull;

import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesCipher {

    public static final String KEY = "PLACEHOLDER_DES_KEY";
    public static final String IV = "12345678";

    public static String encrypt(@NonNull String data) {
        byte[] res = doCipher(Cipher.ENCRYPT_MODE, data.getBytes());
        return toHex(res);
    }

    public static String decrypt(@NonNull String data) {
        byte[] res = doCipher(Cipher.DECRYPT_MODE, fromHex(data.getBytes()));
        return new String(res);
    }

    /**
     * Builds the key, cipher and IV on every call; on any exception it prints the trace and
     * returns the input bytes unchanged.
     */
    public static byte[] doCipher(int mode, @NonNull byte[] data) {
        try {
            DESKeySpec keySpec = new DESKeySpec(KEY.getBytes());
            SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            IvParameterSpec ivSpec = new IvParameterSpec(IV.getBytes());
            cipher.init(mode, key, ivSpec);
            return cipher.doFinal(data);
        } catch(Exception e) {
            e.printStackTrace();
            return data;
        }
    }

    public static String toHex(byte[] data) {
        StringBuilder stringBuilder = new StringBuilder();
        if (data != null) {
            for (int i = 0; i < data.length; ++i) {
                // Masking with 0xff turns a negative byte into 0..255, so -1 becomes ff; single
                // digits get a leading zero, so 10 becomes 0a, which keeps two characters per byte
                // before uppercasing.
                String hex = Integer.toHexString(data[i] & 0xff);
                if (hex.length() == 1) {
                    stringBuilder.append('0');
                }
                stringBuilder.append(hex);
            }
        }
        return stringBuilder.toString().toUpperCase(Locale.US);
    }

    public static byte[] fromHex(byte[] data) {
        // Reads two characters per output byte; an odd length throws IllegalArgumentException, and
        // a pair that fails to parse leaves that byte as 0.
        if (data.length % 2 == 0) {
            byte[] bytes = new byte[data.length / 2];
            for (int i = 0; i < data.length; i = i + 2) {
                String hex = new String(data, i, 2);
                try{
                    bytes[i / 2] = (byte) Integer.parseInt(hex, 16);
                }catch (NumberFormatException e){
                    e.printStackTrace();
                }
            }
            return bytes;
        }
        throw new IllegalArgumentException();
    }
}
