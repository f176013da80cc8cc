/*
 * Drives an IM session through ImSessionManager and reacts to daemon broadcasts that restore the
 * connection or swap credentials. Incoming messages and state changes go straight to
 * ServiceLauncher. registerReceivers needs the SDK app context. stop unregisters the receivers and
 * clears that context, so registering again does nothing until a context is set.
 */
package com.mivaria.operate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.mivaria.operate.im.port.api.State;
import com.mivaria.operate.im.port.bean.NotifyModel;
import com.mivaria.operate.im.port.control.broadcast.DaemonBroadcastReceiver;

import java.util.ArrayList;

public class ImServiceController implements IMClient.Listener {

    /**
     * Ignores other actions, then switches on the "action" extra. A missing extra becomes "",
     * which matches no case.
     */
    public final BroadcastReceiver daemonMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivaria.im.push.action.DAEMON_MESSAGE".equals(action)) {
                return;
            }
            String type = intent.getStringExtra("action");
            if (TextUtils.isEmpty(type)) {
                type = "";
            }
            switch (type) {
                case "restore": { //恢复连接的action
                    restoreConnection();
                    break;
                }
                case "uid_changed": { //uid更改的action
                    // Keeps the current clientId and takes only uid and token from the broadcast.
                    String clientId = SdkEntry.getExtra();
                    String uid = intent.getStringExtra("uid");
                    String token = intent.getStringExtra("token");
                    updateCredentials(clientId, uid, token);
                    break;
                }
                // Ignored when no clientId is sent. Otherwise it keeps the current uid and token.
                case "client_id_changed": {
                    String clientId = intent.getStringExtra("clientId");
                    if (!TextUtils.isEmpty(clientId)) {
                        Logger.logErrorFormat("action:%s,type:%s", action, type);
                        updateCredentials(clientId, SdkEntry.getUid(), SdkEntry.getToken());
                    }
                    break;
                }
            }
        }
    };

    public final DaemonBroadcastReceiver daemonReceiver = new DaemonBroadcastReceiver();
    public final ImSessionManager imClient = new ImSessionManager();
    public final UiDispatcher scheduler = new UiDispatcher();

    /**
     * Guards against registering twice, and stop resets it.
     */
    public boolean registered = false;

    public void connect() {
        if (imClient.isReady()) {
            return;
        }
        imClient.connect(this);
    }

    public State getState() {
        return imClient.getState();
    }

    /**
     * Clears pending tasks first, so only one LockCheckTask is ever queued; it runs after 10
     * seconds.
     */
    public void scheduleRestart() {
        scheduler.removeAll();
        LockCheckTask checkProcessThread = new LockCheckTask();
        scheduler.postDelayed(checkProcessThread, 10000L);
    }

    public boolean isRegistered() {
        return registered;
    }

    public void registerReceivers() {
        if (registered || SdkEntry.getAppContext() == null) {
            return;
        }
        registered = true;
        IntentFilter filter = new IntentFilter();
        // Both receivers share this filter, so each one gets every daemon message.
        filter.addAction("com.mivaria.im.push.action.DAEMON_MESSAGE");
        ContextUtils.registerReceiverSafely(SdkEntry.getAppContext(), daemonMessageReceiver, filter);
        ContextUtils.registerReceiverSafely(SdkEntry.getAppContext(), daemonReceiver, filter);
    }

    @Override
    public void onMessages(ArrayList<NotifyModel> msgList) {
        ServiceLauncher.pushMessages(SdkEntry.getAppContext(), msgList);
    }

    @Override
    public void onStateChanged(State state) {
        ServiceLauncher.notifyStateChanged(SdkEntry.getAppContext(), state);
    }

    /**
     * Cancels scheduled tasks and ends the session before unregistering. EventHub is closed only
     * if EventLogger was started.
     */
    public void stop() {
        scheduler.removeAll();
        imClient.stopSession();
        if (EventLogger.started) {
            EventHub.getInstance().close();
        }
        if (registered) {
            Context context = SdkEntry.getAppContext();
            ContextUtils.unregisterReceiverSafely(context, daemonReceiver);
            ContextUtils.unregisterReceiverSafely(context, daemonMessageReceiver);
        }
        SdkEntry.setAppContext(null);
        registered = false;
    }

    /**
     * Stores the credentials in memory and in PrefsStore, then stops and reconnects the session.
     */
    public final void updateCredentials(String clientId, String uid, String token) {
        SdkEntry.setExtra(clientId);
        SdkEntry.setUidAndToken(uid, token);
        PrefsStore.putString("clientId", clientId);
        PrefsStore.putString("uid", uid);
        PrefsStore.putString("token", token);
        imClient.stopSession();
        imClient.connect(this);
    }

    /**
     * Only pings the existing session and does not reconnect.
     */
    public final void restoreConnection() {
        imClient.ping();
    }
}
