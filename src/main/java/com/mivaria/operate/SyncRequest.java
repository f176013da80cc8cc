/*
 * Runs one message sync as a Callable: Builder copies its settings into a SyncRequest, call checks
 * that a since sequence, until sequence or parameter list is present, and request sends an
 * encrypted Batch protobuf and parses the reply. call then merges the messages from the reply's
 * body, range and groups into one SyncResult. A failed request yields an empty result; null comes
 * back only when nothing was asked for.
 */
package com.mivaria.operate;

import android.text.TextUtils;

import com.google.protobuf.InvalidProtocolBufferException;
import com.mivaria.operate.im.message.PBThee;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class SyncRequest implements Callable<SyncRequest.SyncResult> {

    //应用id
    public String appId;
    /**
     * Its bytes key the AesCipher encryption of the body; a null value makes request fail and
     * return null.
     */
    public String secretKey;
    public String clientVersion;
    public String deviceId;
    public String userId;
    /**
     * Both sequences are decimal strings parsed with Long.parseLong; a non-numeric value makes
     * request fail and return null.
     */
    public String sinceSeq;
    public String untilSeq;
    /**
     * Each entry's key becomes an item id, and its value, parsed as a long, becomes that item's
     * end.
     */
    public List<Map.Entry<String, String>> params;

    /**
     * call always creates messages, so the list is non-null whenever a result is returned.
     */
    public static class SyncResult {
        public boolean hasNewSession;
        public boolean hasNewMessages;
        public boolean hasMore;
        public List<PBThee.Message> messages;
    }

    public static class Builder {
        public String appId;
        public String secretKey;
        public String clientVersion;
        public String deviceId;
        public String userId;
        public String sinceSeq;
        public String untilSeq;
        public List<Map.Entry<String, String>> params;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setSecretKey(String secretKey) {
            this.secretKey = secretKey;
            return this;
        }

        public Builder setClient(String version, String device) {
            clientVersion = version;
            deviceId = device;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setSinceSeq(String seq) {
            sinceSeq = seq;
            return this;
        }

        public Builder setUntilSeq(String untilSeq) {
            this.untilSeq = untilSeq;
            return this;
        }

        public Builder setParams(List<Map.Entry<String, String>> params) {
            this.params = params;
            return this;
        }

        /**
         * Copies each field by reference, so the params list is shared with the builder.
         */
        public SyncRequest build() {
            SyncRequest request = new SyncRequest();
            request.appId = appId;
            request.secretKey = secretKey;
            request.clientVersion = clientVersion;
            request.deviceId = deviceId;
            request.userId = userId;
            request.sinceSeq = sinceSeq;
            request.untilSeq = untilSeq;
            request.params = params;
            return request;
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }


    @Override
    public SyncResult call() {
        // With no since, until or params there is nothing to sync, so call returns null instead of
        // a result.
        if (sinceSeq == null && untilSeq == null && (params == null || params.size() == 0)) {
            return null;
        }

        SyncResult syncResult = new SyncResult();
        syncResult.messages = new ArrayList<>();
        PBThee.BatchMessage batchMessage = request();
        // request returns null on any failure; an empty result with all flags false is returned
        // instead.
        if (batchMessage == null) {
            return syncResult;
        }

        // Messages are appended in order: body messages first, then range messages, then each
        // group's messages.
        PBThee.BatchMessage.BatchHeader body = batchMessage.getBody();
        List<PBThee.Message> messages = body.getMessagesList();
        // hasMore comes from the body flag and hasNewMessages from the range's hasMore.
        syncResult.hasMore = body.getFlag();
        syncResult.messages.addAll(messages);

        PBThee.BatchMessage.BatchRange header = batchMessage.getRange();
        messages = header.getMessagesList();
        syncResult.hasNewMessages = header.hasMore();
        syncResult.messages.addAll(messages);

        List<PBThee.BatchMessage.MessageGroup> items = batchMessage.getGroupsList();
        syncResult.hasNewSession = false;
        for (PBThee.BatchMessage.MessageGroup item : items) {
            messages = item.getMessagesList();
            syncResult.hasNewSession = header.hasMore();
            syncResult.messages.addAll(messages);
        }

        return syncResult;
    }

    public final PBThee.BatchMessage request() {
        try {

            PBThee.Batch.Builder batch = PBThee.Batch.newBuilder();
            //构建通用头信息
            final HeaderBuilder headerBuilder = new HeaderBuilder(appId, userId, clientVersion, deviceId);
            batch.setHeader(headerBuilder.call());

            // Stats and range are added only for non-empty sequence strings, so an empty string is
            // sent as absent.
            final PBThee.Batch.Stats.StatsBuilder stats = PBThee.Batch.Stats.newBuilder();
            if (!TextUtils.isEmpty(sinceSeq)) {
                stats.setDropped(Long.parseLong(sinceSeq));
                batch.mergeBody(stats);
            }

            if (!TextUtils.isEmpty(untilSeq)) {
                PBThee.Batch.Range.Builder range = PBThee.Batch.Range.newBuilder();
                range.setEnd(Long.parseLong(untilSeq));
                batch.setRange(range);
            }
            if (params != null && params.size() > 0) {
                for (Map.Entry<String, String> item : params) {
                    PBThee.Batch.Item.ItemBuilder builder = PBThee.Batch.Item.newBuilder();
                    builder.setId(item.getKey());
                    builder.setEnd(Long.parseLong(item.getValue()));
                    batch.addItems(builder);
                }
            }
            PBThee.Batch batchBuilder = batch.build();
            // The serialized batch is encrypted with the secret key's default-charset bytes and
            // posted as an octet-stream body tagged with the App-Id header.
            byte[] result = AesCipher.encrypt(batchBuilder.toByteArray(), secretKey.getBytes());
            Logger.logDebugFormat("sync params: %s", batchBuilder.describe());
            PBThee.SyncResponse response = PBThee.SyncResponse.parseFrom(
                    new SignedRequest(EnvironmentSetter.getUrl())
                            .setBody(result)
                            .addHeader("Content-Type", "application/octet-stream")
                            .addHeader("App-Id", appId)
                            .executeSync()
                            .getBody());
            LogHelper.logDebug("sync result: %s, %s", response.getCode(), response.getMessage());
            // A non-zero response code counts as failure and is logged, giving null just like a
            // thrown error.
            if (response.getCode().getNumber() != 0) {
                LogHelper.logError(response.getMessage());
                LogHelper.logThrowable(new Exception("The class of session request error"));
                return null;
            }

            return PBThee.BatchMessage.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pe) {
            LogHelper.logError("response of protobuf parse error, reason=%s", pe.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.logError("sync_message request error, reason=%s", e.getMessage());
        }
        return null;
    }
}
