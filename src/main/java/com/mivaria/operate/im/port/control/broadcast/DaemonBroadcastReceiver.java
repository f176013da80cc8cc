package com.mivaria.operate.im.port.control.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivaria.operate.SdkEntry;
import com.mivaria.operate.ServiceLauncher;

/**
 * Deliver side: answers the DAEMON_MESSAGE actions track_state, release and wake_up.
 */
public class DaemonBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"com.mivaria.im.push.action.DAEMON_MESSAGE".equals(intent.getAction())) {
            return;
        }
        String type = intent.getStringExtra("action");
        if ("track_state".equals(type)) {
            ServiceLauncher.notifyStateChanged(context, SdkEntry.getHelper().getState());
        } else if ("release".equals(type)) {
            SdkEntry.getHelper().stop();
        } else if ("wake_up".equals(type)) {
            SdkEntry.getHelper().connect();
        }
    }
}
