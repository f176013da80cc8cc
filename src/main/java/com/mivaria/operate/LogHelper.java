/*
 * A thin static front for EventLogger: it copies runtime settings into an SdkConfig for a session
 * report, forwards log calls, schedules uploads and sends message receipts. Debug and error lines,
 * including throwables, get a process id and region prefix, while info lines do not. logException
 * goes to Logger instead of EventLogger.
 */
package com.mivaria.operate;

import com.mivaria.operate.im.message.PBThee;

public class LogHelper {

    public static void reportPayload(RuntimeConfig runtimeConfig) {
        // Each RuntimeConfig value is copied into the SdkConfig setter paired with it here before
        // the session is reported.
        SdkConfig sdkConfig = new SdkConfig();
        sdkConfig.setLastUpdateTime(runtimeConfig.getTimestamp());
        sdkConfig.setLogEnabled(runtimeConfig.isAutoUpload());
        sdkConfig.setLogLevel(runtimeConfig.getBatchSize());
        sdkConfig.setReceiptEnabled(runtimeConfig.isOfflineMode());
        sdkConfig.setReportInterval(runtimeConfig.getMaxStorageBytes());
        sdkConfig.setReportLimit(runtimeConfig.getMaxRecordCount());
        sdkConfig.setReportLocalStorageNum(runtimeConfig.getFlushIntervalMs());
        sdkConfig.setReportOfflineEnabled(runtimeConfig.isDebugMode());
        sdkConfig.setReportCompressEnabled(runtimeConfig.isVerboseLog());
        sdkConfig.setReportCompressMinBytes(runtimeConfig.getCompressThresholdBytes());
        sdkConfig.setReceiptExcludeFields(runtimeConfig.getWhitelistKeys());
        EventLogger.reportSession(sdkConfig);
    }

    public static void logInfo(String format, Object... args) {
        EventLogger.info(format, args);
    }

    public static void logDebug(String format, Object... args) {
        EventLogger.debug(formatLogTag(format), args);
    }

    public static void logError(String format, Object... args) {
        EventLogger.error(formatLogTag(format), args);
    }

    public static void logThrowable(Throwable t) {
        // Only the message is logged, not the stack trace; a null message shows as "null" after
        // the prefix.
        EventLogger.error(formatLogTag(t.getMessage()));
    }

    public static void logException(Throwable e, String message, Object... args) {
        Logger.logDebugFormat(message, args);

        // The message always goes to Logger; the stack trace is printed only when Logger.isDebug()
        // is true.
        if (Logger.isDebug()) e.printStackTrace();
    }

    public static void flushLogs() {
        EventLogger.scheduleUpload();
    }

    public static void sendMessage(PBThee.Message message, boolean inbound) {
        EventLogger.sendMessageReceipt(message, inbound);
    }

    public static String formatLogTag(String message) {
        // The prefix format is pid;region>message, so pid 1234 and region cn turn "load failed"
        // into "1234;cn>load failed".
        return android.os.Process.myPid() + ";" + SdkEntry.getRegion() + ">" + message;
    }

}
