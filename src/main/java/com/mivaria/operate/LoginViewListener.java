package com.mivaria.operate;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The login window's parts: AccountLoginDialog builds each tab through these, and AccountController
 * answers an SMS request through sendSmsCode and showSmsConfirm.
 */
public interface LoginViewListener {

    void setupDescription();

    void setupAgreement(int visibility);

    void setupHelpButtons();

    void setupTabClicks(View llAppAuth, View rlQuick, View llOneKey, View llPassword,
                        TextView tvAppAuth, TextView tvMobile, TextView tvOneKey, TextView tvPassword);

    void setupTabContent(View llAppAuth, View rlQuick, View llOneKey,
                         TextView tvAppAuth, TextView tvMobile, TextView tvOneKey);

    void setupPhoneInput(EditText edtPhone, EditText edtCode, TextView tvCode, TextView tvLogin);

    void setupSubmitEnabling(EditText edtPhone, EditText edtCode, TextView tvLogin);

    /**
     * The code was sent: shows the message and counts down interval seconds.
     */
    void sendSmsCode(TextView tvCode, EditText edtPhone, EditText edtCode, int interval, String message);

    /**
     * The user must text smsContent to phone; message is the server's explanation.
     */
    void showSmsConfirm(String phone, String smsContent, String message);

    void setupPhoneLogin(EditText edtPhone, EditText edtCode, TextView tvLogin);

    void setupPasswordVisibility(TextView tvPassword, View llPassword);

    void setupPasswordInput(EditText edtAccount, EditText edtPassword, TextView tvLoginPassword);

    void setupPasswordLogin(EditText edtAccount, EditText edtPassword, TextView tvLoginPassword);

    void setupAppAuth();

    void setupCodeLogin(EditText edtPhone, EditText edtCode, TextView tvCode);

    void setupQuickLogin(EditText edtPhone, EditText edtCode);
}
