/*
 * Runs in the app process and turns the deliver side's host-message broadcasts into app callbacks.
 * The receiver is registered in onCreate for HOST_MESSAGE_ACTION and unregistered in onDestroy,
 * and it switches on the action extra. Lists of pushed NotifyModel become PushResult lists for
 * every ImManager push listener. A state name becomes a State for the single state listener, and a
 * wake-up request starts DeliverService again. START_STICKY asks the system to recreate the
 * service after it is killed.
 */
package com.mivaria.operate.im.port.control.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.mivaria.operate.ContextUtils;
import com.mivaria.operate.ImManager;
import com.mivaria.operate.PushCallback;
import com.mivaria.operate.PushConstants;
import com.mivaria.operate.ServiceLauncher;
import com.mivaria.operate.StateListener;
import com.mivaria.operate.im.port.api.PushResult;
import com.mivaria.operate.im.port.api.State;
import com.mivaria.operate.im.port.bean.NotifyModel;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs in the app process. It receives the HOST_MESSAGE broadcasts of the deliver side and hands
 * them to ImManager's listeners.
 */
public class HostService extends Service {

    public final BroadcastReceiver hostMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra(PushConstants.MessageFields.MSG_FIELD_ACTION);
            if (PushConstants.MessageFields.MSG_FIELD_PUSH_MESSAGE.equals(type)) {
                ArrayList<NotifyModel> notifies = intent.getParcelableArrayListExtra(PushConstants.MessageFields.MSG_FIELD_NOTIFIES);
                List<PushResult> results = new ArrayList<>();
                for (NotifyModel notify : notifies) {
                    // Each body is decoded as UTF-8. Byte sequences that are not valid UTF-8
                    // become replacement characters rather than causing a failure.
                    results.add(new PushResult(new String(notify.getContent(), Charset.forName("UTF-8"))));
                }
                // The list is built once per broadcast, and every listener receives that same
                // list.
                for (PushCallback callback : ImManager.getInstance().getListeners()) {
                    callback.onPushReceived(results);
                }
            } else if (PushConstants.MessageFields.MSG_FIELD_STATE_CHANGED.equals(type)) {
                StateListener listener = ImManager.getInstance().getListener();
                if (listener != null) {
                    // valueOf needs the exact constant name, OFFLINE or ONLINE. Any other string
                    // throws IllegalArgumentException, and a missing extra throws
                    // NullPointerException.
                    listener.onStateChanged(State.valueOf(intent.getStringExtra(PushConstants.MessageFields.MSG_FIELD_STATE)));
                }
            } else if (PushConstants.MessageFields.MSG_FIELD_WAKE_UP.equals(type)) {
                // Reaches DeliverService through the provider authority so the deliver side can
                // start and reconnect.
                ServiceLauncher.startService(context, DeliverService.class, true, PushConstants.ProviderConfig.PROVIDER_AUTHORITY);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        ContextUtils.registerReceiverSafely(this, hostMessageReceiver, new IntentFilter(PushConstants.Actions.HOST_MESSAGE_ACTION));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // ReceiverRegistrar registers on the Application.
        ContextUtils.unregisterReceiverSafely(getApplicationContext(), hostMessageReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
