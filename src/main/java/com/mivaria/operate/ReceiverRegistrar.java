package com.mivaria.operate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

public class ReceiverRegistrar {

    /**
     * Registers on the Application, so callers unregister through getApplication(). From Android
     * 13 the receiver is not exported; the app's own broadcasts still reach it.
     */
    public static void register(BroadcastReceiver receiver, IntentFilter filter) {
        Context context = OperateSdk.getAppContext().getApplicationContext();
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }
}
