/*
 * Runs one messaging connection per identity. connect() opens an ImSession to the current region
 * and builds the auth packet from the credentials and randomId; randomId is also the key for
 * decrypting incoming bodies. Pushed and pulled messages both go through handleMessages, which
 * advances per-scene read cursors in preferences and hands NotifyModel lists to the Listener. A
 * successful auth prunes the stored group cursors and, if the config enables it, pulls offline
 * messages from them. A disconnect sets OFFLINE and runs scheduleReconnect, which backs off with
 * jitter and switches region after three attempts; a non-zero stored service status disables
 * loading, connecting and reconnecting.
 */
package com.mivaria.operate;

import android.util.Base64;

import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.api.State;
import com.mivaria.operate.im.port.bean.NotifyModel;

import java.io.Closeable;
import java.security.SecureRandom;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class IMClient implements Closeable {
    /**
     * randomId has 16 characters, and getBytes turns them into the 16 bytes used as the key for
     * decrypting packet bodies.
     */
    public static final int ID_LENGTH = 16;
    /**
     * The counter is static, so all instances draw auth sequence numbers from one counter: the
     * first auth sent uses 0, the next 1, and so on.
     */
    public static final AtomicInteger requestCounter = new AtomicInteger(0);

    /**
     * Number of backoff attempts on one region; scheduleReconnect switches region once
     * reconnectCount reaches this value.
     */
    public static final int MAX_RECONNECT_ATTEMPTS = 3;
    /**
     * How many recent packet seq ids are remembered for duplicate detection before the oldest is
     * evicted.
     */
    public static final int DUPLICATE_LIST_CAPACITY = 250;

    /**
     * Each connect() replaces this, after checkParameters has closed the previous one.
     */
    public ImSession connection;
    public final String randomId;

    public final String clientId;
    public final String uid;
    public final String token;
    public final String appId;
    public final String appSecret;
    public final Listener listener;

    /**
     * Holds seq ids of packets already handled, so a repeated push, force-upload or group-sync
     * packet is neither processed nor acknowledged twice. It is cleared on every new connection.
     */
    public final BoundedSet<String> duplicateList;
    /**
     * Backoff attempts since the last reset. A successful auth, close() and a region switch each
     * set it back to 0.
     */
    public final AtomicInteger reconnectCount;
    public State state;

    /**
     * In seconds. It carries the jittered delay from one attempt to the next, so the growth
     * compounds.
     */
    public double backoffDelay; //退避延迟

    /**
     * Taken from the last auth ack, including a refused one, and used only for logging in
     * restoreSession.
     */
    public String sessionId;
    /**
     * Null until queryConfig succeeds; connect() gives up while it stays null.
     */
    public RuntimeConfig config;

    /**
     * Per-identity preferences that hold the private and group cursors. globalStore uses a fixed
     * key independent of the identity and holds the broadcast cursor.
     */
    public final PrefSelector store;
    public final PrefSelector globalStore;

    /**
     * Read once at construction. Any non-zero value makes queryConfig, scheduleReconnect and
     * connect return at once.
     */
    public final int serviceStatus; //服务状态

    /**
     * Volatile so that a reconnect sleeping on another thread sees close(); connect() clears it
     * again.
     */
    private volatile boolean closed;

    public IMClient(final String appId, final String appSecret, final String clientId, final String uid, final String token,
             final Listener listener) {
        this.reconnectCount = new AtomicInteger(0);
        this.state = State.OFFLINE;

        this.duplicateList = new BoundedSet<>(DUPLICATE_LIST_CAPACITY);
        this.clientId = clientId;
        this.uid = uid;
        this.token = token;
        this.appId = appId;
        this.appSecret = appSecret;
        this.randomId = generateRandomId();
        this.listener = listener;
        this.store = PrefSelector.fromParts(appId, clientId, uid, token);
        this.globalStore = PrefSelector.setInstance("GLOBAL_PERSIST_KEY");
        this.serviceStatus = store.getPref("CONFIG_INFO").getInt("CONFIG_SERVICE_STATUS_KEY", 0);
        // This call runs last because it returns early unless serviceStatus, read from store just
        // above, is 0, and because it needs the credentials set earlier. The constructor blocks
        // until the executor finishes or fails the request.
        queryConfig();
        LogHelper.logInfo("IMClient，serviceStatus:%d, appId=%s; clientId=%s; uid=%s; token=%s", serviceStatus, appId, clientId, uid, "***");
    }

    public static String generateRandomId() {
        final char[] CHAR_SET = {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
                'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
        };

        final Random random = new SecureRandom();
        final StringBuilder result = new StringBuilder();

        for (int i = 0; i < ID_LENGTH; i++) {
            // nextInt(36) covers the whole 36-character alphabet of digits then upper-case
            // letters.
            result.append(CHAR_SET[random.nextInt(36)]);
        }

        return result.toString();
    }

    /**
     * Synchronized, so loads from the constructor, connect() and scheduleReconnect run one at a
     * time. get() blocks the caller until the executor finishes.
     */
    public final synchronized void queryConfig() {
        if (serviceStatus != 0) return;
        try {
            LogHelper.logInfo("=============query configuration===============");
            this.config = OperateSdk.getExecutor().submit(new Callable<RuntimeConfig>() {
                @Override
                public RuntimeConfig call() throws Exception {
                    return ImConfigLoader.newBuilder()
                            .setKeyPair(uid, token)
                            .setChannel(clientId)
                            .setAppId(appId)
                            .setSecret(appSecret)
                            .build()
                            .call();
                }
            }).get();
            // Every successful load sets the region to the next entry of the config's queue, and
            // connect() then uses that region.
            SdkEntry.setRegion(config.getStringQueue().next());
            LogHelper.reportPayload(config);
            LogHelper.logDebug("heartbeat_delay=%f report=%s sync_message=%s", config.getHeartbeatInterval(),
                    String.valueOf(config.isDebugMode()), String.valueOf(config.isSampleEnabled()));
        } catch (Throwable e) {
            // If get() throws, config keeps its previous value, which may be null. If a later step
            // throws, the new config is already stored.
            LogHelper.logThrowable(e);
        }
    }

    public final void checkParameters() {
        LogHelper.logDebug("check parameters");
        LogHelper.logDebug("client_id=%s; uid=%s; token=%s, app_id=%s; app_secret=%s;",
                clientId, uid, "***", appId, "***");

        LogHelper.logDebug("(1)whether there is an old connection(Y/N):%s", connection == null ? "N" : "Y");
        if (connection != null) {
            LogHelper.logDebug("remove listener of connection");
            // Detaching the listener before close keeps the old session's callbacks, including
            // onDisconnected and its reconnect, away from this client.
            connection.removeListener();

            LogHelper.logDebug("close connection");
            connection.close();
        }

        LogHelper.logDebug("clear mMsgDuplicateList");
        // The duplicate list starts empty for each new connection, so a seq id already seen on the
        // old connection is handled again.
        duplicateList.clear();
        LogHelper.logDebug("over check parameters");
    }


    /**
     * Ends in connect() unless closed meanwhile. An expired config reloads with no wait and no
     * count change. Fewer than 3 attempts sleeps with backoff first. The third failure resets the
     * count and switches node without waiting.
     */
    public final void scheduleReconnect() {
        if (serviceStatus != 0) return;
        if (ImConfigLoader.isExpired(config)) {
            LogHelper.logInfo("overdue configuration ，reload configuration");
            queryConfig();
        } else if (reconnectCount.get() < MAX_RECONNECT_ATTEMPTS) {
            LogHelper.logDebug("reconnect, count=%s", reconnectCount.get() + 1);
            if (reconnectCount.get() == 0) {
                // The first attempt seeds the delay from config.getMaxRetries(); later attempts
                // grow the previous jittered delay.
                backoffDelay = config.getMaxRetries();
            }
            // Example: seed 1, factor 2, cap 30 and jitter ratio 0.2 give newDelay 2 and a delta
            // between 1.6 and 2.4. If delta is 2.2, the next attempt starts from 4.4, capped at 30
            // before jitter.
            double newDelay = Math.min(backoffDelay * config.getBackoffFactor(), config.getTimeoutSeconds());

            backoffDelay = newDelay;
            //生成一个范围在[-jitter_ratio, jitter_ratio]之间的随机数
            double jitter = (2 * Math.random() - 1) * config.getJitterRatio();
            double delta = newDelay * (1 + jitter);

            backoffDelay = delta;
            try {
                // The cast truncates, so the sleep is a whole number of seconds and any delta
                // under 1 means no wait.
                TimeUnit.SECONDS.sleep((long) delta);
            } catch (Throwable error) {
                LogHelper.logThrowable(error);
            }
            reconnectCount.incrementAndGet();
        } else {
            LogHelper.logInfo("number of connection attempts: %d，switch node", MAX_RECONNECT_ATTEMPTS);
            reconnectCount.set(0);
            // After the switch the count is 0, so the next failure starts again from the seeded
            // delay.
            switchNode();
        }
        // Checked after any sleep, so a close() during the wait stops the reconnect.
        if (closed) return;
        connect();
    }

    public final void handleAuthResponse(PBThee.Ack ack) {
        // Resetting the count makes the next disconnect begin a fresh backoff series on the same
        // region.
        reconnectCount.set(0);
        setState(State.ONLINE);
        SdkEntry.setSessionTag(ack.getSessionId()); //session_id
        connection.setSessionId(ack.getSessionId());
    }

    /**
     * Removes every stored group cursor whose session id is not in the list; an empty list removes
     * them all.
     */
    public final void removeStaleGroupMessages(List<String> sessionIdList) {
        final Prefs groupInfo = store.getPref("GROUP_MSG_INFO");
        final Map<String, ?> entries = groupInfo.getAll();

        for (Map.Entry<String, ?> entry : entries.entrySet()) {
            boolean exists = false;
            for (final String sessionId : sessionIdList) {
                if (sessionId.equals(entry.getKey())) {
                    exists = true;
                }
            }
            if (!exists) {
                groupInfo.remove(entry.getKey());
            }
        }
    }

    //拉离线消息
    public final void pullOfflineMessages() {
        // Cursors are message ids recorded by handleMessages; null means no message of that kind
        // has been recorded.
        String broadcastMsgId = globalStore.getPref("BROADCAST_MSG_INFO").getString("BROADCAST_MSG_ID_KEY", null);
        String privateMsgId = store.getPref("PRIVATE_MSG_INFO").getString("PRIVATE_MSG_ID_KEY", null);

        Map<String, ?> entries = store.getPref("GROUP_MSG_INFO").getAll();
        List<Map.Entry<String, String>> groupList = new LinkedList<>();
        for (Map.Entry<String, ?> entry : entries.entrySet()) {
            groupList.add(new AbstractMap.SimpleEntry<>(entry.getKey(), String.valueOf(entry.getValue())));
        }
        Logger.logDebugFormat("privateId: %s,broadcastId != %s, groupList.size: %s", privateMsgId, broadcastMsgId, groupList.size());

        // With no cursor of any kind there is nothing to resume, so no request is made.
        if (privateMsgId != null || broadcastMsgId != null || groupList.size() > 0) {
            LogHelper.logInfo("pull offline messages");

            final int maxGroupCount = 10; //每次请求最多10个group

            // Up to 10 groups go into one request, together with the private and broadcast
            // cursors.
            if (groupList.size() <= maxGroupCount) {
                LogHelper.logDebug("pull offline messages of private:%s, broadcast :%s, group:%d个",
                        privateMsgId, broadcastMsgId, groupList.size());
                pullMessages(privateMsgId, broadcastMsgId, groupList);
            } else {
                LogHelper.logDebug("pull offline messages of private:%s, broadcast:%s, group:%d个",
                        privateMsgId, broadcastMsgId, maxGroupCount);
                pullMessages(privateMsgId, broadcastMsgId, groupList.subList(0, maxGroupCount));

                // Later pages carry groups only. Example with 25 groups: the first call takes 0 to
                // 9, pageSize is 2, index 1 takes 10 to 19 and index 2 takes 20 to 24.
                for (int index = 1, pageSize = groupList.size() / maxGroupCount; index <= pageSize; index++) {
                    final int startIndex = index * maxGroupCount;
                    final int finalStartIndex = startIndex;
                    final int endIndex = Math.min(startIndex + maxGroupCount, groupList.size());

                    LogHelper.logDebug("pull offline messages of group:%d个", endIndex - finalStartIndex);
                    pullMessages(null, null, groupList.subList(finalStartIndex, endIndex));
                }
            }
        }
    }

    /**
     * The private cursor is passed through setSinceSeq and the broadcast cursor through
     * setUntilSeq. The loop repeats until the server clears all three continuation flags.
     */
    public final void pullMessages(String privateMsgId, String broadcastMsgId, List<Map.Entry<String, String>> groupList) {
        SyncRequest syncReq = SyncRequest.newBuilder()
                .setClient(uid, token)
                .setAppId(appId)
                .setSecretKey(appSecret)
                .setUserId(clientId)
                .setSinceSeq(privateMsgId)
                .setUntilSeq(broadcastMsgId)
                .setParams(groupList)
                .build();

        try {
            // Each round blocks on the executor. Any exception ends all remaining rounds of this
            // call.
            while (true) {
                SyncRequest.SyncResult resp = OperateSdk.getExecutor().submit(syncReq).get();
                // handleMessages stores the new cursors, and they are read back below to build the
                // next request.
                handleMessages(resp.messages, true);

                String broadcast = globalStore.getPref("BROADCAST_MSG_INFO").getString("BROADCAST_MSG_ID_KEY", null);
                String misc = store.getPref("PRIVATE_MSG_INFO").getString("PRIVATE_MSG_ID_KEY", null);
                String gid = null;
                List<Map.Entry<String, String>> connectedGroups = null;

                Prefs groupPref = store.getPref("GROUP_MSG_INFO");
                List<Map.Entry<String, String>> groupMap = new LinkedList<>();
                // Only groups from this call's page that still have a stored cursor are sent
                // again, so groups pruned in the meantime drop out.
                for (Map.Entry<String, ?> entry : groupList) {
                    gid = groupPref.getString(entry.getKey(), null);

                    if (gid != null) {
                        groupMap.add(new AbstractMap.SimpleEntry<>(entry.getKey(), gid));
                    }
                }
                connectedGroups = groupMap;

                // Each flag keeps one cursor alive: hasMore the private one, hasNewMessages the
                // broadcast one, hasNewSession the groups. A cleared flag sends null for that
                // kind.
                if (!resp.hasMore) {
                    misc = null;
                }
                if (!resp.hasNewMessages) {
                    broadcast = null;
                }
                if (!resp.hasNewSession) {
                    connectedGroups = null;
                }

                if (resp.hasMore || resp.hasNewMessages || resp.hasNewSession) {
                    syncReq = SyncRequest.newBuilder()
                            .setClient(uid, token)
                            .setAppId(appId)
                            .setSecretKey(appSecret)
                            .setUserId(clientId)
                            .setSinceSeq(misc)
                            .setUntilSeq(broadcast)
                            .setParams(connectedGroups)
                            .build();
                } else {
                    break;
                }
            }
        } catch (Throwable error) {
            LogHelper.logThrowable(error);
        }
    }

    public final void handleMessages(List<PBThee.Message> bodyList, boolean isPullSync) {
        final ArrayList<NotifyModel> messages = new ArrayList<>();

        // A message that throws is logged and skipped; the others are still delivered.
        for (PBThee.Message body : bodyList) {
            LogHelper.sendMessage(body, isPullSync);
            try {
                long msgId = body.getId();
                int scene = body.getScene().getNumber();

                // The cursor is overwritten for each message, so after a batch it holds the id of
                // the last message of that scene in list order. Scene 2 is keyed by session id,
                // scene 3 lives in the shared store, and any other scene is delivered without a
                // cursor.
                if (scene == 1) {
                    store.getPref("PRIVATE_MSG_INFO").putString("PRIVATE_MSG_ID_KEY", String.valueOf(msgId));
                } else if (scene == 2) {
                    store.getPref("GROUP_MSG_INFO").putString(body.getSessionId(), String.valueOf(msgId));
                } else if (scene == 3) {
                    globalStore.getPref("BROADCAST_MSG_INFO").putString("BROADCAST_MSG_ID_KEY", String.valueOf(msgId));
                }

                final NotifyModel msg = new NotifyModel();
                msg.setId(msgId);
                msg.setScene(scene);
                msg.setFrom(body.getFrom());
                msg.setSessionId(body.getSessionId());
                msg.setTimestamp(body.getTimestamp());
                msg.setContent(body.getContent().toByteArray());

                messages.add(msg);
            } catch (Throwable e) {
                LogHelper.logError("protobuf parse error=%s", new String(Base64.encode(body.toByteArray(), 0)));
                LogHelper.logThrowable(e);
            }
        }

        // Called once per batch, even when the list is empty.
        listener.onMessages(messages);
    }

    public final void setState(State state) {
        // Repeated identical states, such as OFFLINE on each failed reconnect, notify the listener
        // only once.
        if (this.state != state) {
            this.state = state;
            listener.onStateChanged(this.state);
        }
    }

    public final void switchNode() {
        // Advances the region queue by one entry, and the caller then connects to that entry.
        SdkEntry.setRegion(config.getStringQueue().next());
    }

    public void connect() {
        if (serviceStatus != 0) return;
        closed = false;
        // One more config load is tried. If it still fails, connect returns without scheduling a
        // reconnect.
        if (config == null) queryConfig();
        if (config == null) return;
        checkParameters();
        LogHelper.logInfo("create connection");
        // The region must be in host:port form. The text after the first colon is parsed as the
        // port, and a region with no colon throws.
        final String host = SdkEntry.getRegion().split(":")[0];
        final int port = Integer.parseInt(SdkEntry.getRegion().split(":")[1]);
        // The config gives seconds and the session takes milliseconds, so 2.5 becomes 2500.
        final long heartbeatInterval = (long) (config.getHeartbeatInterval() * 1000);

        connection = new ImSession(host, port, heartbeatInterval);
        connection.setListener(new ImSession.ImSessionListener() {
            @Override
            public void onConnected() {
                LogHelper.logInfo("connection connected");
                // Auth is the first packet on every new connection, and its reply arrives as type
                // 1.
                final PBThee.Auth msg = new AuthRequestSupplier(appId, clientId, uid, token, randomId).call();
                connection.send(0,
                        0, requestCounter.getAndIncrement(), msg.toByteArray()); //send auth message
            }

            @Override
            public void onPacket(byte type, int flags, int seqId, final byte[] packetBody) {
                // Type 4 packets are dropped before any logging or decryption.
                if (type == 4) return;
                LogHelper.logInfo("receive packet");
                byte[] body = new byte[0];

                // An empty body skips decryption and reaches the handlers as an empty array. A
                // body that fails to decrypt drops the whole packet.
                if (packetBody.length > 0) {
                    try {
                        body = AesCipher.decrypt(packetBody, randomId.getBytes());
                    } catch (Throwable e) {
                        LogHelper.logError("packet decrypt error=%s", new String(Base64.encode(packetBody, 0)));
                        LogHelper.logThrowable(e);
                        return;
                    }
                }

                switch (type) {
                    case 1:
                        LogHelper.logInfo("receive message of auth_response; opcode=%d; seqId=%d", type, seqId);
                        try {
                            PBThee.Ack resp = PBThee.Ack.parseFrom(body);
                            sessionId = resp.getSessionId();
                            LogHelper.logInfo("authorize access; code=%s; session_id=%s, ", resp.getCode(), resp.getSessionId());
                            // A refused auth leaves the client as it was: not ONLINE, no
                            // session tag, and no pruning or offline pull.
                            if (resp.getCode() != PBThee.Code.SUCCESS) break;
                            handleAuthResponse(resp);
                            removeStaleGroupMessages(resp.getStringsList());

                            // The offline pull runs inside this packet callback and blocks it
                            // until every page is done.
                            if (config.isSampleEnabled()) {
                                LogHelper.logInfo("sync offline message");
                                pullOfflineMessages();
                            }
                        } catch (Throwable e) {
                            // Any throwable from parsing or from the steps after it lands here,
                            // and the raw encrypted packet is what gets logged.
                            LogHelper.logError("protobuf parse error=%s", new String(Base64.encode(packetBody, 0)));
                        }
                        break;

                    case 21:
                        LogHelper.logInfo("receive message of receipt_response; opcode=%d; seqId= %d", type, seqId);
                        // Removing the seq id lets a later packet with the same id be handled
                        // again.
                        duplicateList.remove(String.valueOf(seqId));
                        break;

                    case 64:
                        LogHelper.logInfo("receive message of force_upload_report; opcode=%d; seqId=%d", type, seqId);
                        // addIfAbsent returns false only the first time, so a repeated request is
                        // neither flushed nor acknowledged again.
                        if (!duplicateList.addIfAbsent(String.valueOf(seqId))) {
                            LogHelper.flushLogs();
                            // A type 20 packet with the request's seq id and no body acknowledges
                            // it; pushes and group syncs use the same reply.
                            connection.send(20, 0, seqId, new byte[0]);
                        }
                        break;

                    case 48:
                        LogHelper.logDebug("receive message of push; opcode=%d; seqId=%d", type, seqId);
                        // The seq id is recorded before parsing. If parsing or delivery throws, no
                        // ack is sent and the seq id is dropped, so a resend is handled again.
                        if (!duplicateList.addIfAbsent(String.valueOf(seqId))) {

                            try {
                                PBThee.MessageBatch msgBatch = PBThee.MessageBatch.parseFrom(body);

                                handleMessages(msgBatch.getMessagesList(), false);
                                LogHelper.logInfo("send message of receipt_request_message; opcode=%d; seqId=%d", type, seqId);
                                connection.send(20, 0, seqId, new byte[0]);
                            } catch (Throwable e) {
                                duplicateList.remove(String.valueOf(seqId));
                                LogHelper.logThrowable(e);
                            }
                        }
                        break;

                    case 65:
                        LogHelper.logInfo("receive message of sync_group_message; opcode=%d; seqId= %d", type, seqId);
                        // Group sync prunes the cursors to the listed sessions and acknowledges
                        // only if that succeeds; on failure the seq id is dropped.
                        if (!duplicateList.addIfAbsent(String.valueOf(seqId))) {
                            try {
                                PBThee.StringList sessionList = PBThee.StringList.parseFrom(body);
                                removeStaleGroupMessages(sessionList.getStringsList());
                                connection.send(20, 0, seqId, new byte[0]);
                            } catch (Throwable e) {
                                duplicateList.remove(String.valueOf(seqId));
                                LogHelper.logThrowable(e);
                            }
                        }
                        break;

                    default:
                        // Unknown types are logged and otherwise ignored, and their seq id is not
                        // recorded.
                        LogHelper.logError("unknown type of packet=%d, base64=%s", type, new String(Base64.encode(packetBody, 0)));
                        break;
                }
            }

            @Override
            public void onDisconnected(Exception e) {
                e.printStackTrace();
                LogHelper.logError("disconnect connection");
                LogHelper.logThrowable(e);
                setState(State.OFFLINE);
                // Runs on the disconnect callback and may sleep there for the backoff delay.
                scheduleReconnect();
            }
        });
        connection.connect();
    }

    @Override
    public void close() {
        LogHelper.logInfo("close connection");

        // Setting closed before closing stops a reconnect already sleeping in scheduleReconnect
        // from opening a new connection.
        closed = true;
        reconnectCount.set(0);
        if (connection != null) {
            connection.removeListener();
            connection.close();
        }
    }

    public State getState() {
        return state;
    }

    public void restoreSession() {
        if (connection != null) {
            LogHelper.logDebug("restore; sessionId=%s", sessionId);
            connection.send(3, 0, 0, new byte[0]);
        }
    }

    /**
     * Remembers at most capacity values in insertion order. The list gives the eviction order and
     * the set answers lookups; both change together under the instance lock.
     */
    public static class BoundedSet<T> {

        public final LinkedList<T> queue;
        public final HashSet<T> set;
        public final int capacity;

        //capacity: 250
        public BoundedSet(final int capacity) {
            this.queue = new LinkedList<>();
            this.set = new HashSet<>();
            this.capacity = capacity;
        }

        public synchronized int size() {
            return queue.size();
        }

        // 返回true表示已存在; 满了先移除最旧的元素
        public synchronized boolean addIfAbsent(T value) {
            //250
            while (queue.size() >= capacity) {
                removeOldest();
            }

            // Eviction has already run, so when the set is full the oldest value goes first. If
            // that was the value being added, it is stored again and reported as new.
            if (set.contains(value)) {
                return true;
            }

            queue.add(value);
            set.add(value);
            return false;
        }

        public synchronized void removeOldest() {
            final T removed = queue.removeFirst();
            set.remove(removed);
        }

        public synchronized void remove(T value) {
            queue.remove(value);
            set.remove(value);
        }

        public synchronized void clear() {
            queue.clear();
            set.clear();
        }
    }


    /**
     * onStateChanged fires only when the state actually changes; onMessages gets one list per
     * pushed or pulled batch.
     */
    public interface Listener {
        void onStateChanged(State state);

        void onMessages(final ArrayList<NotifyModel> msg);
    }
}
