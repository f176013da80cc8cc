package com.mivaria.operate;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.app.ProgressDialog;

/**
 * 免授权登录：通过上架应用的 silent_auth 路由取得授权，再用授权信息换取当前用户。
 */
public class SilentLoginLauncher {

    public static final int REQUEST_CODE_SILENT_LOGIN = 521;

    /**
     * A launch failure ends the login with code 3 and closes the host Activity.
     */
    public void launch(final Fragment fragment) {
        new VendingAppRouter().buildUrl(ResUtil.getStringResId("thee_ope_vending_app_from_login")).silentAuth()
                .startForResult(fragment, REQUEST_CODE_SILENT_LOGIN, result -> {
                    LoginManager.getInstance().onLoginResult(result);
                    fragment.getActivity().finish();
                });
    }

    /**
     * An OK result logs in with its uid and token as VendingLoginLauncher does, anything else ends
     * the login as cancelled.
     */
    public void handleResult(Activity a, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_SILENT_LOGIN) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            AppComponents.getInstance().getDeviceInfoProvider().updateVendingId(data.getStringExtra("ids"));
            new VendingLoginLauncher().handleVendingAuth(a, new ProgressDialog(a, ResUtil.getStringResId("thee_ope_loading")), data.getStringExtra("uid"), data.getStringExtra("token"));
        } else {
            LoginManager.getInstance().onLoginResult(new AlResult<Void>(1, false, ResUtil.getStringResId("thee_ope_account_login_user_cancelled")));
        }
        a.finish();
    }
}
