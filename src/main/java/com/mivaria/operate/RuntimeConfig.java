/*
 * Holds mutable runtime settings for the SDK as public fields with matching getters and setters,
 * each starting from a fixed default. It also defines a small fixed-capacity string queue. No
 * method here validates values or links one field to another, so any range a caller relies on must
 * be enforced where the values are set.
 */
package com.mivaria.operate;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * SDK 运行时配置
 */
public class RuntimeConfig {

    public long timestamp = 0L;
    public int counter = 0;
    public boolean sampleEnabled = false;
    public boolean debugMode = false;
    public int retryCount = 1;
    public int timeoutSeconds = 300;
    public int maxRetries = 3;
    public float backoffFactor = 1.8f;
    public float jitterRatio = 0.3f;
    public double sessionTimeout = 240.0;
    public double heartbeatInterval = 60.0;
    public double reportMultiplier = 2.0;

    public boolean offlineMode = false;

    /**
     * By default this holds the same Set object as
     * PushConstants.SettingKeys.DEFAULT_EXCLUDE_FIELDS, not a copy.
     */
    public Set<String> whitelistKeys = PushConstants.SettingKeys.DEFAULT_EXCLUDE_FIELDS;
    public boolean autoUpload = false;
    public int batchSize = 1;
    public int maxStorageBytes = 10000;
    public int maxRecordCount = 100;

    public int pendingCount = 0;
    public boolean verboseLog = false;
    public int compressThresholdBytes = 1024;
    public int flushIntervalMs = 500;
    /**
     * Null until setStringQueue is called.
     */
    public StringRingBuffer stringQueue;

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long t) { this.timestamp = t; }
    public int getCounter() { return counter; }
    public void setCounter(int c) { this.counter = c; }
    public boolean isSampleEnabled() { return sampleEnabled; }
    public void setSampleEnabled(boolean b) { this.sampleEnabled = b; }
    public boolean isDebugMode() { return debugMode; }
    public void setDebugMode(boolean b) { this.debugMode = b; }
    public int getRetryCount() { return retryCount; }
    public void setRetryCount(int c) { this.retryCount = c; }
    public int getTimeoutSeconds() { return timeoutSeconds; }
    public void setTimeoutSeconds(int s) { this.timeoutSeconds = s; }
    public int getMaxRetries() { return maxRetries; }
    public void setMaxRetries(int r) { this.maxRetries = r; }
    public float getBackoffFactor() { return backoffFactor; }
    public void setBackoffFactor(float f) { this.backoffFactor = f; }
    public float getJitterRatio() { return jitterRatio; }
    public void setJitterRatio(float r) { this.jitterRatio = r; }
    public double getSessionTimeout() { return sessionTimeout; }
    public void setSessionTimeout(double t) { this.sessionTimeout = t; }
    public double getHeartbeatInterval() { return heartbeatInterval; }
    public void setHeartbeatInterval(double i) { this.heartbeatInterval = i; }
    public double getReportMultiplier() { return reportMultiplier; }
    public void setReportMultiplier(double m) { this.reportMultiplier = m; }

    public boolean isOfflineMode() { return offlineMode; }
    public void setOfflineMode(boolean b) { this.offlineMode = b; }

    public Set<String> getWhitelistKeys() { return whitelistKeys; }
    public void setWhitelistKeys(Set<String> s) { this.whitelistKeys = s; }
    public boolean isAutoUpload() { return autoUpload; }
    public void setAutoUpload(boolean b) { this.autoUpload = b; }
    public int getBatchSize() { return batchSize; }
    public void setBatchSize(int s) { this.batchSize = s; }
    public int getMaxStorageBytes() { return maxStorageBytes; }
    public void setMaxStorageBytes(int b) { this.maxStorageBytes = b; }
    public int getMaxRecordCount() { return maxRecordCount; }
    public void setMaxRecordCount(int c) { this.maxRecordCount = c; }

    public int getPendingCount() { return pendingCount; }
    public void setPendingCount(int c) { this.pendingCount = c; }
    public boolean isVerboseLog() { return verboseLog; }
    public void setVerboseLog(boolean b) { this.verboseLog = b; }
    public int getCompressThresholdBytes() { return compressThresholdBytes; }
    public void setCompressThresholdBytes(int b) { this.compressThresholdBytes = b; }
    public int getFlushIntervalMs() { return flushIntervalMs; }
    public void setFlushIntervalMs(int i) { this.flushIntervalMs = i; }
    public StringRingBuffer getStringQueue() { return stringQueue; }
    public void setStringQueue(StringRingBuffer q) { this.stringQueue = q; }

    /**
     * 固定容量的字符串队列，按已写入的数量循环读取
     */
    public static class StringRingBuffer {
        /**
         * Only the first writeIndex slots hold pushed values; the rest stay null.
         */
        public final String[] items;
        public int readIndex;
        public int writeIndex;

        public StringRingBuffer(int capacity) {
            items = new String[capacity];
            readIndex = 0;
            writeIndex = 0;
        }

        /**
         * Appends without wrapping, so at most capacity values may be pushed; one more push throws
         * ArrayIndexOutOfBoundsException. A zero-capacity buffer ignores every push.
         */
        public void push(String value) {
            if (items.length == 0) return;
            items[writeIndex++] = value;
        }

        /**
         * Cycles over the pushed values only. After pushing a, b and c, calls return a, b, c, and
         * then 3 % 3 = 0 gives a again. At least one push must come first, since a writeIndex of 0
         * makes the modulo throw ArithmeticException.
         */
        public String next() {
            final int startPos = readIndex % writeIndex;
            final String value = items[startPos];
            readIndex = startPos + 1;
            return value;
        }

        /**
         * Copies every slot, so unused slots add a single null element and repeated strings
         * collapse. Capacity 5 with a, b, a pushed gives {a, b, null}.
         */
        public Set<String> toSet() {
            return new HashSet<>(Arrays.asList(items));
        }
    }
}
