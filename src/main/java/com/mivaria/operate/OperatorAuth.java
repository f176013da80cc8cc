/*
 * Contract for a carrier one-key login provider, plus constants naming carriers. An implementation
 * reports its operator name and whether it is supported. It is initialised with a ClientConfig and
 * a callback, exposes a pre-login result, and runs login on an Activity with an auth-page config.
 */
package com.mivaria.operate;

import android.app.Activity;

import com.mivaria.operate.account.onekey.main.ClientConfig;

public interface OperatorAuth {

    String MOBILE = "mobile";

    String TELECOM = "telecom";

    String UNICOM_KEY = "unicom";

    String CMCC = "cmcc";

    String CT_MOBILE = "CtMobile";

    String CM_MOBILE = "CmMobile";

    String CT_TELECOM = "CtTelecom";

    String CM_TELECOM = "CmTelecom";

    String CT_UNICOM = "CtUnicom";

    String CM_UNICOM = "CmUnicom";

    String UNICOM_CARRIER = "unicom";

    String TIANYI = "tianyi";

    String WO = "wo";

    String getOperatorName();

    void init(ClientConfig config, CodeMessageCallback callback);

    boolean isSupported();

    void setListener(CodeMessageCallback callback);

    PreLoginResult getConfig();

    void login(Activity activity, ClientConfig config, OneKeyAuthPageConfig authPageConfig, SessionCallback sessionCallback);
}
