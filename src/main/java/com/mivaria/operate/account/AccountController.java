/*
 * Drives the platform login flow as a single shared instance. The SMS, password, app-grant and
 * one-key logins store the returned LoginEntity in the user provider and then call onLoginSuccess;
 * token login calls it directly. onLoginSuccess fetches the platform user detail, records token,
 * userInfo and registerLogin on the instance, closes the login dialogs and runs checkLoginState.
 * checkLoginState waits on the login verifier and then calls showAccountSelector. That method
 * shows a default-account bubble, logs straight into a game account, or opens
 * AccountsSelectorDialog, and a successful game login ends with AlResult.OK on the shared callback
 * field. Login-stage failures go to that same field, so setCallback must be called before any flow
 * starts.
 */
package com.mivaria.operate.account;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivaria.operate.ActivityHelper;
import com.mivaria.operate.ApiResponse;
import com.mivaria.operate.AppComponents;
import com.mivaria.operate.CreatedAccountEntity;
import com.mivaria.operate.DataStore;
import com.mivaria.operate.DebouncedClickListener;
import com.mivaria.operate.EventReporter;
import com.mivaria.operate.EventTracker;
import com.mivaria.operate.LoginViewListener;
import com.mivaria.operate.OperateSdk;
import com.mivaria.operate.EncryptedPrefs;
import com.mivaria.operate.ProgressIndicator;
import com.mivaria.operate.QueuedTask;
import com.mivaria.operate.ResUtil;
import com.mivaria.operate.AlResultCallback;
import com.mivaria.operate.ResultCodes;
import com.mivaria.operate.SmsConfig;
import com.mivaria.operate.StateChecker;
import com.mivaria.operate.UserFacade;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.network.ImageLoaderHelper;
import com.mivaria.operate.support.network.NetworkImageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号功能控制类。
 */
public class AccountController {

    /**
     * Created eagerly; its public fields are mutable state shared by every login path and by the
     * dialogs that receive them.
     */
    public static final AccountController instance = new AccountController();

    /**
     * Preference key under which loginByMobile saves the mobile number after a successful SMS
     * login.
     */
    public static final String lastLoginAccountKey = "KEY_LAST_LOGIN_ACCOUNT";
    /**
     * sendSms response code that makes submitAccountBinding show the conflict confirmation instead
     * of starting the countdown.
     */
    public static final int needBindCode = 100002;

    public static AccountController getInstance() {
        return instance;
    }

    public final AccountApi api = new AccountApi();
    /**
     * The end point of the whole flow: it gets AlResult.OK after a game login, or a failed
     * AlResult carrying the server message. It is called directly, with no null check.
     */
    public AlResultCallback<Void> callback;
    /**
     * Copied from onLoginSuccess's isRegister. When true and no default bubble applies,
     * showAccountSelector skips the dialog and logs into the first game account.
     */
    public boolean registerLogin;
    /**
     * Platform token of the last login whose user-detail request succeeded; the selector, the
     * bubble and the dialogs all read it from here.
     */
    public String token;
    public PlatformUserInfoEntity userInfo;

    public void setCallback(AlResultCallback<Void> callback) {
        this.callback = callback;
    }

    /**
     * Only requests an SMS code for the trimmed phone number and branches on the reply. Code 0
     * starts the countdown with data().countdown, needBindCode shows the conflict confirmation,
     * and any other code or a failed request goes to callback.
     */
    public void submitAccountBinding(final Activity activity, final LoginViewListener listener, final EditText etPhone, final EditText etCode, final TextView textView) {
        final ProgressDialog dialog = new ProgressDialog(activity, ResUtil.getStringResId("thee_ope_loading"));
        dialog.show();

        final String phone = etPhone.getText().toString().trim();
        api.sendSms(phone, new AlResultCallback<SmsConfig>() {
            @Override
            public void onResult(final AlResult<SmsConfig> result) {
                if (result.success()) {
                    // Response codes are inspected only on success, so a successful reply with an
                    // unexpected code is reported like a failure.
                    if (result.code() == 0) {
                        listener.sendSmsCode(textView, etPhone, etCode, result.data().countdown, result.message());
                    } else if (result.code() == needBindCode) {
                        SmsConfig config = result.data();
                        listener.showSmsConfirm(config.conflictAccount, config.conflictMessage, result.message());
                    } else {
                        callback.onResult(new AlResult<Void>(3, false, result.message()));
                    }
                } else {
                    callback.onResult(new AlResult<Void>(3, false, result.message()));
                }
                // Runs after every branch, so the loading dialog closes whichever path was taken.
                dialog.dismiss();
            }
        });
    }

    /**
     * 手机号登录
     */
    public void onMobileLoginClick(final Activity activity, final EditText etPhone, final EditText etCode) {
        // Both inputs are trimmed, so surrounding spaces never reach the server.
        String mobile = etPhone.getText().toString().trim();
        String code = etCode.getText().toString().trim();

        final ProgressDialog dialog = new ProgressDialog(activity, ResUtil.getStringResId("thee_ope_loading"));
        dialog.show();
        // The dialog is passed on: loginByMobile dismisses it on failure, and onLoginSuccess
        // dismisses it once the user detail answers.
        loginByMobile(dialog, mobile, code);
    }

    public final void loginByMobile(final ProgressDialog dialog, final String mobile, String code) {
        api.smsLogin(mobile, code, new AlResultCallback<LoginEntity>() {
            @Override
            public void onResult(AlResult<LoginEntity> result) {
                // Written before the result is checked, so the login source changes even when this
                // login fails.
                EncryptedPrefs.saveString("KEY_LOGIN_SOURCE", "KEY_MOBILE_LOGIN_SOURCE");
                if (result.success()) {
                    LoginEntity loginEntity = result.data();
                    // The login is stored before onLoginSuccess starts, so the provider already
                    // holds it while the user detail is fetched.
                    AppComponents.getInstance().getUserProvider().setLoginInfo(loginEntity);
                    onLoginSuccess(dialog, loginEntity.isRegister(), loginEntity.getToken());
                    // The mobile is remembered only on success, after onLoginSuccess has started
                    // its asynchronous request.
                    EncryptedPrefs.saveString(lastLoginAccountKey, mobile);
                } else {
                    callback.onResult(new AlResult<Void>(3, false, result.message()));
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * 账号登录
     */
    public void onPasswordLoginClick(final Activity activity, final EditText etAccount, final EditText etPassword) {
        String account = etAccount.getText().toString().trim();
        String password = etPassword.getText().toString().trim();

        final ProgressDialog dialog = new ProgressDialog(activity, ResUtil.getStringResId("thee_ope_loading"));
        dialog.show();

        loginByPassword(dialog, account, password);
    }

    /**
     * Unlike the SMS, app and one-key paths, this leaves KEY_LOGIN_SOURCE untouched.
     */
    public final void loginByPassword(final ProgressDialog dialog, String account, String password) {
        api.passwordLogin(account, password, new AlResultCallback<LoginEntity>() {
            @Override
            public void onResult(AlResult<LoginEntity> result) {
                if (result.success()) {
                    LoginEntity loginEntity = result.data();
                    AppComponents.getInstance().getUserProvider().setLoginInfo(loginEntity);
                    onLoginSuccess(dialog, loginEntity.isRegister(), loginEntity.getToken());
                } else {
                    callback.onResult(new AlResult<Void>(3, false, result.message()));
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * APP授权登录
     */
    public void loginByApp(final ProgressDialog dialog, String uid, String accessToken) {
        api.clientGrantLogin(uid, accessToken, new AlResultCallback<LoginEntity>() {
            @Override
            public void onResult(AlResult<LoginEntity> result) {
                EncryptedPrefs.saveString("KEY_LOGIN_SOURCE", "KEY_APP_LOGIN_SOURCE");
                if (result.success()) {
                    LoginEntity loginEntity = result.data();
                    AppComponents.getInstance().getUserProvider().setLoginInfo(loginEntity);
                    onLoginSuccess(dialog, loginEntity.isRegister(), loginEntity.getToken());
                } else {
                    callback.onResult(new AlResult<Void>(3, false, result.message()));
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * 一键登录
     */
    public void loginByQuickLogin(final ProgressDialog dialog, final String mobile, String token, final boolean isAutoRegister) {
        api.onekeyLogin(mobile, token, new AlResultCallback<LoginEntity>() {
            @Override
            public void onResult(final AlResult<LoginEntity> result) {
                EncryptedPrefs.saveString("KEY_LOGIN_SOURCE", "KEY_QUICK_LOGIN_SOURCE");
                if (result.success()) {
                    LoginEntity entity = result.data();
                    AppComponents.getInstance().getUserProvider().setLoginInfo(entity);
                    // Here the registration flag comes from the caller's isAutoRegister, not from
                    // the LoginEntity as in the other login paths.
                    onLoginSuccess(dialog, isAutoRegister, entity.getToken());
                } else {
                    callback.onResult(new AlResult<Void>(3, false, result.message()));
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * 令牌登录：用上次保存的平台令牌直接走登录后的流程。
     */
    public void loginWithToken(String token) {
        // setToken reloads the stored login first, so its uid comes back with the token.
        AppComponents.getInstance().getUserProvider().setToken(token);
        // A null dialog is skipped by onLoginSuccess's dismiss check. Passing false means a token
        // login never auto-enters the first game account.
        onLoginSuccess(null, false, token);
    }

    /**
     * Shared tail of every platform login. The token is only adopted once the user-detail request
     * for it succeeds.
     */
    public final void onLoginSuccess(final ProgressDialog dialog, final boolean isRegister, final String token) {
        api.getUserDetail(token, new AlResultCallback<PlatformUserInfoEntity>() {
            @Override
            public void onResult(AlResult<PlatformUserInfoEntity> r) {
                if (r.success()) {
                    PlatformUserInfoEntity entity = r.data();
                    AppComponents.getInstance().getUserProvider().setPlatformUserInfo(entity);
                    // Assigned before checkLoginState because showAccountSelector later reads
                    // token, registerLogin and userInfo from these fields.
                    registerLogin = isRegister;
                    AccountController.this.token = token;
                    AccountController.this.userInfo = entity;
                    checkLoginState();

                    Activity activity = AppComponents.getInstance().getCurrentActivity();
                    // Broadcasts to the current activity to close the login dialog and any earlier
                    // account selector before a new stage opens.
                    LoginCloseDialog.sendCloseBroadcast(activity);
                    AccountsSelectorCloseDialog.sendCloseBroadcast(activity);
                } else {
                    // On failure the previous token and userInfo stay in place.
                    callback.onResult(new AlResult<Void>(3, false, r.message()));
                }

                // Covers the null dialog from loginWithToken and dismisses only a dialog that is
                // still showing.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Logs into one game account. On success it stores the UserInfoEntity and sends AlResult.OK to
     * the shared callback, the success end of the flow.
     */
    public final void loginGame(String token, String account) {
        api.gameLogin(token, account, new AlResultCallback<UserInfoEntity>() {
            @Override
            public void onResult(AlResult<UserInfoEntity> r) {
                if (r.success()) {
                    UserInfoEntity userInfo = r.data();
                    AppComponents.getInstance().getUserProvider().setUserInfo(userInfo);
                    callback.onResult(AlResult.OK);
                } else {
                    callback.onResult(new AlResult<Void>(3, false, r.message()));
                }
            }
        });
    }


    /**
     * The callback parameter shadows the field, so results go to the caller's callback, not the
     * shared one.
     */
    public final void loadAccounts(String token, final AlResultCallback<AccountsEntity> callback) {
        api.queryGameAccounts(token, callback);
    }

    /**
     * Suspends the floating button for account switching, then waits on the login verifier's
     * callback. An auth failure only shows a toast. Success or pending with no verifier UI showing
     * opens the selector, and otherwise the selector opens only while StateChecker reports busy.
     */
    public final void checkLoginState() {
        AppComponents.getInstance().getFabController().suspendFor(FabController.ShowSource.ACCOUNT_SWITCH);
        // Cleared before the callback is registered, so the isShowing check below sees false
        // unless something sets it again in between.
        AppComponents.getInstance().getLoginVerifier().setShowing(false);
        AppComponents.getInstance().getLoginVerifier().loadAdCallback(result -> {
            if (ResultCodes.isAuthFailure(result)) {
                ActivityHelper.showToast(result.message());
            } else if (ResultCodes.isSuccessOrPending(result) && !AppComponents.getInstance().getLoginVerifier().isShowing()) {
                showAccountSelector();
            } else if (StateChecker.isBusy()) {
                showAccountSelector();
            }
        });
    }

    /**
     * Builds a top-centred, toast-styled banner with the avatar, the default account's alias, a
     * switch button and a spinner. It shows the banner at once and starts logging into the default
     * account through bindDefaultAccountView.
     */
    public final void showDefaultBubble(final AlResult<AccountsEntity> accountsResult, final String defaultAccount, String defaultAccountName) {
        View content = OperateSdk.inflateLayout(ResUtil.getLayoutResId("thee_ope_account_default_bubble"));
        final ImageView ivProgressBar = (ImageView) content.findViewById(ResUtil.getIdResId("thee_ope_account_default_iv_pcb"));
        // This spinner view is later swapped to a check mark by bindDefaultAccountView through
        // viewSelect.
        ProgressIndicator.showWithColor(ivProgressBar, ResUtil.getColorById(ResUtil.getColorResId("thee_color_progress")), 2);
        final NetworkImageView niv = (NetworkImageView) content.findViewById(ResUtil.getIdResId("thee_ope_account_default_bubble"));
        final ImageLoaderHelper helper = ImageLoaderHelper.create(3);
        helper.setUrl(userInfo.getAvatar()).addHeader("referer", "https://sdk.example")
                .setDefaultImageResId(ResUtil.getDrawableResId("thee_ope_account_avatar_default"))
                .setErrorImageResId(ResUtil.getDrawableResId("thee_ope_account_avatar_default"))
                .setTransforms(new ImageLoaderHelper.DrawableTransform[]{new ImageLoaderHelper.DrawableTransform() {
                    @Override
                    public Drawable transform(BitmapDrawable drawable) {
                        Bitmap bitmap = drawable.getBitmap();
                        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(ResUtil.getResources(), bitmap);
                        // A radius equal to the full width is more than half of it, so a square
                        // avatar is drawn as a circle.
                        roundedBitmapDrawable.setCornerRadius(bitmap.getWidth());
                        roundedBitmapDrawable.setAntiAlias(true);
                        roundedBitmapDrawable.setDither(true);
                        return roundedBitmapDrawable;
                    }
                }}).applyTo(niv);
        ((TextView) content.findViewById(ResUtil.getIdResId("thee_ope_account_default_tv_account"))).setText(defaultAccountName);
        ImageView ivSwitch = (ImageView) content.findViewById(ResUtil.getIdResId("thee_ope_account_default_iv_switch"));
        // showDelayed(0L) shows the banner immediately; the final reference lets both the switch
        // handler and the game-login callback dismiss it.
        final QueuedTask self = QueuedTask.create().setContentView(content)
                .setWidth(ResUtil.getDimenPixelSizeById(ResUtil.getDimenResId("thee_ope_banner_default_account_width")))
                .setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL).setAnimation(android.R.style.Animation_Toast).showDelayed(0L);
        EventReporter.reportEvent("account_streamer_exsopure");
        // The switch button requires a live login, sets the event referrers and refreshes the
        // user, ignoring the result. It then loads accounts with the stored token; the bubble is
        // dismissed only if that load succeeds.
        ivSwitch.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (!TheeOperate.isLogin()) {
                    ActivityHelper.showToast(ResUtil.getStringResId("thee_ope_user_invalid"));
                    return;
                }
                EventTracker.Referrer.selectEvent = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_account_select"));
                UserFacade.refreshUser((success, code, message, user) -> {
                });

                EventTracker.Referrer.loginEvent = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_account_select_login_account"));
                EventTracker.Referrer.switchEvent = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_account_switch"));
                EventReporter.reportAccountStreamerClick();

                loadAccounts(AccountController.this.token, new AlResultCallback<AccountsEntity>() {
                    @Override
                    public void onResult(AlResult<AccountsEntity> result) {
                        if (result.success()) {
                            new AccountsSelectorDialog(AppComponents.getInstance().getCurrentActivity(), AccountController.this.token,
                                    AccountController.this.userInfo, result.data(), true, AccountController.this.callback).show();
                            self.dismiss();
                        } else {
                            ActivityHelper.showToast(result.message());
                        }
                    }
                });
            }
        });

        final ImageView viewSelect = ivProgressBar;

        // Set before the default login starts; the switch click and the failure path overwrite it
        // with other referrers.
        EventTracker.Referrer.loginEvent = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_account_default_account"));
        bindDefaultAccountView(token, defaultAccount,
                self, viewSelect, accountsResult.data());
    }

    /**
     * Logs into the default account as soon as the bubble appears. On success the spinner becomes
     * a check mark and the bubble closes 3000 ms later. On failure the bubble closes, a toast
     * explains it, and the selector opens with the account list already loaded.
     */
    public final void bindDefaultAccountView(String token, final String defaultAccount,
                                             final QueuedTask queuedTask,
                                             final ImageView viewSelect,
                                             final AccountsEntity data) {
        api.gameLogin(token, defaultAccount, new AlResultCallback<UserInfoEntity>() {
            @Override
            public void onResult(AlResult<UserInfoEntity> r) {
                // 直接缓存已经登录了的自动登录游戏帐号
                if (r.success()) {
                    UserInfoEntity userInfo = r.data();
                    AppComponents.getInstance().getUserProvider().setUserInfo(userInfo);
                    callback.onResult(AlResult.OK);
                    viewSelect.setImageResource(ResUtil.getDrawableResId("thee_ope_account_agreement_ic_select"));
                    // A no-argument Handler binds to the current thread's Looper, so this callback
                    // has to run on a thread that has one.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (queuedTask != null) {
                                queuedTask.dismiss();
                            }
                        }
                    }, 3000L);
                } else {
                    if (queuedTask != null) {
                        queuedTask.dismiss();
                    }
                    Activity activity = AppComponents.getInstance().getCurrentActivity();
                    AccountsSelectorCloseDialog.sendCloseBroadcast(activity);

                    EventTracker.Referrer.loginEvent = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_account_select_login_account"));

                    ActivityHelper.showToast(ResUtil.getStringResId("thee_ope_account_selector_default_auth_failure"));
                    // Reopens the selector with the accounts fetched for the bubble rather than
                    // querying again.
                    new AccountsSelectorDialog(activity, AccountController.this.token, AccountController.this.userInfo,
                            data, false, AccountController.this.callback).show();
                }
            }
        });
    }

    /**
     * 登录所选游戏账号
     */
    public void addAccount(final Activity activity, String token, String account) {
        // Logs into the account picked in the selector, with a loading dialog for the wait.
        final ProgressDialog dialog = new ProgressDialog(activity, ResUtil.getStringResId("thee_ope_loading"));
        dialog.show();
        api.gameLogin(token, account, new AlResultCallback<UserInfoEntity>() {
            @Override
            public void onResult(AlResult<UserInfoEntity> r) {
                if (r.success()) {
                    // The selector is closed before the user info is stored and success is
                    // reported.
                    AccountsSelectorCloseDialog.sendCloseBroadcast(activity);
                    UserInfoEntity userInfo = r.data();
                    AppComponents.getInstance().getUserProvider().setUserInfo(userInfo);
                    callback.onResult(AlResult.OK);
                } else {
                    // Falls back to a generic tip when the server sends no message.
                    if (TextUtils.isEmpty(r.message())) {
                        ActivityHelper.showToast(ResUtil.getStringResId("thee_ope_account_selector_item_disable_click_tips"));
                    } else {
                        ActivityHelper.showToast(r.message());
                    }
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * 创建游戏新帐号
     */
    public void createAccount(final AccountsSelectorDialog dialog, final String token) {
        // The progress dialog is attached to the selector's owner activity.
        final ProgressDialog progressor = new ProgressDialog(dialog.getOwnerActivity(), ResUtil.getStringResId("thee_ope_loading"));
        progressor.show();
        api.createGameAccount(token, new AlResultCallback<CreatedAccountEntity>() {
            @Override
            public void onResult(final AlResult<CreatedAccountEntity> result) {
                // The account list is reloaded whether or not creation succeeded. The selector is
                // only switched when both the creation and the reload succeed.
                loadAccounts(token, new AlResultCallback<AccountsEntity>() {
                    @Override
                    public void onResult(AlResult<AccountsEntity> accountsResult) {
                        if (result.success()) {
                            if (accountsResult.success()) {
                                dialog.switchAccount(result.data().account, accountsResult.data());
                            }
                            try {
                                JSONObject jo = new JSONObject();
                                jo.put("ACCOUNT", result.data().account);
                                // The create event records the new account, the uid of the stored
                                // LoginEntity and the selector-dialog referrer; a JSON error is
                                // only printed.
                                jo.put("UID", DataStore.load(LoginEntity.class).getUid());
                                jo.put("referrer", ResUtil.getStringById(ResUtil.getStringResId("event_id_login_account_select_dialog")));
                                EventReporter.reportEventWithParams("create_account", jo.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // A toast is shown either way: the success text, or the server's message
                        // on failure.
                        ActivityHelper.showToast(result.success() ? ResUtil.getStringById(ResUtil.getStringResId("thee_ope_account_add_success")) : result.message());
                        progressor.dismiss();
                    }
                });
            }
        });
    }

    public void fetchAccountTips(final AlResultCallback<AccountTipsEntity> callback) {
        api.getAccountTips(callback);
    }

    /**
     * 设置游戏首选帐号
     */
    public void setDefaultAccount(String token, String accountId, boolean cancel, final AlResultCallback<ApiResponse> callback) {
        // Passing cancel as true adds action=cancel to the same request.
        api.setDefaultAccount(token, accountId, cancel, callback);
    }

    public void showAccountSelector() {
        loadAccounts(token, new AlResultCallback<AccountsEntity>() {
            @Override
            public void onResult(final AlResult<AccountsEntity> result) {
                if (result.success()) {
                    boolean hasDefaultAccount = false;
                    String defaultAccount = "";
                    String defaultAccountName = "";
                    // The first entry flagged isDefault wins and later ones are ignored; an empty
                    // list leaves hasDefaultAccount false.
                    for (AccountsEntity.AccountEntry entry : result.data()) {
                        if (entry.isDefault) {
                            defaultAccount = entry.account;
                            defaultAccountName = entry.alias;
                            hasDefaultAccount = true;
                            break;
                        }
                    }
                    // The bubble is used only when a default exists and the config's
                    // login.defaultAccountLogin is on. Otherwise a default account just appears in
                    // the normal selector.
                    if (hasDefaultAccount && AppComponents.getInstance().getConfig().login.defaultAccountLogin) {
                        // 如果有默认首选且设置为有效时，则只有气泡，从气泡中切换账号或者默认首选账号登录
                        showDefaultBubble(result, defaultAccount, defaultAccountName);
                    } else {
                        if (registerLogin) { // 静默注册时直接登录第一个游戏账号
                            loginGame(token, result.data().get(0).account);
                        } else {
                            Activity activity = AppComponents.getInstance().getCurrentActivity();
                            // Any selector already open is closed before a new one is created.
                            AccountsSelectorCloseDialog.sendCloseBroadcast(activity);

                            EventTracker.Referrer.loginEvent = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_account_select_login_account"));

                            new AccountsSelectorDialog(activity, token,
                                    userInfo, result.data(), false, callback).show();
                        }

                    }
                } else {
                    // A failed account load is reported to the shared callback, and no selector
                    // opens.
                    callback.onResult(new AlResult<Void>(3, false, result.message()));
                }
            }
        });
    }
}
