/*
 * Coordinates every login path of the SDK and funnels their results into a single listener. Entry
 * methods store the caller's TheeDataListener and set the state flags, then run one of several
 * routes: token login, policy popups, the login popup and dialog, or the silent-login activity.
 * Most routes end in onLoginResult, which calls dispatchResult. dispatchResult uses
 * resultDelivered to deliver one final result per flow, except that failures during a non-fast
 * account switch keep the listener for later attempts. All state lives in the shared INSTANCE, so
 * a new flow overwrites the previous flow's listener and flags.
 */
package com.mivaria.operate;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import com.mivaria.operate.account.AccountController;
import com.mivaria.operate.account.AppSilentLoginFragment;
import com.mivaria.operate.account.LoginEntity;
import com.mivaria.operate.account.UserInfoEntity;
import com.mivaria.operate.account.UserProvider;
import com.mivaria.operate.api.TheeDataListener;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeUser;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.extension.index.UserCenterWindowHelper;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.app.AbsActivity;
import com.mivaria.operate.support.app.ProgressDialog;

/**
 * 用户登录的整体流程管理器：入口分发、回调收敛、Activity 调度。
 */
public class LoginManager {

    public static final LoginManager INSTANCE = new LoginManager();

    /**
     * 以下为登录来源标记
     */
    public static final String LOGIN_SOURCE_KEY = "KEY_LOGIN_SOURCE";
    public static final String APP_LOGIN_SOURCE_KEY = "KEY_APP_LOGIN_SOURCE";
    public static final String MOBILE_LOGIN_SOURCE_KEY = "KEY_MOBILE_LOGIN_SOURCE";
    public static final String QUICK_LOGIN_SOURCE_KEY = "KEY_QUICK_LOGIN_SOURCE";
    public static final String AUTO_LOGIN_SOURCE_KEY = "KEY_AUTO_LOGIN_SOURCE";
    public static final String TRANSPARENT_LOGIN_SOURCE_KEY = "KEY_TRANSPARENT_LOGIN_SOURCE";

    /**
     * 静默登录
     */
    public boolean silentLoginRunning;
    /**
     * 切换账号
     */
    public boolean switchingAccount;

    /**
     * Set from loginForSwitch's fastSwitch argument and cleared by switchAccount. When true,
     * dispatchResult neither calls onSwitch nor keeps the listener after a failure.
     */
    public boolean fromSwitch;
    /**
     * 手动点击登录
     */
    public boolean loginInProgress;
    public TheeDataListener<TheeUser> dataListener;
    /**
     * Cleared by every entry point that installs a listener. Once true, dispatchResult ignores
     * further results until a new flow clears it.
     */
    public boolean resultDelivered;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * 所有登录结果的统一回调出口，并将结果分发给对外的 {@code TheeDataListener}。
     *
     * @param r 登录结果
     */
    public void onLoginResult(AlResult<Void> r) {
        // The startup ad is shown only on success, and before the listener is told.
        if (r.success()) {
            StartupAdManager.showAd(AppComponents.getInstance().getCurrentActivity());
        }
        dispatchResult(r);
    }

    /**
     * Clears the switching flag and resets the stored user. It then calls the provider's
     * notifyLogout before the external listener's onLogout, and finally destroys the verify info
     * and closes the user center window.
     */
    public void logout() {
        switchingAccount = false;
        final UserProvider accountProvider = AppComponents.getInstance().getUserProvider();
        accountProvider.reset();
        accountProvider.notifyLogout();
        if (null != TheeOperate.getUserListener()) {
            TheeOperate.getUserListener().onLogout();
        }
        AppComponents.getInstance().getVerifyInfo().destroy();
        UserCenterWindowHelper.sendCloseBroadcast(AppComponents.getInstance().getCurrentActivity());
    }

    /**
     * fetchLoginToken receives !fastSwitch as notSwitching. A non-fast switch therefore shows a
     * login dialog that ignores cancel, while a fast switch lets cancel end the flow with a
     * failure.
     */
    public void loginForSwitch(Activity a, boolean fastSwitch, TheeDataListener<TheeUser> d) {
        switchingAccount = true;
        resultDelivered = false;
        dataListener = d;
        fromSwitch = fastSwitch;
        fetchLoginToken(a, !fastSwitch);
    }

    /**
     * 自动切换账号
     *
     * @param d 回调
     */
    public void switchAccount(TheeDataListener<TheeUser> d) {
        // Only arms the state for a switch; no login is started here, so the listener waits for
        // whatever result later reaches dispatchResult.
        switchingAccount = true;
        resultDelivered = false;
        dataListener = d;
        fromSwitch = false;
    }

    /**
     * Tries the saved token first. With no token it goes straight to transparent login when
     * unauthLogin is enabled, and otherwise fails with code 3.
     */
    public void autoLogin(TheeDataListener<TheeUser> d) {
        silentLoginRunning = true;
        switchingAccount = false;
        resultDelivered = false;
        dataListener = d;
        final LoginEntity loginEntity = DataStore.load(LoginEntity.class);
        if (!TextUtils.isEmpty(loginEntity.getToken())) {
            EncryptedPrefs.saveString(LOGIN_SOURCE_KEY, AUTO_LOGIN_SOURCE_KEY);
            EventTracker.EventArgs.eventId = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_auto_login"));
            final AccountController accountController = AccountController.getInstance();
            accountController.setCallback(result -> {
                if (result.success()) {
                    AppComponents.getInstance().setAutoLogin(false);
                } else {
                    // A failed token login resets the stored user. With unauthLogin enabled, the
                    // early return hands off to transparentLogin, so this failure never reaches
                    // the listener.
                    AppComponents.getInstance().getUserProvider().reset();
                    if (AppComponents.getInstance().getConfig().login.unauthLogin.enabled) {
                        transparentLogin();
                        return;
                    }
                }
                onLoginResult(result);
            });
            accountController.loginWithToken(loginEntity.getToken());
        } else {
            if (AppComponents.getInstance().getConfig().login.unauthLogin.enabled) {
                transparentLogin();
            } else {
                onLoginResult(new AlResult<>(3,
                        false, ResUtil.getStringResId("thee_ope_account_validate_login_failure")));
            }
        }
    }

    /**
     * 交互式登录，包含 隐私许可
     *
     * @param a 活跃的 Activity，部分逻辑依赖
     * @param d 登录回调参数
     */
    public void loginInteractive(Activity a, TheeDataListener<TheeUser> d) {
        // A second interactive login, or one started during silent login, is refused with code 2
        // without touching the current listener or flags.
        if (loginInProgress || silentLoginRunning) {
            d.onResult(false, 2, ResUtil.getStringById(ResUtil.getStringResId("thee_ope_account_login_on")), new TheeUser());
            return;
        }

        // When already logged in, success with code 0 is returned at once from the stored user
        // info, and no flow flags are set.
        if (TheeOperate.isLogin()) {
            UserInfoEntity e = AppComponents.getInstance().getUserProvider().getUserInfo();
            TheeUser result = new TheeUser(e.getAccount(), e.getToken());
            d.onResult(true, 0, ResUtil.getStringById(ResUtil.getStringResId("thee_ope_account_login_success")), result);
            return;
        }
        // 当前标识处于登录中
        loginInProgress = true;
        resultDelivered = false;
        dataListener = d;
        EventTracker.EventArgs.eventIdPolicy = ResUtil.getStringById(ResUtil.getStringResId("event_id_policy_default_login"));
        PolicyPopups.showPolicyPopup(a, result -> {
            if (result.success()) {
                fetchLoginToken(a, false);
            } else {
                // Code 5 from the policy popup calls TheeFacade.destroy on the current activity.
                // Any other refusal clears loginInProgress and answers the caller directly with
                // code 1 instead of going through dispatchResult.
                if (result.code() == 5) {
                    TheeFacade.destroy(AppComponents.getInstance().getCurrentActivity());
                } else {
                    loginInProgress = false;
                    d.onResult(false, 1, result.message(), new TheeUser());
                }
            }
        });
    }

    /**
     * 终结登录流程并将登录结果桥接到 {@code TheeDataListener}
     *
     * @param r 登录结果
     */
    public final void dispatchResult(AlResult<Void> r) {
        /* 结果已分发过 */
        if (resultDelivered) {
            return;
        }
        // Reads the listener into a local so the field can be cleared before the callback runs.
        // With no listener the result is dropped and the progress flags stay as they are.
        TheeDataListener<TheeUser> d = dataListener;
        if (null != d) {
            if (r.success()) {
                resultDelivered = true;
                dataListener = null;
                UserInfoEntity entity = AppComponents.getInstance().getUserProvider().getUserInfo();
                TheeUser result = new TheeUser(entity.getAccount(), entity.getToken());
                d.onResult(true, 0, r.message(), result);
                // Before the login observers, so the ball's push listener finds the IM set up.
                AppComponents.getInstance().startIm();
                AppComponents.getInstance().getUserProvider().notifyLogin();
                AppComponents.getInstance().startVerifyWatch();

                // onSwitch fires only for switches started by switchAccount or by loginForSwitch
                // with fastSwitch false.
                if (switchingAccount && !fromSwitch && null != TheeOperate.getUserListener()) {
                    TheeOperate.getUserListener().onSwitch(result);
                }
                SdkStartup.onInitSuccess();
                EventReporter.reportLoginSuccess();
            } else {
                // During such a switch a failure is passed on, but the listener stays armed and
                // resultDelivered stays false, so a later retry can still report success. Every
                // other failure ends the flow.
                if (switchingAccount && !fromSwitch) {
                    d.onResult(false, r.code(), r.message(), new TheeUser());
                } else {
                    resultDelivered = true;
                    dataListener = null;
                    d.onResult(false, r.code(), r.message(), new TheeUser());
                }
            }

            loginInProgress = false;
            silentLoginRunning = false;
        }
    }

    public final void transparentLogin() {
        EventTracker.EventArgs.eventId = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_transparent_oauth"));
        final OperateConfig.LoginConfig.UnauthLoginConfig unauthLoginConfig = AppComponents.getInstance().getConfig().login.unauthLogin;
        // A denyVersion of 0 disables this check; otherwise every SDK level at or above it is
        // refused. For example, denyVersion 30 blocks a device on SDK 33 with code 5.
        if (unauthLoginConfig.denyVersion != 0 && Build.VERSION.SDK_INT >= unauthLoginConfig.denyVersion) {
            onLoginResult(new AlResult<>(5, false, ResUtil.getStringResId("thee_ope_account_validate_login_failure")));
            return;
        }

        // Exact SDK levels and device models listed in the config are refused the same way, also
        // with code 5.
        if (unauthLoginConfig.denyVersions.contains(Build.VERSION.SDK_INT)) {
            onLoginResult(new AlResult<>(5, false, ResUtil.getStringResId("thee_ope_account_validate_login_failure")));
            return;
        }

        if (unauthLoginConfig.denyDeviceModels.contains(AppComponents.getInstance().getDeviceInfoProvider().getDeviceModel())) {
            onLoginResult(new AlResult<>(5, false, ResUtil.getStringResId("thee_ope_account_validate_login_failure")));
            return;
        }

        final Activity a = AppComponents.getInstance().getCurrentActivity();
        EncryptedPrefs.saveString(LOGIN_SOURCE_KEY, TRANSPARENT_LOGIN_SOURCE_KEY);
        // The privacy popup is shown only when the config asks for it and silent login is allowed;
        // otherwise the translucent silent-login activity starts directly.
        if (unauthLoginConfig.showPrivacyPopup && AppComponents.getInstance().isSilentLoginAllowed()) {
            EventTracker.EventArgs.eventIdPolicy = ResUtil.getStringById(ResUtil.getStringResId("event_id_policy_transparent_login"));
            PolicyPopups.showPolicyPopup(a, result -> {
                if (result.success()) {
                    AbsActivity.createLauncher(AppComponents.getInstance().getCurrentActivity(), OperateActivity.class)
                            .setEntryFragment(AppSilentLoginFragment.class)
                            .setTheme(ResUtil.getStyleResId("thee.Operate.Theme.Activity.Translucent")).start();
                } else if (result.code() == 5) {
                    // Code 5 exits the app; any other refusal fails the flow with code 1.
                    PackageUtils.exitApp(AppComponents.getInstance().getCurrentActivity());
                } else {
                    onLoginResult(new AlResult<>(1, false, result.message()));
                }
            });
        } else {
            AbsActivity.createLauncher(AppComponents.getInstance().getCurrentActivity(), OperateActivity.class)
                    .setEntryFragment(AppSilentLoginFragment.class)
                    .setTheme(ResUtil.getStyleResId("thee.Operate.Theme.Activity.Translucent")).start();
        }
    }

    /**
     * 获取登录数据，成功后展示登录窗口，失败则直接回调登录错误
     */
    public final void fetchLoginToken(Activity a, boolean notSwitching) {
        // The progress dialog covers the login popup request and is dismissed after either branch
        // has run.
        final ProgressDialog dialog = new ProgressDialog(a, ResUtil.getStringResId("thee_ope_loading"));
        dialog.show();
        PolicyPopups.showLoginPopup(r -> {
            if (r.success()) {
                handleLoginData(a, notSwitching, r.data());
            } else {
                onLoginResult(new AlResult<>(3, false, r.message()));
            }
            dialog.dismiss();
        });
    }

    /**
     * {@link LoginConfig#cmccTip} 为空时直接展示登录窗口，否则先请求掩码手机号再展示
     */
    public final void handleLoginData(Activity a, boolean notSwitching, final LoginConfig cfg) {
        final QuickLoginHelper quickLoginHelper = new QuickLoginHelper();
        // Without a cmccTip, the dialog opens with quick login enabled and a placeholder mask.
        // Otherwise the masked phone is requested first. A failed request opens the dialog with
        // quick login off and no number, and an empty number from the success callback falls back
        // to the placeholder.
        if (TextUtils.isEmpty(cfg.cmccTip)) {
            showLoginDialog(a, notSwitching, cfg, quickLoginHelper, true, "***********");
        } else {
            quickLoginHelper.requestMaskedPhone(a, result -> {
                if (!result.success()) {
                    showLoginDialog(a, notSwitching, cfg, quickLoginHelper, false, "");
                }
            }, (name, type, phoneNum) -> {
                showLoginDialog(a, notSwitching, cfg, quickLoginHelper, true, TextUtils.isEmpty(phoneNum) ? "***********" : phoneNum);
            });
        }
    }

    public final void showLoginDialog(Activity a, boolean notSwitching, LoginConfig cfg, QuickLoginHelper quickLoginHelper, boolean quickLoginEnabled, String quickLoginPhoneNum) {
        final AccountLoginDialog dialog = new AccountLoginDialog(a, cfg, quickLoginHelper, quickLoginEnabled, quickLoginPhoneNum);
        // Failed attempts do not end the flow. They only show a toast, and the toast is skipped
        // when the stored login source is the third-party app source.
        AccountController.getInstance().setCallback(result -> {
            if (result.success()) {
                onLoginResult(result);
            } else {
                // 第三方应用登录来源不弹出失败提示
                if (!EncryptedPrefs.loadString(LOGIN_SOURCE_KEY, "").equals(APP_LOGIN_SOURCE_KEY)) {
                    ActivityHelper.showToast(result.message());
                }
            }
        });
        // Closing the dialog in any way releases the quick-login helper. Cancel also fails the
        // flow with code 1, unless notSwitching is true.
        dialog.setOnDismissListener(dialogInterface -> quickLoginHelper.close(a));
        dialog.setOnCancelListener(dialogInterface -> {
            // 切换账号窗口, 不响应取消事件
            if (notSwitching) {
                return;
            }
            onLoginResult(new AlResult<>(1, false, ResUtil.getStringResId("thee_ope_account_login_user_cancelled")));
        });
        dialog.show();
    }

}
