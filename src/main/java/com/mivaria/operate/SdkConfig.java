/*
 * Holds reporting and logging settings as plain fields. Setters store values as given, except that
 * the report interval is converted from seconds to milliseconds and the local storage count is
 * raised to at least 500. Only logEnabled and receiptEnabled start true; the other fields start at
 * zero, false or null until set.
 */
package com.mivaria.operate;

import android.support.annotation.NonNull;

import java.util.Set;

public class SdkConfig {

    public boolean logEnabled = true;
    public int logLevel;
    public int reportInterval;
    public int reportLimit;
    public int reportLocalStorageNum;
    public boolean reportCompressEnabled;
    public int reportCompressMinBytes;
    public long lastUpdateTime;
    public boolean receiptEnabled = true;
    /**
     * Null until setReceiptExcludeFields is called, and toString prints it as null until then.
     */
    public Set<String> receiptExcludeFields;
    public boolean reportOfflineEnabled;

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public int getLogLevel() {
        return logLevel;
    }

    /**
     * Returns milliseconds, as stored by setReportInterval.
     */
    public int getReportInterval() {
        return reportInterval;
    }

    public int getReportLimit() {
        return reportLimit;
    }

    /**
     * Returns 0 until the setter runs, since the 500 minimum is applied only there.
     */
    public int getReportLocalStorageNum() {
        return reportLocalStorageNum;
    }

    public boolean isReportCompressEnabled() {
        return reportCompressEnabled;
    }

    public int getReportCompressMinBytes() {
        return reportCompressMinBytes;
    }

    public boolean isReceiptEnabled() {
        return receiptEnabled;
    }

    public Set<String> getReceiptExcludeFields() {
        return receiptExcludeFields;
    }

    public boolean isReportOfflineEnabled() {
        return reportOfflineEnabled;
    }

    /**
     * Prints all eleven fields, with reportInterval shown in milliseconds.
     */
    @Override
    @NonNull
    public String toString() {
        return "Config{" +
                "lastUpdateTime=" + lastUpdateTime +
                ", logEnabled=" + logEnabled +
                ", logLevel=" + logLevel +
                ", reportInterval=" + reportInterval +
                ", reportLimit=" + reportLimit +
                ", reportCompressEnabled=" + reportCompressEnabled +
                ", reportCompressMinBytes=" + reportCompressMinBytes +
                ", receiptEnabled=" + receiptEnabled +
                ", receiptExcludeFields=" + receiptExcludeFields +
                ", reportOfflineEnabled=" + reportOfflineEnabled +
                ", reportLocalStorageNum=" + reportLocalStorageNum +
                '}';
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    // 传入秒，按毫秒保存
    public void setReportInterval(int seconds) {
        // For example, 30 becomes 30000. Inputs above 2147483 overflow the int multiplication and
        // wrap around.
        this.reportInterval = seconds * 1000;
    }

    public void setReportLimit(int reportLimit) {
        this.reportLimit = reportLimit;
    }

    public void setReportLocalStorageNum(int reportLocalStorageNum) {
        // Values below 500 are raised to 500: 200 stores 500, while 800 stores 800.
        this.reportLocalStorageNum = Math.max(500, reportLocalStorageNum);
    }

    public void setReportCompressEnabled(boolean reportCompressEnabled) {
        this.reportCompressEnabled = reportCompressEnabled;
    }

    public void setReportCompressMinBytes(int reportCompressMinBytes) {
        this.reportCompressMinBytes = reportCompressMinBytes;
    }

    public void setReceiptEnabled(boolean receiptEnabled) {
        this.receiptEnabled = receiptEnabled;
    }

    public void setReceiptExcludeFields(Set<String> receiptExcludeFields) {
        this.receiptExcludeFields = receiptExcludeFields;
    }

    public void setReportOfflineEnabled(boolean reportOfflineEnabled) {
        this.reportOfflineEnabled = reportOfflineEnabled;
    }
}
