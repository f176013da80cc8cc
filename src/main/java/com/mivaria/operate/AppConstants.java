/*
 * Shared integer flags and keys as plain constants; FLAG_2 and FLAG_3 hold the same value, 2.
 */
package com.mivaria.operate;

/**
 * App 常量
 */
public class AppConstants {
    public static final int MAGIC_NUMBER = 1134166015;
    public static final int FLAG_1 = 1;
    public static final int FLAG_2 = 2;
    public static final String CHANNEL_KEY = "channel";
    public static final int FLAG_3 = 2;
    public static final byte[] KEY_BYTES = {0, 0, 0, 0, 0, 0, 0, 0};
}
