/*
 * Reversible text codec for tokens: UTF-8 Base64 with +, / and = replaced by -, _ and ., followed
 * by two character swaps that decodeUrlSafe repeats to restore the original order.
 */
package com.mivaria.operate;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class TokenCodec {

    public static String encodeUrlSafe(String input) {
        if (TextUtils.isEmpty(input)) {
            return "";
        }
        String encoder = null;
        try {
            encoder = Base64.encodeToString(input.getBytes("UTF-8"), Base64.NO_WRAP);
            encoder = encoder.replace('+', '-').replace('/', '_').replace('=', '.');

            // NO_WRAP Base64 of non-empty input is a multiple of four characters long, so this
            // holds for every non-empty token. Example: "abc" gives "YWJj"; swapping positions 0
            // and 1 gives "WYJj", and swapping 2 and 3 gives "WYjJ".
            if (encoder.length() >= 3) {
                StringBuilder sb = new StringBuilder(encoder);
                char first = sb.charAt(0);
                sb.setCharAt(0, sb.charAt(sb.length() - 3));
                sb.setCharAt(sb.length() - 3, first);

                char second = sb.charAt(2);
                sb.setCharAt(2, sb.charAt(sb.length() - 1));
                sb.setCharAt(sb.length() - 1, second);
                encoder = sb.toString();
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Returns an empty string for empty input or when UTF-8 is unsupported.
        return encoder == null ? "" : encoder;
    }

    public static String decodeUrlSafe(String input) {
        if (TextUtils.isEmpty(input)) {
            return "";
        }

        String encoder = null;
        try {
            // For lengths of four and more the two swaps touch separate positions, so applying
            // them in the same order undoes the encoder's swaps.
            char[] chars = input.toCharArray();
            char first = chars[0];
            chars[0] = chars[chars.length - 3];
            chars[chars.length - 3] = first;

            char second = chars[2];
            chars[2] = chars[chars.length - 1];
            chars[chars.length - 1] = second;
            encoder = String.valueOf(chars);

            encoder = encoder.replace('-', '+').replace('_', '/').replace('.', '=');
            byte[] bytes = Base64.decode(encoder, Base64.NO_WRAP);
            encoder = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }

        return encoder == null ? "" : encoder;
    }
}
