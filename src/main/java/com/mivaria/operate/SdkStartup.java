/*
 * Drives SDK startup through a static state of idle, initializing and ready. init configures SDK
 * options, request headers and a user info provider, then initializes components; on success the
 * chain runs through an optional upgrade check, an optional maintenance dialog and a session
 * start. The first user-data result marks the SDK ready and notifies the stored listener once. A
 * component failure resets the state to idle, reports code 11 and destroys the SDK.
 */
package com.mivaria.operate;

import android.app.Activity;
import android.content.DialogInterface;

import com.mivaria.operate.api.TheeDataListener;
import com.mivaria.operate.api.TheeListener;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.api.TheeUser;
import com.mivaria.operate.main.initialize.MaintainDialog;
import com.mivaria.operate.main.upgrade.UpgradeManager;
import com.mivaria.operate.support.AlResult;

import java.util.HashMap;
import java.util.Map;

public class SdkStartup {
    public static final String API_ENV_KEY = "sdk_api_env";
    public static final String PREVIEW_MODE_KEY = "sdk_preview_mode";
    public static final String FCM_ENVIRONMENT_KEY = "fcm_environment_key";

    public static final int STATE_IDLE = 0;
    public static final int STATE_INITIALIZING = 1;
    public static final int STATE_READY = 2;

    /**
     * Moves from idle to initializing in init and to ready in onInitSuccess; a component failure
     * returns it to idle.
     */
    public static int state;

    /**
     * Held from init until onInitSuccess uses it and clears it.
     */
    public static TheeListener listener;

    /**
     * Keeps configure from registering a second response listener when init runs again.
     */
    private static boolean tokenListenerAdded;

    static {
        // Runs once when the class is loaded, before any init call.
        OperateSdk.initLogger(AppComponents.sdkName, "release");
        state = STATE_IDLE;
    }

    public static boolean isReady() {
        return state == STATE_READY;
    }

    public static void onInitSuccess() {
        // Later user-data results must not notify again or resend the start event.
        if (isReady()) {
            return;
        }

        state = STATE_READY;

        listener.onResult(true, 0, ResUtil.getStringById(
                ResUtil.getStringResId("thee_ope_init_success")));
        listener = null;

        EventReporter.reportEvent("$AppStart");
    }

    public static void init(Activity activity, TheeOptions options, TheeListener listener) {
        // Only a running initialization blocks a new one; a call while ready starts over and
        // replaces the listener.
        if (state == STATE_INITIALIZING) {
            Logger.logDebug(AppComponents.sdkName + " is initializing, refuse this time!!!");
            return;
        }

        state = STATE_INITIALIZING;
        SdkStartup.listener = listener;

        configure(activity, options);

        ApiConfig.initDomain();

        final AppComponents components = AppComponents.getInstance();
        components.initComponents(activity, new AlResultCallback<Void>() {
            @Override
            public void onResult(final AlResult<Void> result) {
                if (result.success()) {
                    // The anonymous callback uses the listener parameter, not the static field.
                    quickCheck(activity, AppComponents.getInstance().getConfig(), listener);
                } else {
                    // Resetting to idle lets a later init call try again.
                    state = STATE_IDLE;

                    String errorMessage = ResUtil.getStringById(ResUtil.getStringResId("thee_ope_init_config_error"));
                    listener.onResult(false, 11, errorMessage);
                    ActivityHelper.showToast(errorMessage);
                    TheeFacade.destroy(components.getCurrentActivity());
                }
            }
        });
    }

    public static void configure(Activity activity, TheeOptions options) {
        Logger.logDebugFormat("init sdk with thee options: %s", options);
        // Options are built from the application context, not the activity.
        OperateSdk.Options opts = new OperateSdk.Options(activity.getApplicationContext());
        opts.setAppId(options.getGameId())
                .setSdkName(AppComponents.sdkName)
                .setSdkRevision(ResUtil.getStringById(ResUtil.getStringResId("thee_ope_init_prompt_sdk_name")))
                .setSdkVersion(AppComponents.getSdkVersion())
                .setSdkBuildType("release")
                .setAuthority("operate")

                // 请求的User-Agent
                .addInterceptor(buildUserAgent())
                .addInterceptor(OneKeyLoginSdk.getInstance().getUserAgent())

                // 自定义请求头 key-value
                .putAllExtras(buildRequestHeaders())

                .setTheme(android.R.style.Theme_Light_NoTitleBar_Fullscreen)

                .setEnterAnim(ResUtil.getAnimResId("thee_ope_support_slide_in_right"))
                .setExitAnim(ResUtil.getAnimResId("thee_ope_support_slide_out_left"))
                .setPopEnterAnim(ResUtil.getAnimResId("thee_ope_support_slide_in_left"))
                .setPopExitAnim(ResUtil.getAnimResId("thee_ope_support_slide_out_right"))
                .setWindowAnimations(ResUtil.getStyleResId("thee.Anim.Slide"))

                // 异形屏适配
                .setCompatNotch(options.compatNotch())

                .setUploadCrash(true);

        OperateSdk.init(opts);

        OperateSdk.setInfoProvider(new OperateSdk.InfoProvider() {
            @Override
            public String getUserName() {
                return AppComponents.getInstance().getUserProvider().getPlatformUserInfo().getNick();
            }

            @Override
            public String getUserId() {
                return AppComponents.getInstance().getUserProvider().getLoginInfo().getUid();
            }

            @Override
            public String getUserToken() {
                return AppComponents.getInstance().getUserProvider().getLoginInfo().getToken();
            }
        });

        if (!tokenListenerAdded) {
            tokenListenerAdded = true;
            RequestHelper.addListener(new BytesResponseListener() {
                @Override
                public void onResponse(String url, Map<String, String> responseHeaders, byte[] data) {
                    // Every response carrying a Set-MToken header replaces the stored user token.
                    if (responseHeaders != null) {
                        if (responseHeaders.containsKey("Set-MToken")) {
                            String mToken = responseHeaders.get("Set-MToken");
                            AppComponents.getInstance().getUserProvider().setToken(mToken);
                        }
                    }
                }
            });
        }
    }

    public static void checkUpgrade(final Activity activity, final OperateConfig config, final TheeListener listener) {
        if (config.update.isAutoUpdate()) {
            UpgradeManager.checkForUpgrade(result -> {
                int code = result.code();
                // Every outcome continues to showMaintenanceOrStart: after the upgrade dialog is
                // dismissed for code 0, and right away for -101, 610 or any other code, where only
                // the last case is logged.
                if (code == 0) {
                    UpgradeManager.showUpgradeDialog(result.data(), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            showMaintenanceOrStart(activity, config, listener);
                        }
                    });
                } else if (code == -101 || code == 610) {
                    showMaintenanceOrStart(activity, config, listener);
                } else {
                    Logger.logDebugFormat("Quick check upgrade failed: %s", result.message());
                    showMaintenanceOrStart(activity, config, listener);
                }
            });
        } else {
            showMaintenanceOrStart(activity, config, listener);
        }
    }

    public static void showMaintenanceOrStart(Activity activity, OperateConfig config, TheeListener listener) {
        // With maintenance on, the session and customer service start only when the dialog is
        // dismissed.
        if (config.maintain.state) {
            MaintainDialog dialog = new MaintainDialog(activity);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    startSession();
                    CustomerServiceEntry.getInstance().start();
                }
            });
            dialog.show();
        } else {
            startSession();
            CustomerServiceEntry.getInstance().start();
        }

        // Ads are fetched at once, without waiting for the maintenance dialog.
        StartupAdManager.fetchAds();
    }

    public static void startSession() {
        new HeartbeatReporter().start();

        // onInitSuccess runs on every user-data result, success or not; its ready check makes only
        // the first one count.
        AppComponents.getInstance().setUserDataListener(new TheeDataListener<TheeUser>() {
            @Override
            public void onResult(boolean success, int code, String message, TheeUser data) {
                onInitSuccess();
            }
        });
    }

    public static Map<String, String> buildRequestHeaders() {
        // Environment 1 or 2 adds a current-env header naming that backend; 0 or any other value
        // adds none.
        int env = EncryptedPrefs.loadInt(API_ENV_KEY, 0);
        Map<String, String> headers = new HashMap<>();
        if (env == 1) {
            headers.put("current-env", "mapi.demoapi.example/ot");
        } else if (env == 2) {
            headers.put("current-env", "mapi.demoapi.example/test");
        }

        // Preview mode adds DMODE=editor, while the referer header is always sent.
        if (EncryptedPrefs.loadBoolean(PREVIEW_MODE_KEY, false)) {
            headers.put("DMODE", "editor");
        }
        headers.put("referer", "https://sdk.demo.example");

        return headers;
    }

    public static HeaderItem buildUserAgent() {
        String agent = "demoandroid DemoOperateSDK";

        // The user agent gains an environment suffix only for values 1 and 2; e.g. 2 gives the
        // base string followed by " Environment:fcm_test".
        int env = EncryptedPrefs.loadInt(FCM_ENVIRONMENT_KEY, 0);
        if (env == 1) {
            agent += " Environment:fcm_ott";
        } else if (env == 2) {
            agent += " Environment:fcm_test";
        }

        return new HeaderItem(agent);
    }

    public static void quickCheck(Activity activity, OperateConfig config, final TheeListener listener) {
        // Only the upgrade check runs here; the maintenance check and session start follow from
        // it.
        checkUpgrade(activity, config, listener);
    }
}
