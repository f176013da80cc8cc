/*
 * Saves and reads the most recently used pay channel through EncryptedPrefs under one fixed key.
 */
package com.mivaria.operate;

public class PayChannelPref {

    public static final String KEY_LATEST_CHANNEL = "PayPref.KEY_LATEST_CHANNEL";

    public static void saveLatestChannel(String channel) {
        Logger.logDebugFormat("--- save channel: %s", channel);
        EncryptedPrefs.saveString(KEY_LATEST_CHANNEL, channel);
    }

    /**
     * Returns an empty string when no channel has been saved.
     */
    public static String getLatestChannel() {
        return EncryptedPrefs.loadString(KEY_LATEST_CHANNEL, "");
    }
}
