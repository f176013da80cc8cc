package com.mivaria.operate;

import android.text.TextUtils;

import java.util.UUID;

/**
 * The device identifier: a random UUID made on first use and kept in the SDK prefs, so it stays
 * the same across starts.
 */
public class UdidProvider {
    public static final String UDID_KEY = "KEY_UDID";

    public String udid;

    public String getUdid() {
        if (TextUtils.isEmpty(udid)) {
            udid = EncryptedPrefs.loadString(UDID_KEY, "");
            if (TextUtils.isEmpty(udid)) {
                udid = UUID.randomUUID().toString();
                EncryptedPrefs.saveString(UDID_KEY, udid);
            }
        }
        return udid;
    }
}
