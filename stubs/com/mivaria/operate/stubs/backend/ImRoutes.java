/*
 * Part of the backend stand-in (see BackendServer): stands in for the IM/push server. Its three
 * HTTP endpoints (im/config, im/sync, im/report) take an AES/CFB body keyed with the app secret
 * and answer plain PBThee messages; its TCP socket speaks the PacketCodec frames (auth, pulse,
 * pushes, acks) with bodies keyed with the client's random id. It hands out the im app id and
 * secret (put into the SDK config by enable()), checks uid and token against the platform tokens
 * AccountRoutes issued, and keeps its own sessions, messages, acks and reported events.
 */
package com.mivaria.operate.stubs.backend;

import com.google.protobuf.ByteString;
import com.mivaria.operate.im.message.PBThee;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ImRoutes {
    public static final int PAGE = 20;

    /** One authenticated socket. */
    public static class Session {
        public final String id;
        public final String uid;
        public final byte[] key;
        public final DataOutputStream out;
        public final List<Integer> acks = new CopyOnWriteArrayList<>();
        public final AtomicInteger pulses = new AtomicInteger();
        public volatile boolean open = true;

        Session(String id, String uid, byte[] key, Socket socket) throws IOException {
            this.id = id;
            this.uid = uid;
            this.key = key;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        synchronized void send(int type, int seq, byte[] body) throws IOException {
            byte[] data = body.length == 0 ? body : aes(Cipher.ENCRYPT_MODE, body, key);
            CRC32 crc = new CRC32();
            crc.update(data);
            out.writeByte(0x10);
            out.writeByte(type);
            out.writeByte(0);
            out.writeByte(0);
            out.writeInt(seq);
            out.writeInt(data.length);
            out.write(data);
            out.writeInt((int) crc.getValue());
            out.flush();
        }
    }

    private final BackendServer server;
    public final String appId = "im-" + randomId(8);
    public final String appSecret = randomId(16);
    /** When the config was last changed (seconds); event reports answer it so clients reload. */
    public volatile long configVersion = System.currentTimeMillis() / 1000;
    /** Config values a test may change before the client fetches its config. */
    public int heartbeatSeconds = 1;
    public int reportIntervalSeconds = 300;
    public int serviceStatus = 0;
    public boolean answerPulse = true;
    public final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Private messages by uid, oldest first. */
    public final Map<String, List<PBThee.Message>> inbox = new ConcurrentHashMap<>();
    /** The runtime log lines and the receipted message ids that reports carried. */
    public final List<String> logs = new CopyOnWriteArrayList<>();
    public final List<Long> receipts = new CopyOnWriteArrayList<>();
    public final AtomicInteger reports = new AtomicInteger();
    public final AtomicInteger configs = new AtomicInteger();
    public final AtomicInteger refusedAuths = new AtomicInteger();
    private final AtomicLong messageIds = new AtomicLong(1000);
    private final AtomicInteger seqs = new AtomicInteger(1);
    private ServerSocket socketServer;

    ImRoutes(BackendServer server) {
        this.server = server;
    }

    void register() {
        server.route("im/config", request -> reply(request, body -> config(PBThee.HeaderMessage.parseFrom(body).header)));
        server.route("im/sync", request -> reply(request, body -> sync(PBThee.Batch.parseFrom(body))));
        server.route("im/report", request -> reply(request, body -> report(request, body)));
        server.route("im/upload", this::upload);
        try {
            // Binds a free port on the loopback address only, so only clients on the same machine
            // can reach this socket, unlike a real push server, which is reachable over the
            // network; socketPort() reports the port chosen and config() hands it out as
            // 127.0.0.1.
            socketServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Thread acceptor = new Thread(() -> {
            while (!socketServer.isClosed()) {
                try {
                    Socket socket = socketServer.accept();
                    new Thread(() -> serve(socket), "im-stand-in-session").start();
                } catch (IOException ignored) {
                    // closed
                }
            }
        }, "im-stand-in-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Turns the SDK config's im block on with this server's app. */
    public void enable() throws JSONException {
        server.config.overrides.put("im", new JSONObject().put("switched", 1).put("app_id", appId)
                .put("app_secret", appSecret).put("upload_file", server.baseUrl() + "im/upload"));
    }

    public int socketPort() {
        return socketServer.getLocalPort();
    }

    public Session sessionOf(String uid) {
        for (Session session : sessions.values()) {
            if (session.open && session.uid.equals(uid)) {
                return session;
            }
        }
        return null;
    }

    /** Stores a private message for uid and pushes it (opcode 48) when uid is online. */
    public PBThee.Message push(String uid, String content) throws IOException {
        PBThee.Message message = new PBThee.Message();
        message.id = messageIds.incrementAndGet();
        message.scene = PBThee.Message.Scene.PRIVATE;
        message.from = "im-system";
        message.timestamp = System.currentTimeMillis();
        message.content = ByteString.copyFromUtf8(content);
        inbox.computeIfAbsent(uid, k -> new CopyOnWriteArrayList<>()).add(message);
        Session session = sessionOf(uid);
        if (session != null) {
            PBThee.MessageBatch batch = new PBThee.MessageBatch();
            batch.messages.add(message);
            session.send(48, seqs.incrementAndGet(), batch.toByteArray());
        }
        return message;
    }

    /** Asks the online client of uid to upload its stored events now (opcode 64); returns the seq. */
    public int forceUpload(String uid) throws IOException {
        int seq = seqs.incrementAndGet();
        sessionOf(uid).send(64, seq, new byte[0]);
        return seq;
    }

    interface Handler {
        PBThee.Msg handle(byte[] body) throws Exception;
    }

    private BackendServer.Reply reply(BackendServer.Request request, Handler handler) throws JSONException {
        PBThee.Response response = new PBThee.Response();
        try {
            if (!appId.equals(request.headers.get("app-id"))) {
                throw new IllegalArgumentException("unknown app");
            }
            response.payload = handler.handle(aes(Cipher.DECRYPT_MODE, request.raw, appSecret.getBytes(StandardCharsets.UTF_8))).toByteString();
        } catch (Exception e) {
            response.code = PBThee.Code.FAILURE;
            response.message = String.valueOf(e.getMessage());
        }
        return new BackendServer.Reply(200, "application/octet-stream", response.toByteArray());
    }

    private void checkUser(PBThee.Header header) {
        if (!appId.equals(header.deviceId) || !header.userAgent.equals(server.accounts.platformTokens.get(header.referer))) {
            throw new IllegalArgumentException("invalid uid or token");
        }
    }

    private PBThee.Msg config(PBThee.Header header) {
        checkUser(header);
        configs.incrementAndGet();
        PBThee.Envelope envelope = new PBThee.Envelope();
        envelope.payload.items.add("127.0.0.1:" + socketPort());
        envelope.payload.detail.maxDelay = 30;
        envelope.payload.detail.baseDelay = 1;
        envelope.payload.detail.factor = 2;
        envelope.payload.detail.jitter = 0.1f;
        envelope.payload.heartbeat = heartbeatSeconds;
        envelope.payload.count = 240;
        envelope.payload.limit = 2;
        PBThee.Config.Settings settings = envelope.config.settings;
        settings.schedule.compressed = true;     // receipts on
        settings.schedule.encrypted = true;      // offline report on
        settings.details.enabled = true;         // runtime logs on
        settings.details.level = PBThee.RuntimeLogEvent.Level.INFO;
        settings.kind = reportIntervalSeconds;
        settings.level = 100;
        settings.retries = 500;
        settings.enabled = true;                 // gzip above limit
        settings.limit = 1024;
        envelope.config.version = configVersion;
        envelope.config.serviceStatus = serviceStatus == 0 ? PBThee.Config.ServiceStatus.ON : PBThee.Config.ServiceStatus.OFF;
        envelope.counter = 600;
        envelope.sampleEnabled = true;
        return envelope;
    }

    private PBThee.Msg sync(PBThee.Batch batch) {
        checkUser(batch.header);
        PBThee.BatchMessage result = new PBThee.BatchMessage();
        if (batch.body != null) {
            for (PBThee.Message message : inbox.getOrDefault(batch.header.userAgent, new ArrayList<>())) {
                if (message.id > batch.body.dropped) {
                    if (result.body.messages.size() == PAGE) {
                        result.body.flag = true;
                        break;
                    }
                    result.body.messages.add(message);
                }
            }
        }
        return result;
    }

    private PBThee.Msg report(BackendServer.Request request, byte[] body) throws IOException {
        if ("gzip".equals(request.headers.get("content-encoding"))) {
            body = BackendServer.readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
        }
        PBThee.EventBatch batch = PBThee.EventBatch.parseFrom(body);
        checkUser(batch.header);
        for (PBThee.Event event : batch.events) {
            if (event.type == PBThee.Event.Type.RUNTIME_LOG) {
                logs.add(PBThee.RuntimeLogEvent.parseFrom(event.data).content.toStringUtf8());
            } else {
                receipts.add(PBThee.MessageReceiptEvent.parseFrom(event.data).message.id);
            }
        }
        reports.incrementAndGet();
        PBThee.Tick tick = new PBThee.Tick();
        tick.serverTime = configVersion;
        return tick;
    }

    /** Keeps the posted file part and answers the URL that serves it. */
    private BackendServer.Reply upload(BackendServer.Request request) throws JSONException {
        // Latin-1 keeps one char per byte, so the text offsets are the raw body's offsets.
        String body = new String(request.raw, StandardCharsets.ISO_8859_1);
        int part = body.indexOf("name=\"file\"");
        if (!server.accounts.gameTokens.containsKey(request.headers.getOrDefault("x-client-token", "")) || part < 0) {
            return BackendServer.Reply.envelope(1, "bad upload", null);
        }
        String boundary = request.headers.getOrDefault("content-type", "").replaceAll(".*boundary=", "");
        Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(body);
        String name = filename.find(part) ? filename.group(1) : "file";
        int start = body.indexOf("\r\n\r\n", part) + 4;
        int end = body.indexOf("\r\n--" + boundary, start);
        byte[] data = Arrays.copyOfRange(request.raw, start, end < 0 ? request.raw.length : end);
        String url = server.popups.serveFile("im-" + randomId(8) + "-" + name, "application/octet-stream", data);
        return BackendServer.Reply.ok(new JSONObject().put("url", url));
    }

    private void serve(Socket socket) {
        Session session = null;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                in.readByte();
                int type = in.readByte();
                in.readByte();
                in.readByte();
                int seq = in.readInt();
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                in.readInt();
                if (type == 0) {
                    PBThee.Auth auth = PBThee.Auth.parseFrom(body);
                    Session opened = new Session(randomId(12), auth.header.userAgent, auth.randomId.getBytes(StandardCharsets.UTF_8), socket);
                    PBThee.Ack ack = new PBThee.Ack();
                    try {
                        checkUser(auth.header);
                    } catch (IllegalArgumentException e) {
                        // a refused auth is answered with a failure, then the socket closes
                        ack.code = PBThee.Code.FAILURE;
                        opened.send(1, seq, ack.toByteArray());
                        refusedAuths.incrementAndGet();
                        break;
                    }
                    session = opened;
                    sessions.put(session.id, session);
                    ack.sessionId = session.id;
                    session.send(1, seq, ack.toByteArray());
                } else if (session == null) {
                    break;
                } else if (type == 3) {
                    session.pulses.incrementAndGet();
                    if (answerPulse) {
                        session.send(4, seq, new byte[0]);
                    }
                } else if (type == 20) {
                    session.acks.add(seq);
                }
            }
        } catch (Exception ignored) {
            // the client went away
        } finally {
            if (session != null) {
                session.open = false;
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    static byte[] aes(int mode, byte[] data, byte[] key) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
            SecretKeySpec spec = new SecretKeySpec(key, "AES");
            if (mode == Cipher.ENCRYPT_MODE) {
                byte[] iv = new byte[16];
                new SecureRandom().nextBytes(iv);
                cipher.init(mode, spec, new IvParameterSpec(iv));
                byte[] sealed = cipher.doFinal(data);
                byte[] out = new byte[16 + sealed.length];
                System.arraycopy(iv, 0, out, 0, 16);
                System.arraycopy(sealed, 0, out, 16, sealed.length);
                return out;
            }
            cipher.init(mode, spec, new IvParameterSpec(data, 0, 16));
            return cipher.doFinal(data, 16, data.length - 16);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    static String randomId(int length) {
        String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        SecureRandom random = new SecureRandom();
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < length; i++) {
            id.append(chars.charAt(random.nextInt(chars.length())));
        }
        return id.toString();
    }
}
