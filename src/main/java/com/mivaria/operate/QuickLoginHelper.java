package com.mivaria.operate;

import android.app.Activity;

import com.mivaria.operate.account.AccountController;
import com.mivaria.operate.account.onekey.main.MNC;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.app.ProgressDialog;

/**
 * The login window's one-key login, through {@link OneKeyLoginSdk}.
 */
public class QuickLoginHelper {

    /**
     * The carrier's name and service type with the masked phone number of the SIM.
     */
    public interface MaskedPhoneCallback {
        void onMaskedPhone(String name, String type, String phone);
    }

    /**
     * Asks the carrier for the masked number; a failure opens the window without one-key login.
     * The one-key SDK is initialised on the first call, with the game's client id as its carrier.
     */
    public void requestMaskedPhone(Activity activity, final AlResultCallback<Void> failure, final MaskedPhoneCallback callback) {
        final OneKeyLoginSdk sdk = OneKeyLoginSdk.getInstance();
        final CodeMessageCallback preLogin = new CodeMessageCallback() {
            @Override
            public void onResult(long code, String msg) {
                if (code == 0L) {
                    PreLoginResult status = sdk.getAuthResult();
                    callback.onMaskedPhone(ResUtil.getStringById(MNC.current().displayName()),
                            String.valueOf(status.getServiceType()), status.getDesensitisedPhone());
                } else {
                    failure.onResult(new AlResult<Void>((int) code, false, msg));
                }
            }
        };
        if (sdk.isInitialized()) {
            sdk.requestConfig(preLogin);
            return;
        }
        OperateConfig config = AppComponents.getInstance().getConfig();
        sdk.init(new RequestParams().setName(config.basic.gameName),
                new RequestParams().setName(config.basic.clientId).setValue(config.gameId),
                new CodeMessageCallback() {
                    @Override
                    public void onResult(long code, String msg) {
                        sdk.requestConfig(preLogin);
                    }
                });
    }

    /**
     * The carrier's auth page, then the token exchange, then the platform's onekey-login with the
     * number and access token it grants.
     */
    public void startLogin(final Activity activity) {
        OneKeyLoginSdk.getInstance().login(activity, new SessionCallback() {
            @Override
            public void onEvent(long code, String msg, AuthResponse authData) {
                if (code == 0L && authData != null) {
                    ProgressDialog dialog = new ProgressDialog(activity, ResUtil.getStringResId("thee_ope_loading"));
                    dialog.show();
                    AccountController.getInstance().loginByQuickLogin(dialog, authData.uid, authData.accessToken, false);
                } else {
                    ActivityHelper.showToast(msg);
                }
            }
        }, new OneKeyAuthPageConfig());
    }

    public void close(Activity activity) {
        OneKeyLoginSdk.getInstance().clearLoginListener();
    }
}
