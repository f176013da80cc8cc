/*
 * Wraps the CtAuth SDK's pre-login request and keeps the latest parsed outcome in the shared
 * preLogin field. Each public entry point goes through requestPreLogin, which replaces preLogin
 * with the parsed response before calling the caller's listener, so every callback reads the fresh
 * state. ensurePreLogin skips the network while the cached status is still valid, and
 * resetPreLogin drops the cached status first.
 */
package com.mivaria.operate;

import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.ResultListener;

import com.mivaria.operate.support.AlResult;

public class CtPreLogin {
    /**
     * Timeout values handed unchanged to every CtAuth pre-login request.
     */
    public final CtSetting settings = new CtSetting(5000, 5000, 10000);
    public CtPreLoginStatus preLogin = new CtPreLoginStatus();
    public String appId;
    public String appKey;

    /**
     * Credentials are stored before the request so the trace event built in requestPreLogin
     * carries them; the callback gets the new status's code and message whether or not it is
     * valid.
     */
    public void preLogin(String key, String id, CodeMessageCallback callback) {
        this.appKey = key;
        this.appId = id;
        requestPreLogin(new ResultListener() {
            @Override
            public void onResult(String result) {
                Logger.logErrorFormat("====== 1.2 Pre-Login Ct SDK: %s", isPreLoginValid());
                Logger.logDebugFormat("****** 1.2 Pre-Login Ct SDK: %s", result);
                callback.onResult(CtPreLogin.this.preLogin.code, CtPreLogin.this.preLogin.getErrorMessage());
            }
        });
    }

    /**
     * A valid cached status answers OK at once with no request; otherwise the result's success
     * flag is the validity of the newly parsed status.
     */
    public void ensurePreLogin(AlResultCallback<CtPreLoginStatus> callback) {
        if (isPreLoginValid()) {
            Logger.logError("====== 2.1.0 Ct SDK use current preLogin state");
            callback.onResult(new AlResult(AlResult.OK));
            return;
        }
        requestPreLogin(new ResultListener() {
            @Override
            public void onResult(String result) {
                Logger.logErrorFormat("====== 2.1.1 Ct SDK preLogin: %s", isPreLoginValid());
                Logger.logDebugFormat("****** 2.1.1 Ct SDK preLogin: %s", result);
                callback.onResult(
                    new AlResult(
                            CtPreLogin.this.preLogin.code,
                            isPreLoginValid(),
                            CtPreLogin.this.preLogin.getErrorMessage()));
            }
        });
    }

    public void resetPreLogin() {
        // Cleared first so isPreLoginValid reports false while the new request is in flight; this
        // listener only logs.
        this.preLogin = new CtPreLoginStatus();
        requestPreLogin(new ResultListener() {
            @Override
            public void onResult(String result) {
                Logger.logErrorFormat("====== 3.4: reset Ct SDK pre-login status: %s", preLogin.isValid());
                Logger.logDebugFormat("====== 3.4: reset Ct SDK pre-login status: %s", preLogin);
            }
        });
    }

    public void requestPreLogin(final ResultListener listener) {
        TraceEvent trace = new TraceEvent()
                .withThirdPartyInfo("tianyi", appId, appKey)
                .withAction("pre_login")
                .markStart();
        CtAuth.getInstance().requestPreLogin(settings, new ResultListener() {
            @Override
            public void onResult(String result) {
                // Assigned before the caller's listener runs, which is what lets the callbacks
                // above read preLogin directly; the trace is sent only for a valid status.
                preLogin = CtPreLoginStatus.parse(result);
                if (preLogin.isValid()) {
                    trace.send();
                }
                listener.onResult(result);
            }
        });
    }

    public PreLoginResult getStatus() {
        if (null != preLogin) {
            return new PreLoginResult(preLogin.code, preLogin.operatorType, 2, "");
        }
        return new PreLoginResult(80104L, 3, 3, "");
    }

    public final boolean isPreLoginValid() {
        return this.preLogin.isValid();
    }
}
