package com.mivaria.operate;

/**
 * Addresses of the SDK API by name, and the signature of the one-key exchange.
 */
public class ApiUrls {

    public static String getUrl(String name) {
        return ApiConfig.sdkApiUrl + name;
    }

    /**
     * MD5 over the values joined in the order given.
     */
    public static String sign(String... values) {
        return Md5Utils.concatMd5(values);
    }
}
