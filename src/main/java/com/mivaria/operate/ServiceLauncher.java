/*
 * Starts, stops and messages the SDK's background services inside the app's own package, and saves
 * and restores init settings through PrefsStore. Each message is a broadcast limited to the app
 * package, with DAEMON_MESSAGE or HOST_MESSAGE as the intent action and an "action" extra naming
 * the command. On Android O and later, a service not yet started in the foreground is reached
 * through a content provider URI built from the package name and a suffix, and both stop methods
 * do nothing there.
 */
package com.mivaria.operate;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.mivaria.operate.im.port.api.State;
import com.mivaria.operate.im.port.bean.NotifyModel;
import com.mivaria.operate.im.port.control.service.DeliverService;
import com.mivaria.operate.im.port.control.service.HostService;

import java.util.ArrayList;

public final class ServiceLauncher {

    public static void startService(Context context, Class<? extends Service> serviceClass, boolean isAlreadyStartForeground, String providerRuleSuffix) {
        if (context == null) {
            return;
        }

        // A service that is already running is left alone.
        if (ProcessUtils.isServiceRunning(context, serviceClass)) {
            return;
        }

        Logger.logErrorFormat("startService: n=%s,f=%s,r=%s", serviceClass.getName(), isAlreadyStartForeground, providerRuleSuffix);
        Intent i = new Intent();
        i.setComponent(new ComponentName(context, serviceClass));
        i.setPackage(context.getPackageName());
        // For example, on API 26 with isAlreadyStartForeground false the provider path runs and
        // the intent built above is unused; on API 24 the intent is started directly whatever the
        // flag.
        if (!isAlreadyStartForeground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startServiceViaProvider(context, providerRuleSuffix);
        } else {
            ContextUtils.startServiceSafely(context, i);
        }
    }

    public static void startServiceViaProvider(Context context, String providerRuleSuffix) {
        // Without a suffix there is no URI to open, so nothing happens.
        if (context == null || TextUtils.isEmpty(providerRuleSuffix)) {
            return;
        }
        try {
            Logger.logErrorFormat("startProvider: r=%s", providerRuleSuffix);
            ContextUtils.startProviderSafely(context, Uri.parse("content://" + context.getPackageName() + providerRuleSuffix));
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    public static void startServiceFromProvider(Context context, Class<? extends Service> serviceClass) {
        if (context == null) {
            return;
        }
        try {
            Logger.logErrorFormat("startServiceFromProvider: s=%s, alive?%s", serviceClass.getName(),
                    ProcessUtils.isServiceRunning(context, serviceClass));
            // The application context is set first so code inside the service that reads
            // SdkEntry's context finds one.
            SdkEntry.setAppContext(context.getApplicationContext());
            // The service object is created by reflection outside the system and onStartCommand is
            // called directly with a null intent and zero flags and start id; a class without a
            // public no-arg constructor throws, which the catch below prints.
            Service instance = serviceClass.newInstance();
            instance.onStartCommand(null, 0, 0);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    public static void notifyUidChanged(Context context, String uid, String token) {
        if (context == null) {
            return;
        }
        Intent i = new Intent();
        i.setPackage(context.getPackageName());
        // The uid and token travel as extras on the daemon action.
        i.setAction("com.mivaria.im.push.action.DAEMON_MESSAGE");
        i.putExtra("action", "uid_changed");
        i.putExtra("uid", uid);
        i.putExtra("token", token);

        ContextUtils.sendBroadcastSafely(context, i);
    }

    public static void notifyClientIdChanged(Context context, String clientId) {
        if (context == null) {
            return;
        }

        Intent i = new Intent();
        i.setPackage(context.getPackageName());
        i.setAction("com.mivaria.im.push.action.DAEMON_MESSAGE");
        i.putExtra("action", "client_id_changed");
        i.putExtra("clientId", clientId);

        ContextUtils.sendBroadcastSafely(context, i);
    }

    public static void notifyRestore(Context context) {
        if (context == null) {
            return;
        }
        Intent i = new Intent();
        i.setPackage(context.getPackageName());
        i.setAction("com.mivaria.im.push.action.DAEMON_MESSAGE");
        i.putExtra("action", "restore");
        ContextUtils.sendBroadcastSafely(context, i);
    }

    public static void wakeUp(Context context, boolean isHostProcess) {
        if (context == null) {
            return;
        }
        Intent i = new Intent();
        i.setPackage(context.getPackageName());
        i.putExtra("action", "wake_up");
        // The target is opposite to the flag: false sends to the host action, true to the daemon
        // action.
        if (!isHostProcess) {
            i.setAction("com.mivaria.im.action.HOST_MESSAGE");
        } else {
            i.setAction("com.mivaria.im.push.action.DAEMON_MESSAGE");
        }
        ContextUtils.sendBroadcastSafely(context, i);
    }

    public static void pushMessages(Context context, ArrayList<NotifyModel> notifies) {
        if (context == null) {
            return;
        }

        Intent i = new Intent();
        i.setAction("com.mivaria.im.action.HOST_MESSAGE");
        i.setPackage(context.getPackageName());
        i.putExtra("action", "push_message");
        // The list travels as a parcelable extra, so NotifyModel must be Parcelable.
        i.putParcelableArrayListExtra("notifies", notifies);
        ContextUtils.sendBroadcastSafely(context, i);
    }

    public static void notifyTrackState(Context context) {
        if (context == null) {
            return;
        }
        Intent i = new Intent();
        i.setAction("com.mivaria.im.push.action.DAEMON_MESSAGE");
        i.setPackage(context.getPackageName());
        i.putExtra("action", "track_state");
        ContextUtils.sendBroadcastSafely(context, i);
    }

    public static void notifyRelease(Context context) {
        if (context == null) {
            return;
        }
        Intent i = new Intent();
        i.setAction("com.mivaria.im.push.action.DAEMON_MESSAGE");
        i.setPackage(context.getPackageName());
        i.putExtra("action", "release");
        ContextUtils.sendBroadcastSafely(context, i);
    }

    public static void notifyStateChanged(Context context, State state) {
        if (context == null) {
            return;
        }
        Intent i = new Intent();
        i.setAction("com.mivaria.im.action.HOST_MESSAGE");
        i.setPackage(context.getPackageName());
        i.putExtra("action", "state_changed");
        // The state is sent by enum name, so a receiver can turn it back with State.valueOf; a
        // null state throws before anything is sent.
        i.putExtra("state", state.name());
        ContextUtils.sendBroadcastSafely(context, i);
    }

    public static void saveSettings(SdkEntry.InitOptions options) {
        Logger.logErrorFormat("save %s", options);
        PrefsStore.putBoolean("debuggable", options.isDebuggable());
        PrefsStore.putString("appSecret", options.getAppSecret());
        PrefsStore.putString("appId", options.getAppId());
        PrefsStore.putString("uid", options.getUid());
        PrefsStore.putString("token", options.getToken());
        // The extra is stored under "clientId" and restored from the same key through setExtra, so
        // the key names here and in restoreSettings must stay matched.
        PrefsStore.putString("clientId", options.getExtra());
        PrefsStore.putString("env", options.getEnv());
    }

    public static SdkEntry.InitOptions restoreSettings(Context context) {
        // Values never saved fall back to false for debuggable, empty strings for the credentials
        // and "ONLINE" for env.
        SdkEntry.InitOptions options = new SdkEntry.InitOptions(context);
        options.setDebuggable(PrefsStore.getBoolean("debuggable", false));
        options.setAppSecret(PrefsStore.getStringOrDefault("appSecret", ""));
        options.setAppId(PrefsStore.getStringOrDefault("appId", ""));
        // Uid and token are restored together through one setter.
        options.setUidAndToken(PrefsStore.getStringOrDefault("uid", ""), PrefsStore.getStringOrDefault("token", ""));
        options.setExtra(PrefsStore.getStringOrDefault("clientId", ""));
        options.setEnv(PrefsStore.getStringOrDefault("env", "ONLINE"));
        Logger.logErrorFormat("restore %s", options);
        return options;
    }

    public static void stopHostService(Context context) {
        // On Android O and later this returns without stopping anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return;
        }
        Intent i = new Intent(context, HostService.class);
        ContextUtils.stopServiceSafely(context, i);
    }

    public static void stopDeliverService(Context context) {
        // Same version rule as stopHostService: on O and later nothing is stopped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return;
        }
        Intent i = new Intent(context, DeliverService.class);
        ContextUtils.stopServiceSafely(context, i);
    }
}
