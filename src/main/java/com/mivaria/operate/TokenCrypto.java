/*
 * Fetches a token from the platform API and decrypts it. requestToken posts to TOKEN_PATH, and on
 * success decodeToken splits the server string into a key section and a payload. rsaDecrypt
 * recovers a key and IV from the key section with the stored public key, and
 * CryptInitializer.decryptString decrypts the payload with them. The decrypted token is stored in
 * the SDK options as "X-T", and the callback receives parseToken's MD5 digest of it.
 * publicKeyBytes, set once in the constructor, is the only instance state, and both RSA methods
 * use it.
 */
package com.mivaria.operate;

import android.util.Base64;

import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.RequestBuilder;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.json.JSONObject;

/**
 * 处理token的获取和解密
 *
 */
public class TokenCrypto {
    public static final String TOKEN_PATH = "stk/pc/v1.0/conf-tok";
    public static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * Parallel to URL_SAFE_CHARS: character i there is replaced by character i here, so the two
     * arrays must keep the same length and order.
     */
    public final char[] STD_BASE64_CHARS = new char[] {'+', '/', '='};
    public final char[] URL_SAFE_CHARS = new char[] {'-', '_', '.'};

    // store the RSA public key info
    public final byte[] publicKeyBytes;

    /**
     * The header is stripped only when a "\n" follows it. After every newline and the footer are
     * removed, the Base64 body remains, and it decodes to the X.509-encoded key bytes that
     * X509EncodedKeySpec expects.
     */
    public TokenCrypto(String rsaPublicKey) {
        String key = rsaPublicKey.replace("-----BEGIN PUBLIC KEY-----\n", "");
        key = key.replaceAll("\n", "");
        key = key.replace("-----END PUBLIC KEY-----", "");

        publicKeyBytes = Base64.decode(key, Base64.NO_WRAP);
    }

    public void requestToken(final AlResultCallback<String> callback) {
        final RequestBuilder builder = RequestBuilder.post().setUrl(ApiConfig.platformApiUrl + TOKEN_PATH);

        // On a failed response, the callback gets a result built from that response. On success,
        // the token goes through decodeToken and is stored under "X-T", even when it is "".
        final AlResultCallback<TokenResponse> handleTokenResponse = new AlResultCallback<TokenResponse>() {
            @Override
            public void onResult(AlResult<TokenResponse> response) {
                if (response.success()) {
                    final String rawToken = response.data().token;
                    final String token = decodeToken(rawToken);

                    OperateSdk.getOptions().putExtra("X-T", token);
                    Logger.logDebugFormat("[Crypt] token received");
                    // decodeToken returns "" on any failure, and that is the only case mapped to
                    // BAD.
                    callback.onResult(token.isEmpty() ? new AlResult<String>(AlResult.BAD) : new AlResult<String>(AlResult.OK, parseToken(token)));
                } else {
                    callback.onResult(new AlResult<String>(response));
                }
            }
        };
        builder.executeAsync(TokenResponse.class, handleTokenResponse);
    }

    /**
     * Splits the decoded text on "|" and hashes the last 3 characters of part 0, all of part 1,
     * and part 1's follower from index 3. For example, "abcdef|X|123456" hashes "defX456". Fewer
     * than three parts, or parts 0 or 2 shorter than 3 characters, throw an exception that this
     * method does not catch.
     */
    public String parseToken(String token) {
        final String base64 = normalizeBase64(token);
        final byte[] bytes = Base64.decode(base64, Base64.NO_WRAP);
        final String value = new String(bytes);
        final String[] array = value.split("\\|");

        return Md5Utils.stringMd5(array[0].substring(array[0].length() - 3) + array[1] + array[2].substring(3));
    }

    /**
     * Inputs shorter than 4 characters are returned unchanged, because unscramble indexes position
     * len - 3 as well as positions 0 and 2. Longer inputs first have '-', '_' and '.' mapped back
     * to '+', '/' and '='.
     */
    public String normalizeBase64(String base64) {
        if (base64.length() < 4) {
            return base64;
        }

        for (int i = 0; i < URL_SAFE_CHARS.length; i++) {
            base64 = base64.replace(URL_SAFE_CHARS[i], STD_BASE64_CHARS[i]);
        }

        return unscramble(base64);
    }

    public String rsaDecrypt(String s) {
        // A new key and Cipher are built on every call. Any failure prints the stack trace and
        // falls through to return "".
        byte[] bytes = Base64.decode(s.getBytes(), Base64.NO_WRAP);

        try {
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBytes);

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);

            Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, publicKey);

            bytes = cipher.doFinal(bytes);

            return new String(bytes);
        } catch (Exception error) {
            error.printStackTrace();
        }

        return "";
    }

    /**
     * The input is Base64-decoded first, so it must already be Base64. It is padded as in
     * RSA_TRANSFORMATION, the same as rsaDecrypt.
     */
    public String rsaEncrypt(String s) {
        // The result is Base64 without line breaks, which matches the NO_WRAP decoding in
        // rsaDecrypt.
        byte[] bytes = Base64.decode(s, Base64.DEFAULT);

        try {
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);

            Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            bytes = cipher.doFinal(bytes);

            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception error) {
            error.printStackTrace();
        }

        return "";
    }

    public String decodeToken(String response) {
        try {
            // The last three characters give, in decimal, the length of the key section, which
            // starts at index 5. For example, with a trailing "172", index becomes 177 and content
            // is characters 5 through 176. The payload is then the first 5 characters followed by
            // everything from 177 up to the final three digits.
            int index = Integer.parseInt(response.substring(response.length() - 3));

            index += 5;

            String content = normalizeBase64(response.substring(5, index));

            String raw = response.substring(0, response.length() - 3);
            raw = response.substring(0, 5) + raw.substring(index);

            String aseKey = rsaDecrypt(content);
            // The first 16 characters of the decrypted text are the key and the rest is the IV. A
            // result shorter than 16 characters, such as the "" from a failed rsaDecrypt, throws;
            // the exception is caught below, and "" is returned.
            String iv = aseKey.substring(16);
            aseKey = aseKey.substring(0, 16);

            return new String(CryptInitializer.decryptString(raw, aseKey, iv));
        } catch (Exception error) {
            error.printStackTrace();
        }

        return "";
    }

    /**
     * Worked example: "ABCDEFG" becomes "EBCDAFG" after the first swap and "EBGDAFC" after the
     * second.
     */
    public final String unscramble(String base64) {
        int len = base64.length();

        // swap the first character with the one at len - 3, then the one at 2 with the last
        String s = base64.substring(0, 0) + base64.charAt(len - 3) +
            base64.substring(1, len - 3) + base64.charAt(0) + base64.substring(len - 2);

        return s.substring(0, 2) + s.charAt(len - 1) +
            s.substring(3, len - 1) + s.charAt(2) + s.substring(len);
    }

    public static class TokenResponse implements ResponseParser {
        // 服务器返回的token
        public String token;

        @Override
        public void parse(JSONObject json) {
            // The token is read from key "d"; a missing key gives "".
            token = json.optString("d");
        }

        @Override
        public boolean isSuccess(int errorCode, JSONObject json) {
            // Both conditions must hold: HTTP status 200 and a body code of 0, plus a result
            // field. PopupConfig instead expects a body code of 200.
            return errorCode == 200
                && new JsonChecker().addEquals(0, "code")
                .addExists("result")
                .validate(json);
        }
    }
}
