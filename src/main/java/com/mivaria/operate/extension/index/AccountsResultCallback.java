/*
 * Handles the result of the user center's game-account query. On success it sends the selector
 * close broadcast and opens a closeable account selector built from the stored login token and
 * platform user info, keeping the floating button suppressed while that dialog is open. On failure
 * it shows the result message as a toast. When a selection completes, the inner callback reports
 * the login event, marks the floating button's dialog stale, notifies the user provider and hands
 * the provider's current account and token to the host's switch listener.
 */
package com.mivaria.operate.extension.index;

import android.content.DialogInterface;

import com.mivaria.operate.ActivityHelper;
import com.mivaria.operate.AppComponents;
import com.mivaria.operate.EventReporter;
import com.mivaria.operate.EventTracker;
import com.mivaria.operate.ResUtil;
import com.mivaria.operate.AlResultCallback;
import com.mivaria.operate.account.AccountsEntity;
import com.mivaria.operate.account.AccountsSelectorCloseDialog;
import com.mivaria.operate.account.LoginEntity;
import com.mivaria.operate.account.PlatformUserInfoEntity;
import com.mivaria.operate.account.UserInfoEntity;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeUser;
import com.mivaria.operate.api.TheeUserListener;
import com.mivaria.operate.support.AlResult;

/**
 *  用户中心 切换角色回调
 */
public class AccountsResultCallback implements AlResultCallback<AccountsEntity> {

    public final LoginEntity loginEntity;
    public final PlatformUserInfoEntity platformUserInfo;
    /**
     * Passed to the dialog as its parent callback; onResult itself never reads it.
     */
    public final UserCenterJsInterface jsInterface;

    public AccountsResultCallback(
            UserCenterJsInterface userCenterJsInterface,
            LoginEntity loginEntity,
            PlatformUserInfoEntity platformUserInfo) {
        this.jsInterface = userCenterJsInterface;
        this.loginEntity = loginEntity;
        this.platformUserInfo = platformUserInfo;
    }

    @Override
    public void onResult(AlResult<AccountsEntity> alResult) {
        if (alResult.success()) {
            AccountsSelectorCloseDialog.sendCloseBroadcast(AppComponents.getInstance().getCurrentActivity());
            ((EventTracker.Event) null).loginAccountEventId = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_account_mine_tab_account"));
            CloseableAccountSelectorDialog dialog =
                    new CloseableAccountSelectorDialog(
                            this,
                            AppComponents.getInstance().getCurrentActivity(),
                            this.loginEntity.getToken(),
                            this.platformUserInfo,
                            alResult.data(),
                            true,
                            new AlResultCallback<Void>() {
                                @Override
                                public void onResult(AlResult<Void> alResult) {
                                    EventReporter.reportLoginAccount();
                                    AppComponents.getInstance().getFabController().setDialogStale(true);
                                    AppComponents.getInstance().getUserProvider().notifyAccountChange();
                                    TheeUserListener userListener = TheeOperate.getUserListener();
                                    // The dialog result carries no data (Void), so the account
                                    // handed to the listener is read back from the user provider
                                    // after notifyAccountChange.
                                    UserInfoEntity userInfo = AppComponents.getInstance().getUserProvider().getUserInfo();
                                    TheeUser param = new TheeUser(userInfo.getAccount(),userInfo.getToken());
                                    // With no host listener registered, the switch stays internal:
                                    // only the provider and floating button are updated.
                                    if( userListener != null ){
                                        userListener.onSwitch(param);
                                    }
                                }
                            });
            // Suppression is set before show and lifted only in the dismiss listener, so any
            // dismissal, including a cancel, brings the floating button back.
            AppComponents.getInstance().getFabController().setSuppressed(true);
            dialog.show();
            dialog.setOnDismissListener(
                    new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialogInterface) {
                            AppComponents.getInstance().getFabController().setSuppressed(false);
                        }
                    });
        } else {
            // Failure path: only the toast, so the floating button state is left as it was.
            ActivityHelper.showToast(alResult.message());
        }
    }
}
