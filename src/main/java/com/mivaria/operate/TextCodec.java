/*
 * String helpers for UTF-8 URL encoding and for URL-safe, unwrapped Base64 of plain or
 * concatenated values.
 */
package com.mivaria.operate;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TextCodec {

    public static String urlEncode(String input) {
        try {
            input = URLEncoder.encode(input, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.logWtfFormat(e.getMessage());
        }
        return input;
    }

    /**
     * 执行Base64编码(URL_SAFE, NO_WRAP)
     */
    public static String base64Encode(CharSequence input) {
        // getBytes uses the platform default charset, not an explicit UTF-8.
        return Base64.encodeToString(input.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * 连接参数,然后执行Base64编码
     *
     * @see #base64Encode(CharSequence)
     */
    public static String joinToBase64(Object... params) {
        StringBuilder sb = new StringBuilder();
        for (Object p : params) {
            // Null arguments add nothing: joinToBase64("a", null, 1) encodes "a1".
            CharSequence cs = p == null ? "" : String.valueOf(p);
            sb.append(cs);
        }
        return base64Encode(sb.toString());
    }
}
