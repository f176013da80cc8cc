package com.mivaria.operate;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.mivaria.operate.account.LoginEntity;
import com.mivaria.operate.account.UserProvider;
import com.mivaria.operate.api.TheeDataListener;
import com.mivaria.operate.api.TheeUser;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.im.port.api.Env;
import com.mivaria.operate.provider.TimeMachine;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;

/**
 * The process-wide hub: the tracked Activity, the loaded config, the user store, the common
 * request params and the long-lived controllers, all built by {@link #initComponents}.
 */
public class AppComponents extends ActivityLifecycleAdapter {
    public static final String LOG_TAG = "TheeOperate";
    public static String sdkName = "thee_operate";

    public static final AppComponents INSTANCE = new AppComponents();

    public Context context;
    public WeakReference<Activity> currentActivity = new WeakReference<>(null);
    public final ConfigManager configManager = new ConfigManager();
    public OperateConfig config;
    public UserProvider userProvider;
    public DeviceInfoProvider deviceInfoProvider;
    public FabController fabController;
    public VerifyInfo verifyInfo;
    public boolean ready;
    public boolean autoLogin;
    public boolean policyDeclined;

    public static AppComponents getInstance() {
        return INSTANCE;
    }

    public static String getSdkVersion() {
        return BuildInfo.SDK_VERSION;
    }

    /**
     * Tracks the game's Activities, builds the user store, the params and the controllers, then
     * loads the config; the callback gets the config's result without its data.
     */
    public void initComponents(Activity activity, final AlResultCallback<Void> callback) {
        if (context == null) {
            context = activity.getApplicationContext();
            ((Application) context).registerActivityLifecycleCallbacks(this);
        }
        currentActivity = new WeakReference<>(activity);
        if (userProvider == null) {
            userProvider = new UserProvider();
            deviceInfoProvider = new DeviceInfoProvider();
            deviceInfoProvider.initialize();
            verifyInfo = new VerifyInfo();
            fabController = new FabController();
        }
        configManager.start(activity, new AlResultCallback<OperateConfig>() {
            @Override
            public void onResult(AlResult<OperateConfig> result) {
                if (result.success()) {
                    config = result.data();
                    ready = true;
                }
                callback.onResult(new AlResult<Void>(result));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public Context getContext() {
        return context;
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public OperateConfig getConfig() {
        return config;
    }

    public UserProvider getUserProvider() {
        return userProvider;
    }

    public DeviceInfoProvider getDeviceInfoProvider() {
        return deviceInfoProvider;
    }

    /**
     * A fresh mutable map on each call: the "device" param that every request carries.
     */
    public ChainedMap<String, String> getCommonParams() {
        return deviceInfoProvider.getUserParams();
    }

    public FabController getFabController() {
        return fabController;
    }

    public VerifyInfo getVerifyInfo() {
        return verifyInfo;
    }

    public void addObserver(Observer observer) {
        userProvider.addObserver(observer);
    }

    public void deleteObserver(Observer observer) {
        userProvider.deleteObserver(observer);
    }

    /**
     * Starts the silent login: its result, whatever it is, reaches the listener.
     */
    public void setUserDataListener(TheeDataListener<TheeUser> listener) {
        userProvider.addListener(listener);
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public void setPolicyDeclined(boolean policyDeclined) {
        this.policyDeclined = policyDeclined;
    }

    /**
     * A declined policy popup stops the silent login until the user agrees.
     */
    public boolean isSilentLoginAllowed() {
        return !policyDeclined;
    }

    public TimeMachine timeMachine;

    /**
     * The shared timer of the heartbeat and the kick check: ticks every statistics.watcherTime
     * seconds of the loaded config.
     */
    public TimeMachine getTimeMachine() {
        if (timeMachine == null) {
            timeMachine = new TimeMachine(config.statistics.watcherTime);
        }
        return timeMachine;
    }

    /**
     * The anti-addiction watch as the post-login check asks it, built on first use (the config
     * must be loaded by then).
     */
    public VerifyInfo getLoginVerifier() {
        if (verifyInfo.state == null) {
            verifyInfo.initComponents();
        }
        return verifyInfo;
    }

    /**
     * Starts the anti-addiction watch of the user just logged in; the first start builds it, as it
     * reads the loaded config.
     */
    public void startVerifyWatch() {
        getLoginVerifier().restart(true);
    }

    /**
     * Starts the IM/push client (ImManager) for the user just logged in when the config's im
     * block is on; while it runs, a later login only passes the new uid and token on.
     */
    public void startIm() {
        OperateConfig.ImConfig im = config.im;
        if (!im.isValid()) {
            return;
        }
        LoginEntity login = userProvider.getLoginInfo();
        if (ImManager.getInstance().isConfigured()) {
            ImManager.getInstance().changeUid(login.getUid(), login.getToken());
            return;
        }
        new PluginFacade.Builder(context)
                .setPayListener(new SdkEntry.InitOptions(context)
                        .setAppId(im.appId)
                        .setAppSecret(im.appSecret)
                        .setUidAndToken(login.getUid(), login.getToken())
                        .setExtra(config.basic.clientId))
                .setInitListener(new EnvConfig()
                        .setEnv(ApiConfig.getEnvironment() == 0 ? Env.ONLINE : Env.TEST)
                        .setDebugMode(Logger.isDebug()))
                .apply();
    }

    /**
     * Extra keys of the "device" param, sent upper-cased; nothing in the SDK adds any yet.
     */
    public final Map<String, String> customParams = new HashMap<>();
    /**
     * Leaves the screen, model, system, vending and network keys out of "device"; nothing turns
     * it on yet.
     */
    public boolean lightweightMode;

    public Map<String, String> getCustomParams() {
        return customParams;
    }

    public boolean isLightweightMode() {
        return lightweightMode;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        currentActivity = new WeakReference<>(activity);
    }
}
