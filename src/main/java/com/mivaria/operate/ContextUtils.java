/*
 * Wraps Context calls that start or stop services, wake a content provider, send broadcasts and
 * register or unregister receivers. Every method returns at once when an argument is null. Every
 * method except registerReceiverSafely catches any Throwable and logs it instead of letting it
 * reach the caller. The class keeps no state, so the methods can be called in any order.
 */
package com.mivaria.operate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

public class ContextUtils {

    /**
     * Any Throwable from startService is logged with the intent's action and swallowed, so the
     * caller gets no sign that the start failed.
     */
    public static void startServiceSafely(Context ctx, Intent service) {
        if (null == ctx || null == service) {
            return;
        }
        try {
            ctx.startService(service);
        } catch (Throwable tr) {
            LogHelper.logException(tr, "start server exception: %s", service.getAction());
        }
    }

    public static void startProviderSafely(Context ctx, Uri uri) {
        if (null == ctx || null == uri) {
            return;
        }
        try {
            // The returned Bundle is ignored; the call only serves to reach the provider behind
            // uri, which makes the system load it.
            ctx.getContentResolver().call(uri, "", "", null);
        } catch (Throwable tr) {
            LogHelper.logException(tr, "start provider exception: %s", uri.toString());
        }
    }

    public static void sendBroadcastSafely(Context ctx, Intent intent) {
        if (null == ctx || null == intent) {
            return;
        }
        try {
            // The log line is written inside the try, before sending, so it still appears when
            // sendBroadcast throws.
            Logger.logDebugFormat(
                "send broadcast, action: %s, bundle: %s",
                intent.getAction(),
                MiscUtils.bundleToString(intent.getExtras())
            );
            ctx.sendBroadcast(intent);
        } catch (Throwable tr) {
            LogHelper.logException(tr, "start server exception: %s", intent.getAction());
        }
    }

    public static void registerReceiverSafely(Context ctx, BroadcastReceiver receiver, IntentFilter filter) {
        if (null == ctx || null == receiver || null == filter) {
            return;
        }
        // ctx is only null-checked and is not passed on. Registration goes to ReceiverRegistrar
        // outside any try block, so anything it throws reaches the caller.
        ReceiverRegistrar.register(receiver, filter);
    }

    public static void unregisterReceiverSafely(Context ctx, BroadcastReceiver receiver) {
        if (null == ctx || null == receiver) {
            return;
        }
        try {
            // On Android, unregistering a receiver that is not registered throws
            // IllegalArgumentException; here it is caught and logged with the receiver's class
            // name.
            ctx.unregisterReceiver(receiver);
        } catch (Throwable tr) {
            LogHelper.logException(tr, "unregister receiver exception: %s", receiver.getClass().getName());
        }
    }

    public static void stopServiceSafely(Context ctx, Intent service) {
        if (null == ctx || null == service) {
            return;
        }
        try {
            ctx.stopService(service);
        } catch (Throwable tr) {
            LogHelper.logException(tr, "stop service exception: %s", service.getAction());
        }
    }
}
