/*
 * Supplies a RuntimeConfig either from the server or from a local preferences cache. Each call
 * counts as an attempt: the first two always fetch from the server, and from the third on a stored
 * copy is used when one exists. A server fetch sends an AES-encrypted protobuf header and checks
 * both the HTTP status and the response code. It then maps the reply's payload and settings fields
 * into a RuntimeConfig and saves that to the cache. The static lastSyncTime is set when a fetch
 * starts, is shared by all instances, and drives isExpired.
 */
package com.mivaria.operate;

import android.os.Build;

import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.support.Device;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 提供了 {@link #isExpired(RuntimeConfig)} 检测配置是否已过期的方法
 */
public class ImConfigLoader implements ThrowingSupplier<RuntimeConfig> {

    /**
     * Milliseconds at the start of the latest fetch. It is 0 until the first fetch, and local
     * loads never change it.
     */
    public static long lastSyncTime = 0;

    public final Prefs configStore;
    public final String appId;
    public final String secret;
    public final String clientKey;
    public final String channelId;
    public final String deviceChannel;
    /**
     * Counts calls to call() on this instance; nothing in this class resets it.
     */
    public final AtomicInteger attemptCount = new AtomicInteger(0);

    public ImConfigLoader(final String appId, final String secret, final String clientKey, final String channelId, final String deviceChannel) {
        this.appId = appId;
        this.secret = secret;
        this.clientKey = clientKey;
        this.channelId = channelId;
        this.deviceChannel = deviceChannel;
        // The cache is the CONFIG_INFO store selected by appId, clientKey, channelId and
        // deviceChannel.
        PrefSelector delegate = PrefSelector.fromParts(appId, clientKey, channelId, deviceChannel);
        this.configStore = delegate.getPref("CONFIG_INFO");
    }

    @Override
    public RuntimeConfig call() throws Exception {
        // The logged count is the value before this call's increment.
        LogHelper.logDebug("number of request attempts %d", attemptCount.get());
        // incrementAndGet yields 1, 2, 3 and so on, so calls 1 and 2 skip the cache and calls from
        // 3 onward read it first. If nothing is stored yet, the code falls through to the server.
        if (attemptCount.incrementAndGet() >= 3) {
            RuntimeConfig config = new RuntimeConfig();
            if (loadLocalConfig(config)) return config;
        }

        // If the fetch throws, the exception reaches the caller and nothing is saved, so any
        // earlier cache stays as it was.
        RuntimeConfig cloud = fetchCloudConfig();
        saveLocalConfig(cloud);
        return cloud;
    }

    /**
     * 判断配置是否已过期
     */
    public static boolean isExpired(RuntimeConfig config) {
        // counter is a lifetime in seconds added to the last fetch time. With counter 300 and a
        // fetch at time T, the config expires after T + 300000 ms. Before any fetch lastSyncTime
        // is 0, so a config counts as expired unless counter covers the current epoch seconds.
        long nextSyncTime = config.getCounter() * 1000L + lastSyncTime;
        return nextSyncTime < System.currentTimeMillis();
    }

    public final RuntimeConfig fetchCloudConfig() throws Exception {
        LogHelper.logDebug("read cloud configuration");
        // Set before the request is sent, so a failed fetch also restarts the expiry window.
        lastSyncTime = System.currentTimeMillis();

        EventLogger.debug("===== appId=%s", appId);
        // 配置请求
        final PBThee.Header header = PBThee.Header.newBuilder()
                .setDeviceId(appId)
                .setUserAgent(channelId)
                .setReferer(deviceChannel)
                .setBuildNumber(clientKey)
                .setDeviceModel(PackageUtils.getAppVersionName())
                .setOsVersion(SdkEntry.getAppContext().getPackageName())
                .setAppVersion("")
                .setLocale(Build.VERSION.RELEASE)
                .setTimezone("1.0.0-SNAPSHOT")
                .setProtocolVersion(16)
                .setTimestamp(SdkEntry.currentTimeSeconds())
                .setPlatform(PBThee.Header.Platform.ANDROID)
                .setNetwork(PBThee.Header.Network.forNumber(Device.currentNetworkType().code))
                .setAppId(Build.BRAND)
                .setProcessName(Build.MODEL)
                .build();
        final PBThee.HeaderMessage.Builder headerMessageBuilder = PBThee.HeaderMessage.newBuilder();
        headerMessageBuilder.setHeader(header);
        // The serialized header is encrypted with the secret's bytes in the platform default
        // charset, and the server must decrypt with the same key.
        byte[] encrypted = AesCipher.encrypt(headerMessageBuilder.build().toByteArray(), secret.getBytes());
        // App-Id travels as a plain header next to the encrypted octet-stream body.
        SignedRequest request = new SignedRequest(EnvironmentSetter.getConfigUrl())
                .setBody(encrypted)
                .addHeader("Content-Type", "application/octet-stream")
                .addHeader("App-Id", appId);
        final ApiResponse reply = request.executeSync();
        // A failed request (an HTTP error or no network) leaves an empty body, which would parse
        // as code 0, so it throws here like a non-zero code.
        if (!reply.isSuccess()) {
            throw new Exception(String.format("request of configure; status=%d", reply.getStatusCode()));
        }
        final PBThee.Response response = PBThee.Response.parseFrom(reply.getBody());

        // A parsed response with a non-zero code is a server-side rejection; its code and message
        // go into the thrown exception.
        if (response.getCode().getNumber() != 0) {
            throw new Exception(String.format("request of configure; code=%d; message=%s",
                    response.getCode().getNumber(), response.getMessage()));
        }

        // The payload bytes hold an Envelope, and its payload and config parts supply every field
        // set below.
        final PBThee.Envelope messageHeader = PBThee.Envelope.parseFrom(response.getPayload());
        final PBThee.Payload payload = messageHeader.getPayload();
        final PBThee.Config config = messageHeader.getConfig();
        final PBThee.Config.Settings configSetting = config.getSettings();
        // Sized to the number of items pushed in the loop below.
        RuntimeConfig.StringRingBuffer ringBuffer = new RuntimeConfig.StringRingBuffer(payload.getItemsList().size());
        for (String stringItem : payload.getItemsList()) {
            Logger.logError((Object) stringItem);
            ringBuffer.push(stringItem);
        }
        RuntimeConfig c = new RuntimeConfig();
        c.setStringQueue(ringBuffer);
        // The retry count is fixed at 1 here rather than taken from the reply.
        c.setRetryCount(1);
        // These pairings must match the keys in saveLocalConfig and loadLocalConfig, which are
        // named after the source fields. For example maxDelay goes into timeoutSeconds, and
        // CONFIG_RETRY_MAX_DELAY_KEY stores getTimeoutSeconds.
        c.setTimeoutSeconds(payload.getDetail().getMaxDelay());
        c.setMaxRetries(payload.getDetail().getBaseDelay());
        c.setBackoffFactor(payload.getDetail().getFactor());
        c.setJitterRatio(payload.getDetail().getJitter());
        c.setHeartbeatInterval((double) payload.getHeartbeat());
        c.setSessionTimeout((double) payload.getCount());
        c.setReportMultiplier((double) payload.getLimit());
        c.setTimestamp(config.getVersion());
        // counter becomes the lifetime in seconds that isExpired adds to lastSyncTime.
        c.setCounter(messageHeader.getCounter());
        c.setSampleEnabled(messageHeader.isSampleEnabled());
        PBThee.Config.Settings.ConfigFlags schedule = configSetting.getSchedule();
        c.setOfflineMode(schedule.isCompressed());
        List<String> whiteListKeys = schedule.getItemsList();
        // Copied into a HashSet, which drops duplicates and the reply's order.
        c.setWhitelistKeys(new HashSet(whiteListKeys));
        c.setDebugMode(schedule.isEncrypted());
        PBThee.Config.Settings.Details details = configSetting.getDetails();
        c.setAutoUpload(details.isEnabled());
        // Enum values are stored as their numbers.
        c.setBatchSize(details.getLevel().getNumber());
        c.setMaxStorageBytes(configSetting.getKind());
        c.setMaxRecordCount(configSetting.getLevel());
        c.setFlushIntervalMs(configSetting.getRetries());
        c.setVerboseLog(configSetting.isEnabled());
        c.setCompressThresholdBytes(configSetting.getLimit());
        c.setPendingCount(config.getServiceStatus().getNumber());
        return c;
    }

    public final boolean loadLocalConfig(final RuntimeConfig config) {
        try {
            // 是否存储过,如存储过则读取
            final boolean isExist = configStore.getBoolean("CONFIG_EXIST_KEY", false);
            if (!isExist) return false;
            LogHelper.logDebug("read local configuration");
            Set<String> itemsSet = configStore.getStringSet("CONFIG_NODES_KEY", new HashSet<String>());
            // Items come back in set iteration order, not the server's order.
            RuntimeConfig.StringRingBuffer ringBuffer = new RuntimeConfig.StringRingBuffer(itemsSet.size());
            for (String stringItem : itemsSet) {
                ringBuffer.push(stringItem);
            }
            config.setStringQueue(ringBuffer);
            // A default applies only to a missing key; after a complete save every key here is
            // present.
            config.setRetryCount(configStore.getInt("CONFIG_RETRY_MIN_DELAY_KEY", 1));
            config.setTimeoutSeconds(configStore.getInt("CONFIG_RETRY_MAX_DELAY_KEY", 300));
            config.setMaxRetries(configStore.getInt("CONFIG_RETRY_BASE_DELAY_KEY", 3));
            config.setBackoffFactor(configStore.getFloat("CONFIG_RETRY_FACTOR_KEY", 1.8F));
            config.setJitterRatio(configStore.getFloat("CONFIG_RETRY_JITTER_KEY", 0.3F));
            config.setHeartbeatInterval(configStore.getDouble("CONFIG_HEARTBEAT_KEY", 60.0D));
            config.setSessionTimeout(configStore.getDouble("CONFIG_HEARTBEAT_MAX_KEY", 240.0D));
            config.setReportMultiplier(configStore.getDouble("CONFIG_HEARTBEAT_STEP_KEY", 2.0D));
            config.setTimestamp(configStore.getLong("CONFIG_LAST_UPDATE_TIME_KEY", 0L));
            config.setCounter(configStore.getInt("CONFIG_CACHE_MAX_AGE_KEY", 0));
            config.setSampleEnabled(configStore.getBoolean("CONFIG_IS_SYNC_OFFLINE_MESSAGE_KEY", false));
            config.setOfflineMode(configStore.getBoolean("CONFIG_IS_REPORT_ENABLED_KEY", false));
            // The exclude-fields key holds the whitelist set, falling back to the default set in
            // PushConstants.
            config.setWhitelistKeys(configStore.getStringSet("CONFIG_REPORT_EXCLUDE_FIELDS_KEY", PushConstants.SettingKeys.DEFAULT_EXCLUDE_FIELDS));
            config.setDebugMode(configStore.getBoolean("CONFIG_REPORT_OFFLINE_ENABLED_KEY", false));
            config.setAutoUpload(configStore.getBoolean("CONFIG_REPORT_RUNTIME_LOG_ENABLED_KEY", false));
            config.setBatchSize(configStore.getInt("CONFIG_REPORT_RUNTIME_LOG_EVENT_LEVEL_KEY", 1));
            config.setMaxStorageBytes(configStore.getInt("CONFIG_REPORT_RUNTIME_LOG_INTERVAL_KEY", 10000));
            config.setMaxRecordCount(configStore.getInt("CONFIG_REPORT_RUNTIME_LOG_LIMIT_KEY", 100));
            config.setVerboseLog(configStore.getBoolean("CONFIG_REPORT_RUNTIME_LOG_COMPRESS_ENABLED_KEY", false));
            config.setCompressThresholdBytes(configStore.getInt("CONFIG_RUNTIME_LOG_COMPRESS_MIN_BYTES_KEY", 1024));
            config.setPendingCount(configStore.getInt("CONFIG_SERVICE_STATUS_KEY", 0));
            return true;
        } catch (Exception e) {
            LogHelper.logThrowable(e);
            return false;
        }
    }

    public final void saveLocalConfig(final RuntimeConfig config) {
        //2.缓存。
        Set<String> stringSet = config.getStringQueue().toSet();
        configStore.putStringSet("CONFIG_NODES_KEY", stringSet);
        configStore.putInt("CONFIG_RETRY_MIN_DELAY_KEY", config.getRetryCount());
        configStore.putInt("CONFIG_RETRY_MAX_DELAY_KEY", config.getTimeoutSeconds());
        configStore.putInt("CONFIG_RETRY_BASE_DELAY_KEY", config.getMaxRetries());
        configStore.putFloat("CONFIG_RETRY_FACTOR_KEY", config.getBackoffFactor());
        configStore.putFloat("CONFIG_RETRY_JITTER_KEY", config.getJitterRatio());
        configStore.putDouble("CONFIG_HEARTBEAT_KEY", config.getHeartbeatInterval());
        configStore.putDouble("CONFIG_HEARTBEAT_MAX_KEY", config.getSessionTimeout());
        configStore.putDouble("CONFIG_HEARTBEAT_STEP_KEY", config.getReportMultiplier());
        configStore.putLong("CONFIG_LAST_UPDATE_TIME_KEY", config.getTimestamp());
        configStore.putInt("CONFIG_CACHE_MAX_AGE_KEY", config.getCounter());
        configStore.putBoolean("CONFIG_IS_SYNC_OFFLINE_MESSAGE_KEY", config.isSampleEnabled());
        configStore.putBoolean("CONFIG_IS_REPORT_ENABLED_KEY", config.isOfflineMode());
        // Copying gives the store a set instance separate from the one config holds.
        Set<String> whitelistKeys = new HashSet<>(config.getWhitelistKeys());
        configStore.putStringSet("CONFIG_REPORT_EXCLUDE_FIELDS_KEY", whitelistKeys);
        configStore.putBoolean("CONFIG_REPORT_OFFLINE_ENABLED_KEY", config.isDebugMode());
        configStore.putBoolean("CONFIG_REPORT_RUNTIME_LOG_ENABLED_KEY", config.isAutoUpload());
        configStore.putInt("CONFIG_REPORT_RUNTIME_LOG_EVENT_LEVEL_KEY", config.getBatchSize());
        configStore.putInt("CONFIG_REPORT_RUNTIME_LOG_INTERVAL_KEY", config.getMaxStorageBytes());
        configStore.putInt("CONFIG_REPORT_RUNTIME_LOG_LIMIT_KEY", config.getMaxRecordCount());
        configStore.putBoolean("CONFIG_REPORT_RUNTIME_LOG_COMPRESS_ENABLED_KEY", config.isVerboseLog());
        configStore.putInt("CONFIG_RUNTIME_LOG_COMPRESS_MIN_BYTES_KEY", config.getCompressThresholdBytes());
        configStore.putInt("CONFIG_SERVICE_STATUS_KEY", config.getPendingCount());
        // Written last, so the flag is put only after all other keys have been put.
        configStore.putBoolean("CONFIG_EXIST_KEY", true);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Collects the loader's values fluently; build hands them to the constructor.
     */
    public static class Builder {

        public String appId;
        public String secret;
        public String cryptoKey;
        public String keyPair;
        public String channel;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setSecret(String secret) {
            this.secret = secret;
            return this;
        }


        /**
         * Sets both key strings in one call.
         */
        public Builder setKeyPair(String cryptoKey, String keyPair) {
            this.cryptoKey = cryptoKey;
            this.keyPair = keyPair;
            return this;
        }

        public Builder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public ImConfigLoader build() {
            return new ImConfigLoader(appId, secret, channel, cryptoKey, keyPair);
        }

    }

}
