/*
 * Runs one-key login through a carrier SDK reached via ConfigProvider. init checks three config
 * values, creates the SDK, starts pre-login on CmUnionLoginManager and gives the cmId to
 * TokenExchanger. login waits for the manager's token, then launchAuthActivity registers a
 * lifecycle hook that styles the SDK's auth screen and requests authorization. A valid callback
 * result is stored in authResult, signed by addAuthParams and exchanged by TokenExchanger, and any
 * failure goes to OneKeyLoginSdk.notifyLoginFinished. Login calls depend on init having passed,
 * because sdk is assigned only there.
 */
package com.mivaria.operate;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.mivaria.operate.account.onekey.main.ClientConfig;
import com.mivaria.operate.account.onekey.main.MNC;
import com.mivaria.operate.support.AlResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 中国移动认证
 */
public class CmLoginProvider implements OperatorAuth {

    /**
     * Request code passed to requestAuth together with the app id and key.
     */
    public static final int REQUEST_CODE = 110;
    /**
     * Only this message from the activity-start listener counts as success; any other message is
     * treated as an error code.
     */
    public static final String SUCCESS_CODE = "200087";

    public final String appId;
    public final String service;
    public final CmUnionLoginManager session;
    public final TokenExchanger client;
    /**
     * Null until init passes its config check; launchAuthActivity and the lifecycle hook both call
     * into it.
     */
    public ConfigProvider sdk;

    /**
     * Set from config.cmApi() in login and passed as the first argument of exchangeToken.
     */
    public String accessToken;
    /**
     * Holds the last valid SDK callback result; addAuthParams reads its token, so it is assigned
     * before that call.
     */
    public PreLoginStatus authResult;

    public CmLoginProvider(String appId, String service) {
        this.appId = appId;
        this.service = service;
        this.session = new CmUnionLoginManager();
        // The exchanger is tagged with a fixed channel name, a fixed SDK version string and the
        // service.
        this.client = new TokenExchanger("cmcc", "5.9.6", service);
    }

    @Override
    public String getOperatorName() {
        // Returns the appId given to the constructor.
        return appId;
    }

    @Override
    public boolean isSupported() {
        // Always reports support; the telecom provider instead waits until its SDK is initialised.
        return true;
    }

    @Override
    public void init(final ClientConfig config, final CodeMessageCallback callback) {
        // An empty value among the three config entries ends init with code 180 and the
        // missing-config message, and no SDK is created.
        if (TextUtils.isEmpty(config.cmId())
                || TextUtils.isEmpty(config.cmKey())
                || TextUtils.isEmpty(config.cmApi())) {
            callback.onResult(180L, ResUtil.getStringById(ResUtil.getStringResId("thee_login_error_config_miss")));
            return;
        }
        Logger.logDebugFormat("****** 0 CmUnion version: %s", "quick_login_android_5.9.6");
        // The SDK is created before pre-login starts, and the session token is set from cmId last.
        sdk = createSdk();
        session.preLogin(service, config, callback);
        client.setSessionToken(config.cmId());
    }

    @Override
    public void setListener(final CodeMessageCallback callback) {
        // Passes only the code and message of the token fetch on to the caller.
        session.fetchToken(new AlResultCallback<PreLoginStatus>() {
            @Override
            public void onResult(AlResult<PreLoginStatus> result) {
                callback.onResult(result.code(), result.message());
            }
        });
    }

    @Override
    public PreLoginResult getConfig() {
        return session.getPreLoginResult();
    }

    @Override
    public void login(final Activity activity,
                      final ClientConfig config,
                      final OneKeyAuthPageConfig authConfig,
                      final SessionCallback callback) {
        session.fetchToken(new AlResultCallback<PreLoginStatus>() {
            @Override
            public void onResult(AlResult<PreLoginStatus> result) {
                // On success the cmApi value is kept for the later exchange and the auth screen
                // opens with cmId and cmKey; otherwise the caller's callback receives the failure.
                if (result.success()) {
                    accessToken = config.cmApi();
                    launchAuthActivity(activity, config.cmId(), config.cmKey(), authConfig);
                } else {
                    OneKeyLoginSdk.notifyLoginFinished(callback, result.code(), result.message());
                }
            }
        });
    }

    public final void launchAuthActivity(Activity activity,
                                         String appId,
                                         String appKey,
                                         final OneKeyAuthPageConfig authConfig) {
        // Results from here on go to the SDK-wide login listener, not to the callback given to
        // login.
        final SessionCallback loginCallback = OneKeyLoginSdk.getInstance().getLoginListener();
        sdk.setActivityListener(new ActivityStartListener() {
            @Override
            public void onResult(String msg, JSONObject context) {
                Logger.logErrorFormat("====== 3.3 CmUnion activity start result: %s(%s)", msg, SUCCESS_CODE);
                // A failed activity start ends the login here, with msg converted to the error
                // code by parseInt and the JSON context as the message.
                if (!msg.equals(SUCCESS_CODE)) {
                    OneKeyLoginSdk.notifyLoginFinished(loginCallback, Integer.parseInt(msg), String.valueOf(context));
                }
            }
        });
        Logger.logError("====== 3.2 CmUnion use 3rd service...");
        MNC.showP3rdAndMNC(ResUtil.getStringResId("thee_login_3rd_cm"));
        // The hook is registered before requestAuth so the auth activity's creation is observed.
        registerActivityHook(activity, authConfig);
        sdk.requestAuth(appId, appKey, new JsonResultListener() {
            @Override
            public void onResult(int state, JSONObject context) {
                PreLoginStatus status = PreLoginStatus.fromJson(context);
                Logger.logErrorFormat("====== 3.3 CmUnion callback: %s", status.isValid());
                Logger.logDebugFormat("****** 3.3 CmUnion callback: %s, %s", state, context);
                if (status.isValid()) {
                    authResult = status;
                    // The page params are copied into a new map so addAuthParams leaves the page
                    // config's map unchanged.
                    client.exchangeToken(accessToken, addAuthParams(new HashMap<>(authConfig.getParams())), loginCallback);
                } else {
                    OneKeyLoginSdk.notifyLoginFinished(loginCallback, status.resultCode, status.resultDesc);
                }
                // Both outcomes close the SDK and reset the session's token.
                sdk.close();
                session.resetToken();
            }
        }, REQUEST_CODE);
    }

    public final void registerActivityHook(Activity activity, final OneKeyAuthPageConfig config) {
        // The hook reapplies the UI config when the auth activity is pre-created, created or
        // resumed, and removes itself when any activity is destroyed.
        activity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {

            public void onActivityPreCreated(@NonNull final Activity activity, @Nullable Bundle savedInstanceState) {
                Logger.logDebug("---- onActivityPreCreated  ----");
                applyUiConfig(activity);
            }

            @Override
            public void onActivityCreated(@NonNull final Activity activity, Bundle savedInstanceState) {
                Logger.logDebug("++++ onActivityCreated  ++++");
                applyUiConfig(activity);
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                if (isAuthActivity(activity)) {
                    applyUiConfig(activity);
                }
            }

            // Builds a UiConfig from the page config and the activity's views and hands it to the
            // SDK; other activities are ignored.
            public final void applyUiConfig(Activity activity) {
                if (!isAuthActivity(activity)) {
                    return;
                }

                AuthPageBuilder builder = new AuthPageBuilder();
                builder.buildAuthPage(config);
                UiConfig.Builder uiBuilder = builder.setupActivityViews(activity, config);
                sdk.setUiConfig(uiBuilder.build());
            }

            public final boolean isAuthActivity(Activity activity) {
                // Matches the SDK's auth activity by its full class name.
                return activity.getClass().getName().equals("com.cmic.gen.sdk.view.GenLoginAuthActivity");
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            }
        });
    }

    /**
     * Adds accessToken, clientId, packageName, service and a sign computed over those four values
     * to the given map and returns that same map; authResult must already be set.
     */
    public final Map<String, String> addAuthParams(Map<String, String> params) {
        params.put("accessToken", this.authResult.token);
        String clientId = OneKeyLoginSdk.getInstance().getOperatorName();
        params.put("clientId", clientId);
        String packageName = PackageUtils.getAppPackageName();
        params.put("packageName", packageName);
        params.put("service", service);
        String sign = ApiUrls.sign(authResult.token, clientId, packageName, service);
        params.put("sign", sign);
        return params;
    }

    public static ConfigProvider createSdk() {
        // Builds a new provider from the application context on each call.
        return ConfigProvider.of(OperateSdk.getAppContext());
    }

}
