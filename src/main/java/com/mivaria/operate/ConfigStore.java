/*
 * Writes the ten SdkConfig settings to PrefsStore under fixed keys and rebuilds an SdkConfig from
 * them, using a default for any key that was never written.
 */
package com.mivaria.operate;

public class ConfigStore {

    public static void saveConfig(final SdkConfig config){
        PrefsStore.putLong("lastUpdateTime", config.getLastUpdateTime());
        PrefsStore.putBoolean("logEnabled", config.isLogEnabled());
        PrefsStore.putInt("logLevel", config.getLogLevel());
        PrefsStore.putInt("reportInterval", config.getReportInterval());
        PrefsStore.putInt("reportLimit", config.getReportLimit());
        // The storage limit is written under storage_max_num, and loadConfig reads that same key,
        // so the two must change together.
        PrefsStore.putInt("storage_max_num", config.getReportLocalStorageNum());
        PrefsStore.putBoolean("reportOfflineEnabled", config.isReportOfflineEnabled());
        PrefsStore.putBoolean("reportCompressEnabled", config.isReportCompressEnabled());
        PrefsStore.putInt("reportCompressMinBytes", config.getReportCompressMinBytes());
        PrefsStore.putBoolean("receiptEnabled", config.isReceiptEnabled());
    }

    public static SdkConfig loadConfig(){
        SdkConfig config = new SdkConfig();
        // With nothing stored, the defaults are: time 0, logging off at level 2, limit 100, 500
        // stored, offline, compression and receipts on, and a 1024-byte compression floor.
        config.setLastUpdateTime(PrefsStore.getLong("lastUpdateTime", 0L));
        config.setLogEnabled(PrefsStore.getBoolean("logEnabled", false));
        config.setLogLevel(PrefsStore.getInt("logLevel", 2));
        // The stored value is divided by 1000 on load, so with no stored value the default 300000
        // gives an interval of 300.
        config.setReportInterval(PrefsStore.getInt("reportInterval", 300000) / 1000);
        config.setReportLimit(PrefsStore.getInt("reportLimit", 100));
        config.setReportLocalStorageNum(PrefsStore.getInt("storage_max_num", 500));
        config.setReportOfflineEnabled(PrefsStore.getBoolean("reportOfflineEnabled", true));
        config.setReportCompressEnabled(PrefsStore.getBoolean("reportCompressEnabled", true));
        config.setReportCompressMinBytes(PrefsStore.getInt("reportCompressMinBytes", 1024));
        config.setReceiptEnabled(PrefsStore.getBoolean("receiptEnabled", true));
        return config;
    }
}
