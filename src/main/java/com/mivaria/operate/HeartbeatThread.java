/*
 * Keeps an ImSession alive by sending an empty pulse packet every interval milliseconds on its own
 * thread, and records when pulse receipts arrive through a session listener. After each send, a
 * PulseCheckTask is posted to the main looper 1500 ms later to compare lastReceiptTime with
 * lastPulseTime. attach registers the listener and starts the thread; detach interrupts it, waits
 * for the loop to end and then removes the listener. As a Thread it can be started only once, so
 * each instance serves one attach.
 */
package com.mivaria.operate;

import android.os.Handler;

public class HeartbeatThread extends Thread {
    public final ImSession session;
    public final long interval;
    public final ImSession.ImSessionListener sessionListener;
    /**
     * Written from the session listener callback and read by PulseCheckTask on the main thread.
     */
    public long lastReceiptTime;
    public long lastPulseTime;

    public HeartbeatThread(ImSession session, long interval) {
        super("pulse_thread-" + System.currentTimeMillis());
        this.session = session;
        this.interval = interval;
        this.sessionListener = new ImSession.ImSessionListener() {
            @Override
            public void onPacket(byte packetType, int dataLen, int crc, byte[] data) {
                // 0x04 is the receipt of a pulse
                if (packetType == 0x04) {
                    LogHelper.logDebug("sessionId:%s; receipt pulse;", getSession(HeartbeatThread.this).getSessionId());
                    setLastReceiptTime(HeartbeatThread.this, System.currentTimeMillis());
                }
            }

            @Override
            public void onConnected() {
                // not implement
            }

            @Override
            public void onDisconnected(Exception reason) {
                // not implement
            }
        };
    }

    public static HeartbeatThread create(final ImSession session, long interval) {
        return new HeartbeatThread(session, interval);
    }

    public static ImSession getSession(HeartbeatThread instance) {
        return instance.session;
    }

    public static long setLastReceiptTime(HeartbeatThread instance, long time) {
        return instance.lastReceiptTime = time;
    }

    public static long getLastReceiptTime(HeartbeatThread instance) {
        return instance.lastReceiptTime;
    }

    public static long getLastPulseTime(HeartbeatThread instance) {
        return instance.lastPulseTime;
    }

    @Override
    public void run() {
        super.run();
        LogHelper.logInfo("sessionId:%s; pulse start", session.getSessionId());
        final Handler handler = new Handler(SdkEntry.getAppContext().getMainLooper());
        // Interrupting during sleep throws InterruptedException, which the catch turns into a
        // break; a failing send ends the loop the same way.
        while (!this.isInterrupted()) {
            try {
                Thread.sleep(interval);
                LogHelper.logDebug("sessionId:%s;send pulse", session.getSessionId());
                // 0x03 is a pulse packet
                session.send(0x03, 0, 0, new byte[0]);
                lastPulseTime = System.currentTimeMillis();
                // lastPulseTime is set before the check is posted, so a receipt for this pulse
                // must arrive within 1500 ms to count as success.
                handler.postDelayed(new PulseCheckTask(this, handler), 1500);
            } catch (Throwable ignored) {
                LogHelper.logDebug("sessionId:%s; pulse interrupt", session.getSessionId());
                break;
            }
        }

        LogHelper.logInfo("sessionId:%s; pulse return", session.getSessionId());
    }

    public void attach() {
        LogHelper.logInfo("sessionId:%s; pulse attach", session.getSessionId());
        this.session.addListener(sessionListener);
        this.start();
    }

    /**
     * join waits for run to return, and the listener is removed in finally even if the join is
     * interrupted.
     */
    public void detach() {
        LogHelper.logInfo("sessionId:%s; pulse death", session.getSessionId());
        this.interrupt();
        try {
            this.join();
        } catch (Exception ignored) {
        } finally {
            session.removeListener(sessionListener);
        }
    }

}
