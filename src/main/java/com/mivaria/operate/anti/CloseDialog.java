/*
 * A dialog that closes itself when a broadcast with closeAction arrives. The constructor registers
 * the receiver through ReceiverRegistrar. dismiss unregisters it through the owner activity's
 * Application and then closes the dialog after an 800 ms delay.
 */
package com.mivaria.operate.anti;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.mivaria.operate.ReceiverRegistrar;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;

public class CloseDialog extends ActionDialog {

    /**
     * Computed once when the class loads, so the game id from TheeOperate options must be set
     * before CloseDialog is first used.
     */
    public static final String closeAction = "close.secondary.dialog" + TheeOperate.getOptions().getGameId();

    public BroadcastReceiver receiver;

    public CloseDialog(@NonNull Activity context, AbsDialog.DialogBuilder builder) {
        super(context, builder);
        setOwnerActivity(context);
        registerReceiver(context);
    }

    public final void registerReceiver(Activity context){
        IntentFilter filter = new IntentFilter();
        filter.addAction(closeAction);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Any failure while closing from the broadcast is only printed.
                    dismiss();
                }catch (Throwable e){
                    e.printStackTrace();
                }

            }
        };
        ReceiverRegistrar.register(receiver,filter);
    }


    @Override
    public void bindContent() {}


    @Override
    public void dismiss() {
        // The receiver is set to null after unregistering, so a second dismiss does not try to
        // unregister it again.
        if(getOwnerActivity() != null && receiver!=null){
            getOwnerActivity().getApplication().unregisterReceiver(receiver);
            receiver = null;
        }
        // Uses a Handler on the calling thread's Looper, so this needs a thread that has one.
        new Handler().postDelayed(()->{
            try{
                super.dismiss();
            }catch (Exception e){
                e.printStackTrace();
            }
        },800);
    }
}
