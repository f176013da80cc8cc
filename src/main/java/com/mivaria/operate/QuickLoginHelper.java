package com.mivaria.operate;

import android.app.Activity;

import com.mivaria.operate.support.AlResult;

/**
 * The login window's one-key login. Its shape is what LoginManager and AccountLoginDialog call;
 * joining it to OneKeyLoginSdk is the one-key part's work.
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
     */
    public void requestMaskedPhone(Activity activity, ResultCallback4<Void> failure, MaskedPhoneCallback callback) {
        failure.onResult(AlResult.BAD);
    }

    public void startLogin(Activity activity) {
    }

    public void close(Activity activity) {
    }
}
