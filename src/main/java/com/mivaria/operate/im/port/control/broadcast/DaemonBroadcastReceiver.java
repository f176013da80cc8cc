/*
 * Handles daemon control broadcasts on the deliver side. The action extra chooses one of three
 * steps: report the client's current state back through ServiceLauncher, stop the client, or ask
 * it to connect.
 */
package com.mivaria.operate.im.port.control.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivaria.operate.PushConstants;
import com.mivaria.operate.SdkEntry;
import com.mivaria.operate.ServiceLauncher;

/**
 * Deliver side: answers the DAEMON_MESSAGE actions track_state, release and wake_up.
 */
public class DaemonBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action, and below any unrecognised type, is ignored without effect.
        if (!PushConstants.Actions.DAEMON_MESSAGE_ACTION.equals(intent.getAction())) {
            return;
        }
        String type = intent.getStringExtra(PushConstants.MessageFields.MSG_FIELD_ACTION);
        if (PushConstants.MessageFields.MSG_FIELD_TRACK_STATE.equals(type)) {
            ServiceLauncher.notifyStateChanged(context, SdkEntry.getHelper().getState());
        } else if (PushConstants.MessageFields.MSG_FIELD_RELEASE.equals(type)) {
            SdkEntry.getHelper().stop();
        } else if (PushConstants.MessageFields.MSG_FIELD_WAKE_UP.equals(type)) {
            SdkEntry.getHelper().connect();
        }
    }
}
