/*
 * A login dialog that dismisses itself when a broadcast with CLOSE_ACTION arrives, so other code
 * can close it through sendCloseBroadcast without holding a reference. The constructor registers
 * the receiver via ReceiverRegistrar, and dismiss unregisters it through the owner activity's
 * application before closing.
 */
package com.mivaria.operate.account;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.mivaria.operate.ReceiverRegistrar;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;

public class LoginCloseDialog extends ActionDialog {

    public LoginCloseDialog(Activity activity, AbsDialog.DialogBuilder builder) {
        super(activity, builder);
        registerCloseReceiver();
    }

    @Override
    public void bindContent() {
    }

    /**
     * Built once at class load and suffixed with the game id, so the game options must be
     * available before this class is first used.
     */
    public static final String CLOSE_ACTION = "close.login.dialog" + TheeOperate.getOptions().getGameId();

    public BroadcastReceiver closeReceiver;

    @Override
    public void dismiss() {
        if (getOwnerActivity() != null && closeReceiver != null) {
            getOwnerActivity().getApplication().unregisterReceiver(closeReceiver);
            // Cleared after unregistering so a later dismiss, such as one from the receiver
            // itself, skips the unregister step.
            closeReceiver = null;
        }
        super.dismiss();
    }

    public static void sendCloseBroadcast(Activity activity) {
        if (activity == null)
            return;
        Intent intent = new Intent(CLOSE_ACTION);
        activity.sendBroadcast(intent);
    }

    public final void registerCloseReceiver() {
        IntentFilter closeFilter = new IntentFilter();
        closeFilter.addAction(CLOSE_ACTION);

        BroadcastReceiver closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Errors from dismiss are printed and swallowed so they do not escape onReceive.
                try {
                    dismiss();
                } catch (Throwable tr) {
                    tr.printStackTrace();
                }
            }
        };

        this.closeReceiver = closeReceiver;
        ReceiverRegistrar.register(closeReceiver, closeFilter);
    }
}
