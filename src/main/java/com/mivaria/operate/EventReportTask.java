/*
 * Runnable that serialises a batch of events with a device and session header, gzips it when
 * allowed, encrypts it with the app secret and posts it synchronously to the report URL. The reply
 * is parsed as a PBThee.Response whose payload carries the server time. When that time is newer
 * than the stored lastUpdateTime, the stored value advances and a ServiceTimeSyncTask is posted to
 * EventHub. run() catches every exception, so failures show up only as log lines.
 */
package com.mivaria.operate;

import android.content.Context;
import android.os.Build;

import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.support.Device;

import java.util.List;

/**
 * 调用接口上报埋点数据
 */
public class EventReportTask implements Runnable {

    /**
     * Kept by reference, so whatever the list holds when the task runs is what gets sent.
     */
    public final List<PBThee.Event> events;

    public EventReportTask(List<PBThee.Event> events) {
        this.events = events;
    }

    /**
     * Returns without sending when there is no app context or when the list is null or empty.
     */
    private void doReportEvent() throws Exception {
        Context context = SdkEntry.getAppContext();
        if (context == null) {
            return;
        }

        List<PBThee.Event> eventList = events;
        if (eventList == null) {
            return;
        }

        if (eventList.size() == 0) {
            return;
        }
        // Header values are read from SdkEntry, PackageUtils, Device and Build when the task runs,
        // not when it is constructed.
        PBThee.Header.HeaderBuilder headerBuilder = PBThee.Header.newBuilder().setDeviceId(SdkEntry.getAppId())
                .setDeviceModel(PackageUtils.getAppVersionName()).setOsVersion(context.getPackageName()).setAppVersion("")
                .setLocale(Build.VERSION.RELEASE).setTimezone("1.0.0-SNAPSHOT").setUserAgent(SdkEntry.getUid())
                .setReferer(SdkEntry.getToken()).setBuildNumber(SdkEntry.getExtra())
                .setTimestamp(SdkEntry.currentTimeSeconds()).setProtocolVersion(16)
                .setHostName(SdkEntry.getSessionTag()).setPlatform(PBThee.Header.Platform.ANDROID)
                .setNetwork(PBThee.Header.Network.forNumber(Device.currentNetworkType().code))
                .setAppId(Build.BRAND).setProcessName(Build.MODEL);

        PBThee.EventBatch.Builder reportBuilder = PBThee.EventBatch.newBuilder().setHeader(headerBuilder);
        reportBuilder.addAllEvents(events);
        PBThee.EventBatch eventBatch = reportBuilder.build();
        byte[] data = eventBatch.toByteArray();
        // Compression needs the backend flag and a size strictly above the minimum. With a minimum
        // of 1024, a 1025-byte batch is gzipped and a 1024-byte batch is not.
        boolean shouldGzip = EventHub.getInstance().getBackend().isReportCompressEnabled() && EventHub.getInstance().getBackend()
                .getReportCompressMinBytes() < data.length;

        // Captured before compression so that the success log can show both the raw size and the
        // size actually sent.
        final int before = data.length;
        final int count = events.size();
        // Gzip is applied to the plain serialised bytes, before encryption. The Content-Encoding
        // header added below follows the same flag.
        if (shouldGzip) {
            data = ProtoUtils.gzipCompress(data);
        }
        byte[] body = AesCipher.encrypt(data, SdkEntry.getAppSecret().getBytes());
        SignedRequest request = new SignedRequest(EnvironmentSetter.getReportUrl())
                .setBody(body).addHeader("Content-Type", "application/octet-stream").addHeader("App-Id",
                        SdkEntry.getAppId());
        // Added only when the body was compressed.
        if (shouldGzip) {
            request.addHeader("Content-Encoding", "gzip");
        }

        ApiResponse response = request.executeSync();
        if (!response.isSuccess()) {
            Logger.logErrorFormat("report event fail cause by %s", response);
            return;
        }
        // A failed transport result and a non-SUCCESS code both end the task after logging, so no
        // time sync happens in either case.
        PBThee.Response apiResponse = PBThee.Response.parseFrom(response.getBody());
        if (apiResponse.getCode() != PBThee.Code.SUCCESS) {
            Logger.logErrorFormat("report event fail code is %s", apiResponse.getCode());
            return;
        }
        PBThee.Tick Tick = PBThee.Tick.parseFrom(apiResponse.getPayload());
        long serviceTime = Tick.getServerTime();
        // Defaults to the server time itself, so when nothing is stored yet, nothing is written
        // and no sync is posted. Example: stored 100 and server 150 stores 150 and posts a sync,
        // while stored 200 and server 150 does nothing.
        long localTime = PrefsStore.getLong("lastUpdateTime", serviceTime);
        if (localTime < serviceTime) {
            // 本地小于服务器时间，需要同步时间，并更新localTime为服务器时间
            PrefsStore.putLong("lastUpdateTime", serviceTime);
            // 同步服务端时间
            EventHub.getInstance().post(new ServiceTimeSyncTask());
        }
        // Logs the event count, the raw size, the compression flag, the sent size and both times.
        Logger.logErrorFormat(
                "report event --> eventLen=%s,size=%s,needGzip=%s,zipSize=%s,successful;" + "serviceTime=%s,localTime" +
                        "=%s",
                count, before, shouldGzip, data.length, serviceTime, localTime);

    }

    /**
     * Any exception from building, compressing, encrypting, sending or parsing ends here with one
     * generic log line and no retry.
     */
    @Override
    public void run() {
        try {
            doReportEvent();
        } catch (Exception e) {
            Logger.logError("report event fail");
        }
    }
}
