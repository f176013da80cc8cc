/*
 * Runs one socket on its own reader thread, which owns the socket, output stream and pulse thread
 * and drops them on any failure. Packets go to the owner's listener first and then to each added
 * listener, all on that reader thread. send writes frames under the session lock and does nothing
 * until the reader has connected. close marks the end, stops the pulse and closes the socket,
 * which ends the blocked read without reporting a disconnect.
 */
package com.mivaria.operate;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One TCP session to an IM node. A reader thread connects, attaches the pulse thread and reads
 * PacketCodec frames (12-byte header, body, CRC32) until the socket fails or close is called.
 */
public class ImSession {
    /**
     * Applies only to connect; no read timeout is set, so readFully blocks until data arrives, the
     * stream ends or the socket is closed.
     */
    public static final int CONNECT_TIMEOUT_MS = 15000;

    public final String host;
    public final int port;
    public final long heartbeatMs;
    /**
     * The owner's listener. It hears onDisconnected only for a failure, not for close().
     */
    public volatile ImSessionListener listener;
    /**
     * Copy-on-write list: dispatch on the reader thread iterates a snapshot, so adding or removing
     * from other threads mid-dispatch does not throw.
     */
    public final List<ImSessionListener> listeners = new CopyOnWriteArrayList<>();
    public volatile Socket socket;
    /**
     * Assigned by the reader thread once connected and read inside synchronized send; it stays
     * null until then.
     */
    public OutputStream output;
    public HeartbeatThread heartbeat;
    public volatile String sessionId;
    /**
     * Set only by close; the reader's catch uses it to tell a requested shutdown from a failure.
     */
    public volatile boolean closed;

    public ImSession(String host, int port, long heartbeatMs) {
        this.host = host;
        this.port = port;
        this.heartbeatMs = heartbeatMs;
    }

    public void setListener(ImSessionListener listener) {
        this.listener = listener;
    }

    /**
     * Clears only the owner's listener; the overload below removes one from the added list.
     */
    public void removeListener() {
        this.listener = null;
    }

    public void addListener(ImSessionListener l) {
        listeners.add(l);
    }

    public void removeListener(ImSessionListener l) {
        listeners.remove(l);
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Returns at once; each call starts a new reader thread, and the result arrives later as
     * onConnected or onDisconnected.
     */
    public void connect() {
        new Thread("im_session-" + System.currentTimeMillis()) {
            @Override
            public void run() {
                readLoop();
            }
        }.start();
    }

    public final void readLoop() {
        try {
            Socket s = new Socket();
            // Published before the blocking connect, so close() can close it and abort a connect
            // still in progress.
            socket = s;
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            DataInputStream input = new DataInputStream(s.getInputStream());
            output = s.getOutputStream();
            // Created only after both streams exist, so the pulse thread can send through this
            // session.
            heartbeat = HeartbeatThread.create(this, heartbeatMs);
            heartbeat.attach();
            // Read once into a local, so a concurrent removeListener cannot null it between the
            // check and the call.
            ImSessionListener l = listener;
            if (l != null) {
                l.onConnected();
            }
            // The flag is only checked between frames; a close during readFully ends the loop by
            // making the read throw.
            while (!closed) {
                byte[] header = new byte[PacketCodec.HEADER_LENGTH];
                input.readFully(header);
                // Bytes 8 to 11 hold the body length; for example, length 100 makes the frame
                // HEADER_LENGTH + 100 + CHECK_CODE_LENGTH bytes. A negative length throws here and
                // is reported as a disconnect.
                int length = PacketCodec.bytesToInt(new byte[]{header[8], header[9], header[10], header[11]});
                byte[] frame = new byte[PacketCodec.HEADER_LENGTH + length + PacketCodec.CHECK_CODE_LENGTH];
                // The header already read is copied in front, so decode receives the whole frame.
                System.arraycopy(header, 0, frame, 0, header.length);
                input.readFully(frame, header.length, frame.length - header.length);
                PacketCodec.decode(frame, new PacketCodec.DecodeListener() {
                    @Override
                    public void onPacket(byte type, byte cmd, int seq, byte[] body) {
                        ImSessionListener l = listener;
                        if (l != null) {
                            l.onPacket(type, cmd, seq, body);
                        }
                        for (ImSessionListener other : listeners) {
                            other.onPacket(type, cmd, seq, body);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        // A frame that fails its checks leaves the stream out of step: drop it.
                        LogHelper.logThrowable(e);
                        closeSocket();
                    }
                });
            }
        } catch (Exception e) {
            // Runs on every exit, including one caused by close, so the pulse thread never
            // outlives the reader.
            detachHeartbeat();
            // After close() no one hears the disconnect; on a failure the added listeners hear it
            // before the owner, the reverse of packet order.
            if (!closed) {
                for (ImSessionListener other : listeners) {
                    other.onDisconnected(e);
                }
                ImSessionListener l = listener;
                if (l != null) {
                    l.onDisconnected(e);
                }
            }
        }
    }

    /**
     * The lock keeps frames from the pulse thread and other callers from interleaving. Before
     * connect the frame is dropped, and a write error is only logged, so the caller never learns
     * the send failed.
     */
    public synchronized void send(int type, int cmd, int seq, byte[] body) {
        if (output == null) {
            return;
        }
        try {
            output.write(PacketCodec.encode((byte) type, (byte) cmd, seq, body));
            output.flush();
        } catch (IOException e) {
            LogHelper.logThrowable(e);
        }
    }

    /**
     * Called on the main thread when a pulse got no reply: the socket is dropped, so the reader
     * reports the disconnect and the owner reconnects.
     */
    public void onPulseLost() {
        LogHelper.logError("sessionId:%s; pulse lost", sessionId);
        closeSocket();
    }

    /**
     * The flag is set before the socket closes, so the read failure that follows is treated as a
     * requested shutdown.
     */
    public void close() {
        closed = true;
        detachHeartbeat();
        closeSocket();
    }

    /**
     * Closing unblocks the reader's readFully with an exception; close errors are ignored.
     */
    public final void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }

    public final void detachHeartbeat() {
        HeartbeatThread h;
        // Not under the session lock: the pulse thread may be waiting in send while detach joins it.
        synchronized (listeners) {
            h = heartbeat;
            heartbeat = null;
        }
        if (h != null) {
            h.detach();
        }
    }

    /**
     * Each callback runs on the reader thread.
     */
    public interface ImSessionListener {
        void onConnected();

        void onPacket(byte type, int flags, int seqId, byte[] body);

        void onDisconnected(Exception e);
    }
}
