/*
 * Account selector used by the user center that the user can close. After the base dialog binds
 * its content, it allows back-key cancel, blocks cancel on outside touch, and shows a close button
 * wired to CloseDialogClickListener.
 */
package com.mivaria.operate.extension.index;

import android.app.Activity;

import com.mivaria.operate.ResUtil;
import com.mivaria.operate.AlResultCallback;
import com.mivaria.operate.account.AccountsEntity;
import com.mivaria.operate.account.AccountsSelectorDialog;
import com.mivaria.operate.account.PlatformUserInfoEntity;

/**
 * 用户中心 可关闭的选择角色 dialog
 */
public class CloseableAccountSelectorDialog extends AccountsSelectorDialog {

    /**
     * Reference to the callback that created this dialog; no method here reads it.
     */
    public final AccountsResultCallback parentCallback;

    public CloseableAccountSelectorDialog(
            AccountsResultCallback accountsResultCallback,
            Activity activity,
            String token,
            PlatformUserInfoEntity uid,
            AccountsEntity oldAccount,
            boolean isSwitch,
            AlResultCallback<Void> resultCallback) {
        super(activity, token, uid, oldAccount, isSwitch, resultCallback);
        parentCallback = accountsResultCallback;
    }

    @Override
    public void bindContent() {
        // The base binding runs first, so the cancel settings and close-button setup that follow
        // are applied last and are the ones in effect.
        super.bindContent();
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(false);
        this.setVisibleOrInvisible(ResUtil.getIdResId("thee_ope_account_selector_close"), true);
        this.setClickListener(
                ResUtil.getIdResId("thee_ope_account_selector_close"),
                new CloseDialogClickListener(this));
    }
}
