package com.mivaria.operate;

/**
 * Holds a public, mutable array of string values and two names for an AES key and IV.
 */
public class CryptoConfig {

    public static String[] CONFIG_VALUES = new String[]{"120","0","196","1","213","2","2"};

    public static final class AesConfig{
        public static String AES_KEY_NAME = "aes_key";
        public static String AES_IV_NAME = "aes_iv";
    }

}
