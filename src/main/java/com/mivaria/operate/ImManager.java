/*
 * Holds a single shared instance that starts a messaging SDK and passes calls on to its background
 * services. init builds options from the builder's listeners and gives them to SdkEntry. Then, in
 * the main process only, it saves the settings, starts HostService, and starts DeliverService 500
 * ms later. checkConfig reads back the values SdkEntry.init stored, so init must run first. Until
 * it has, most public methods only log and return. Push callbacks are kept in a concurrent set and
 * state changes go to one StateListener. logout stops the services and reports OFFLINE.
 */
package com.mivaria.operate;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.mivaria.operate.im.port.api.State;
import com.mivaria.operate.im.port.control.service.DeliverService;
import com.mivaria.operate.im.port.control.service.HostService;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ImManager {

    /**
     * A copy-on-write set lets callbacks be iterated while other threads add or remove them, and
     * adding the same callback twice keeps one entry.
     */
    public final Set<PushCallback> listeners = new CopyOnWriteArraySet<>();

    /**
     * The JVM creates INSTANCE only when this holder class is first loaded, which gives lazy,
     * thread-safe creation without locking.
     */
    public static class SingletonHolder {
        public static final ImManager INSTANCE = new ImManager();

        public static ImManager getInstance() {
            return SingletonHolder.INSTANCE;
        }
    }

    public static String getVersion() {
        return "1.0.0-SNAPSHOT+2";
    }

    public static ImManager getInstance() {
        return SingletonHolder.getInstance();
    }

    public void init(PluginFacade.Builder builder) {
        final Context context = builder.getAppContext();
        // The environment name and debug flag come from the init listener, while app id, secret,
        // uid/token and extra come from the pay listener. checkConfig later reports a missing
        // extra as a missing clientId.
        final SdkEntry.InitOptions options = new SdkEntry.InitOptions(builder.getAppContext())
                .setEnv(builder.getInitListener().getEnv().name())
                .setDebuggable(builder.getInitListener().isDebugMode())
                .setAppId(builder.getPayListener().getAppId())
                .setAppSecret(builder.getPayListener().getAppSecret())
                .setUidAndToken(builder.getPayListener().getUid(), builder.getPayListener().getToken())
                .setExtra(builder.getPayListener().getExtra());
        SdkEntry.init(options);
        // If appId, secret or extra ended up empty, no service is started, and init returns
        // without any other signal than the debug log.
        if (checkConfig()) {
            final String processName = ProcessUtils.getProcessName();
            // If the process name cannot be read, nothing is started at all.
            if (!TextUtils.isEmpty(processName)) {
                // Services are only started from the main process
                if (context.getPackageName().equals(processName)) {
                    // Settings are stored before either service is launched.
                    ServiceLauncher.saveSettings(options);
                    ServiceLauncher.startService(SdkEntry.getAppContext(), HostService.class, true, null);
                    // The no-argument Handler binds to the calling thread's Looper, so init must
                    // run on a thread that has one, such as the main thread. The second service
                    // starts 500 ms after the first.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ServiceLauncher.startService(SdkEntry.getAppContext(), DeliverService.class, true, ".TheePushProvider");
                        }
                    }, 500L);
                }
            }
        }
    }

    public void changeUid(String uid, String token) {
        if (checkConfig()) {
            // Old and new uid are logged unconditionally, while both tokens are printed as "***".
            Logger.logErrorFormatUnconditional("try to change uid: %s(%s) -> %s(%s)", SdkEntry.getUid(), "***", uid, "***");
            SdkEntry.setUidAndToken(uid, token);
            ServiceLauncher.notifyUidChanged(SdkEntry.getAppContext(), uid, token);
        }
    }

    public void changeClientId(String cid) {
        if (checkConfig()) {
            Logger.logErrorFormatUnconditional("try to change client id: %s -> %s", SdkEntry.getExtra(), cid);
            // The client id is stored as SdkEntry's extra, the same value checkConfig validates.
            SdkEntry.setExtra(cid);
            ServiceLauncher.notifyClientIdChanged(SdkEntry.getAppContext(), cid);
        }
    }

    public void start() {
        if (checkConfig()) {
            ServiceLauncher.notifyRestore(SdkEntry.getAppContext());
        }
    }

    public void setListener(StateListener listener) {
        if (checkConfig()) {
            // Replaces any earlier state listener, since only one is held.
            this.listener = listener;
        }
    }

    public void stop() {
        if (checkConfig()) {
            ServiceLauncher.notifyTrackState(SdkEntry.getAppContext());
        }
    }

    public void addListener(PushCallback listener) {
        if (checkConfig()) {
            listeners.add(listener);
        }
    }

    public void removeListener(PushCallback listener, boolean removeAll) {
        // When removeAll is true, every callback is dropped and the listener argument is ignored.
        // Unlike adding, removal works without a valid config.
        if (removeAll) {
            listeners.clear();
        } else {
            listeners.remove(listener);
        }
    }

    public StateListener listener;

    public StateListener getListener() {
        return listener;
    }

    public Set<PushCallback> getListeners() {
        return listeners;
    }

    public void logout() {
        // Uses the silent isConfigured check, so an unconfigured logout logs nothing. Services are
        // released and stopped first, and the listener hears OFFLINE last.
        if (isConfigured()) {
            final Context context = SdkEntry.getAppContext();
            ServiceLauncher.notifyRelease(context);
            ServiceLauncher.stopHostService(context);
            SdkEntry.getHelper().stop();
            if (listener != null) {
                listener.onStateChanged(State.OFFLINE);
            }
        }
    }

    /**
     * Performs the same four checks as checkConfig but without logging, and it does not look at
     * the uid.
     */
    public boolean isConfigured() {
        return SdkEntry.getAppContext() != null
                && !TextUtils.isEmpty(SdkEntry.getAppId())
                && !TextUtils.isEmpty(SdkEntry.getAppSecret())
                && !TextUtils.isEmpty(SdkEntry.getExtra());
    }

    /**
     * The checks run in a fixed order, and the first failure is logged and returns false. An empty
     * uid is only logged and still yields true.
     */
    public final boolean checkConfig() {
        if (SdkEntry.getAppContext() == null) {
            Logger.logDebug("appContext can't be null, please check");
            return false;
        }
        if (TextUtils.isEmpty(SdkEntry.getAppId())) {
            Logger.logDebug("appId can't be empty, please check");
            return false;
        }
        if (TextUtils.isEmpty(SdkEntry.getAppSecret())) {
            Logger.logDebug("appSecret can't be empty, please check");
            return false;
        }
        if (TextUtils.isEmpty(SdkEntry.getExtra())) {
            Logger.logDebug("clientId can't be empty, please check");
            return false;
        }
        if (TextUtils.isEmpty(SdkEntry.getUid())) {
            Logger.logDebug("UID can be empty when initializing im");
        }
        return true;
    }
}
