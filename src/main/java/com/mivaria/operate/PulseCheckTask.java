/*
 * Runs on the heartbeat's handler 1500 ms after a pulse and reports a lost pulse to the session
 * when no receipt came after that pulse.
 */
package com.mivaria.operate;

import android.os.Handler;

public class PulseCheckTask implements Runnable {
    public final Handler handler;
    public final HeartbeatThread heartbeat;

    public PulseCheckTask(HeartbeatThread h, Handler handler) {
        this.heartbeat = h;
        this.handler = handler;
    }

    @Override
    public void run() {
        LogHelper.logDebug("sessionId:%s; check pulse, interval=%d", HeartbeatThread.getSession(heartbeat).getSessionId(), HeartbeatThread.getLastReceiptTime(heartbeat) - HeartbeatThread.getLastPulseTime(heartbeat));
        // no receipt since the last pulse was sent
        if (HeartbeatThread.getLastReceiptTime(heartbeat) - HeartbeatThread.getLastPulseTime(heartbeat) < 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    HeartbeatThread.getSession(heartbeat).onPulseLost();
                }
            });
            LogHelper.logDebug("sessionId:%s; check pulse error", HeartbeatThread.getSession(heartbeat).getSessionId());
        } else {
            LogHelper.logDebug("sessionId:%s; check pulse success", HeartbeatThread.getSession(heartbeat).getSessionId());
        }
    }
}
