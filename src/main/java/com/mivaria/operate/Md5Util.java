/*
 * Computes MD5 digests as hex strings, returning an empty string for null or empty input or on any
 * failure.
 */
package com.mivaria.operate;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class Md5Util {

    public static String md5(String input) {
        if (TextUtils.isEmpty(input))
            return "";

        try {
            // Strings are hashed as their UTF-8 bytes, so equal text always gives the same digest.
            byte[] inputBytes = input.getBytes("utf-8");
            return md5(inputBytes);
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public static String md5(byte[] inputBytes) {
        if (inputBytes == null)
            return "";

        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(inputBytes);
        } catch (Exception e) {
            return "";
        }
        return HexCodec.encodeHexString(md.digest());
    }

}
