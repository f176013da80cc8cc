/*
 * Runs one IM client on a dedicated thread with its own Looper and tears it down on request.
 * connect starts that thread, which creates and connects the client, then publishes looper and
 * session under the manager's lock before it loops. stopSession closes both under the same lock. A
 * stop counter is read before the thread starts and checked again before publishing, so a stop
 * issued during setup closes the new client instead of storing it.
 */
package com.mivaria.operate;

import android.os.Looper;

import com.mivaria.operate.im.port.api.State;

/**
 * 用于消息服务连接状态管理，并开启消息服务流程。
 */
public class ImSessionManager {

    public Looper looper;
    public IMClient session;
    private int stopCount;

    /**
     * 连接消息服务。
     */
    public void connect(final IMClient.Listener listener) {
        // 依赖于sdk的初始化
        if (SdkEntry.getAppContext() == null) {
            // Without an app context the call returns at once: no thread starts and the listener
            // hears nothing.
            return;
        }
        // A thread of its own: a pool thread would keep the quit Looper, and the next prepare on it
        // would throw.
        final int stops;
        synchronized (this) {
            // Snapshot of stopCount; if stopSession runs before the new client is published, the
            // two counts differ.
            stops = stopCount;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                IMClient im = createSession(listener);
                synchronized (ImSessionManager.this) {
                    if (stops != stopCount) {
                        im.close();
                        return;
                    }
                    looper = Looper.myLooper();
                    session = im;
                }
                // Blocks this thread processing messages until stopSession quits the looper.
                Looper.loop();
            }
        }, "im_session_manager").start();
    }

    /**
     * 判断是否已绑定{@code looper}以及创建{@code session}。
     *
     * @return 绑定成功返回true，否则返回false
     */
    public boolean isReady() {
        return looper != null && session != null;
    }

    /**
     * 消息服务可用状态。
     *
     * @return 返回消息服务可用状态
     */
    public State getState() {
        if (session != null) {
            return session.getState();
        }
        // OFFLINE is reported whenever no session is published, including after a stop.
        return State.OFFLINE;
    }

    /**
     * 停止消息服务流程。
     */
    public void stopSession() {
        synchronized (this) {
            // Bumping the count makes any connect thread still in setup discard its client.
            stopCount++;
            Logger.logFormat("session stop by user, session:%s,looper:%s", new Object[]{session, looper});
            if (session != null) {
                session.close();
            }
            if (looper != null) {
                looper.quit();
            }
            session = null;
            looper = null;
        }
    }

    public void ping() {
        if (session != null) {
            session.restoreSession();
        }
    }

    /**
     * Called on the connect thread after Looper.prepare, so the client is built and connected on a
     * thread that has a Looper.
     */
    public final IMClient createSession(IMClient.Listener listener) {
        Logger.logDebugFormat("Start message service process, UID=%s", new Object[]{SdkEntry.getUid()});
        IMClient im = new IMClient(
                SdkEntry.getAppId(),
                SdkEntry.getAppSecret(),
                SdkEntry.getExtra(),
                SdkEntry.getUid(),
                SdkEntry.getToken(),
                listener
        );
        im.connect();
        return im;
    }

}
