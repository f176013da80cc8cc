/*
 * Runs one-key login through the CtAuth SDK. init checks the ctKey, ctSecret and ctApi config
 * values, initialises CtAuth, starts pre-login on CtPreLogin and gives the key to TokenExchanger.
 * login makes sure the SDK and pre-login are ready, then launchAuth opens the SDK's auth activity
 * with view and page configs built from the page config. A successful result is stored, signed by
 * addAuthParams and exchanged by TokenExchanger, while a failed one is reported through
 * notifyLoginFinished. A lifecycle hook binds extra views on the auth activity and keeps its
 * privacy checkbox state across pause and resume.
 */
package com.mivaria.operate;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.CheckBox;

import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.ResultListener;

import com.mivaria.operate.account.onekey.main.ClientConfig;
import com.mivaria.operate.account.onekey.main.MNC;
import com.mivaria.operate.support.AlResult;

import java.util.HashMap;
import java.util.Map;

/**
 * 中国电信认证
 */
public class CtLoginProvider implements OperatorAuth {

    public final String appId;
    public final String service;
    public final CtPreLogin session;
    public final TokenExchanger client;
    /**
     * Set from config.ctApi() after pre-login succeeds and passed as the first argument of
     * exchangeToken.
     */
    public String sessionToken;
    /**
     * Becomes true only in initSdk and is never set back to false here.
     */
    public boolean initialized;
    /**
     * Last successful auth result; addAuthParams reads its access token and auth code.
     */
    public CtLoginResult authResult;
    public String ctKey;

    public CtLoginProvider(String appId, String service) {
        this.appId = appId;
        this.service = service;
        this.session = new CtPreLogin();
        // The exchanger is tagged with a fixed channel name and SDK version string for this
        // carrier.
        this.client = new TokenExchanger("tianyi", "4.5.9", service);
    }

    @Override
    public String getOperatorName() {
        return appId;
    }

    @Override
    public boolean isSupported() {
        return initialized;
    }

    @Override
    public void init(ClientConfig config, final CodeMessageCallback callback) {
        // An empty value ends init with code 180 before CtAuth is touched, so initialized stays
        // false.
        if (TextUtils.isEmpty(config.ctKey())
                || TextUtils.isEmpty(config.ctSecret())
                || TextUtils.isEmpty(config.ctApi())) {
            callback.onResult(180L, ResUtil.getStringById(ResUtil.getStringResId("thee_login_error_config_miss")));
            return;
        }
        // ctKey is stored for pre-login and the session token.
        this.ctKey = config.ctKey();
        // CtAuth is initialised before pre-login starts, and the session token is set last.
        initSdk(config);
        session.preLogin(ctKey, service, callback);
        client.setSessionToken(ctKey);
    }

    @Override
    public PreLoginResult getConfig() {
        return session.getStatus();
    }

    @Override
    public void setListener(final CodeMessageCallback callback) {
        // Before the SDK is initialised this reports code 80103 with the not-initialised message
        // instead of checking pre-login.
        if (isSupported()) {
            session.ensurePreLogin(new AlResultCallback<CtPreLoginStatus>() {
                @Override
                public void onResult(AlResult<CtPreLoginStatus> result) {
                    callback.onResult(result.code(), result.message());
                }
            });
        } else {
            callback.onResult(80103L, ResUtil.getStringById(ResUtil.getStringResId("thee_login_error_not_init")));
        }
    }

    @Override
    public void login(final Activity activity,
                      final ClientConfig config,
                      final OneKeyAuthPageConfig authConfig,
                      final SessionCallback callback) {
        // Initialises the SDK lazily if init has not done so.
        if (!initialized) {
            // initSdk does not recheck the config values on this path.
            initSdk(config);
            Logger.logErrorFormat("====== 3.1 CtUnion: 3rd service OK: %s", initialized);
        }
        session.ensurePreLogin(new AlResultCallback<CtPreLoginStatus>() {
            @Override
            public void onResult(AlResult<CtPreLoginStatus> result) {
                if (result.success()) {
                    // Only a successful pre-login stores ctApi and opens the auth screen.
                    sessionToken = config.ctApi();
                    launchAuth(activity, authConfig);
                } else {
                    OneKeyLoginSdk.notifyLoginFinished(callback, result.code(), result.message());
                }
            }
        });
    }

    public final void initSdk(ClientConfig config) {
        CtAuth.getInstance().init(OperateSdk.getAppContext(), config.ctKey(), config.ctSecret(),
                OperateSdk.getOptions().ctAuthOption
        );
        initialized = true;
        Logger.logErrorFormat("====== 1.2 Init 3rd service: %s ======", getOperatorName() + ", " + isSupported());
    }

    public final void launchAuth(final Activity activity, final OneKeyAuthPageConfig authConfig) {
        // Results go to the SDK-wide login listener rather than the callback given to login.
        final SessionCallback loginCallback = OneKeyLoginSdk.getInstance().getLoginListener();
        final AuthConfigBuilder builder = new AuthConfigBuilder(activity.getLayoutInflater());

        Logger.logError("====== 3.2 CtUnion use 3rd service...");
        MNC.showP3rdAndMNC(ResUtil.getStringResId("thee_login_3rd_ct"));
        // The hook is registered before openAuthActivity so the auth activity's first resume is
        // observed.
        registerActivityHook(activity, authConfig);
        AuthViewConfig viewConfig = builder.buildViewConfig(authConfig);

        CtAuth.getInstance().openAuthActivity(activity, builder.buildPageConfig(authConfig),
                viewConfig, new ResultListener() {
                    @Override
                    public void onResult(String json) {
                        CtLoginResult status = CtLoginResult.parse(json);
                        Logger.logErrorFormat("====== 3.3 CtUnion callback: %s", status.isSuccess());
                        Logger.logDebugFormat("****** 3.3 CtUnion callback: %s", json);
                        if (status.isSuccess()) {
                            authResult = status;
                            // The page params are copied so the page config's map is left
                            // unchanged.
                            client.exchangeToken(sessionToken, addAuthParams(new HashMap<>(authConfig.getParams())), loginCallback);
                        } else {
                            OneKeyLoginSdk.notifyLoginFinished(loginCallback, status.getCode(), status.getMessage());
                        }
                        // Either outcome closes the SDK's auth activity and resets pre-login.
                        CtAuth.getInstance().finishAuthActivity();
                        session.resetPreLogin();
                    }
                });
    }

    public final void registerActivityHook(final Activity activity, final OneKeyAuthPageConfig config) {
        activity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {
            // -1 means no pause has been seen yet; after a pause it is 1 if the box was unchecked
            // and 0 if it was checked.
            public int checkedState = -1;

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                String name = activity.getClass().getName();
                if (name.equals("cn.com.chinatelecom.account.sdk.ui.AuthActivity")) {
                    ViewBinder.bindExtendView(activity, config.getPrivacyLinks());
                    CheckBox box = activity.findViewById(ResUtil.getIdResId("ct_auth_privacy_checkbox"));
                    // Only the first resume sets the box from config.isTransparent(); later
                    // resumes leave the box as the user set it, since checkedState is no longer
                    // -1.
                    if (box != null && checkedState == -1) {
                        box.setChecked(config.isTransparent()); // 同步按钮勾选状态
                    }
                }
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                String name = activity.getClass().getName();
                if (name.equals("cn.com.chinatelecom.account.sdk.ui.AuthActivity")) {
                    CheckBox box = activity.findViewById(ResUtil.getIdResId("ct_auth_privacy_checkbox"));
                    if (box != null) {
                        checkedState = !box.isChecked() ? 1 : 0; // 记录按钮勾选状态
                    }
                }
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                String name = activity.getClass().getName();
                // Unregisters only when the auth activity is finishing, so a destroy caused by
                // recreation keeps the hook in place.
                if (name.equals("cn.com.chinatelecom.account.sdk.ui.AuthActivity") && activity.isFinishing()) {
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        });
    }

    /**
     * Adds accessCode, authCode, clientId, packageName, service and a sign over those five values
     * to the given map and returns it; authResult must be set first.
     */
    public final Map<String, String> addAuthParams(Map<String, String> params) {
        params.put("accessCode", authResult.accessToken);
        params.put("authCode", authResult.authCode);

        String clientId = OneKeyLoginSdk.getInstance().getOperatorName();
        params.put("clientId", clientId);

        String packageName = PackageUtils.getAppPackageName();
        params.put("packageName", packageName);

        params.put("service", service);

        String sign = ApiUrls.sign(authResult.accessToken, authResult.authCode, clientId, packageName, service);
        params.put("sign", sign);
        return params;
    }
}
