/*
 * Caches the reply of a pre-login request to the "cmcc" one-key login SDK and reuses it while
 * hasValidPreLogin holds. preLogin and fetchToken answer at once from the cached PreLoginStatus
 * when it is valid. Otherwise they go through requestPreLogin, which stores the parsed reply in
 * preLoginResult before handing control to the caller's listener. preLogin must set config before
 * any request runs, because requestPreLogin reads config.cmId().
 */
package com.mivaria.operate;

import com.mivaria.operate.account.onekey.main.ClientConfig;
import com.mivaria.operate.account.onekey.main.MNC;
import com.mivaria.operate.support.AlResult;

import org.json.JSONObject;

public class CmUnionLoginManager {
    public static final int PRE_LOGIN_REQUEST = 111;
    public String phoneNumber;
    public ClientConfig config;

    /**
     * The callback gets the code and description of whichever status is cached: the valid one
     * already held, or the one requestPreLogin stored just before this listener ran.
     */
    public void preLogin(String phoneNumber, ClientConfig config, CodeMessageCallback callback) {
        this.phoneNumber = phoneNumber;
        this.config = config;
        if (hasValidPreLogin()) {
            Logger.logError("====== 1.2.0 CmUnion use current preLogin state");
            callback.onResult(preLoginResult.resultCode, preLoginResult.resultDesc);
        } else {
            requestPreLogin(new JsonResultListener() {
                @Override
                public void onResult(int requestId, JSONObject jsonObject) {
                    Logger.logErrorFormat("====== 1.2 Pre-Login CmUnion SDK: %s", isPreLoginValid(CmUnionLoginManager.this));
                    Logger.logDebugFormat("****** 1.2 Pre-Login CmUnion SDK: %s", jsonObject);
                    callback.onResult(preLoginResult.resultCode, preLoginResult.resultDesc);
                }
            });
        }
    }

    public void fetchToken(AlResultCallback<PreLoginStatus> callback) {
        if (hasValidPreLogin()) {
            Logger.logError("====== 2.1.0 CmUnion use current preLogin state");
            callback.onResult(new AlResult<>(AlResult.OK));
        } else {
            requestPreLogin(new PreLoginCallback(this, callback));
        }
    }


    /**
     * Drops the cached status in favour of a new PreLoginStatus, then requests again. The fresh
     * reply is cached by requestPreLogin and is only logged here.
     */
    public void resetToken() {
        preLoginResult = new PreLoginStatus();
        requestPreLogin(new JsonResultListener() {
            @Override
            public void onResult(int requestId, JSONObject jsonObject) {
                Logger.logErrorFormat("====== 5.0 CmUnion reset token: %s", isPreLoginValid(CmUnionLoginManager.this));
                Logger.logDebugFormat("****** 5.0 CmUnion reset token: %s", jsonObject);
            }
        });
    }

    public PreLoginStatus preLoginResult;

    /**
     * Before any status has been stored, this returns a fixed result with code 80104 and values 3,
     * 3. Once a status exists, it pairs the cached code with the current MNC ordinal.
     */
    public PreLoginResult getPreLoginResult() {
        if (preLoginResult != null) return new PreLoginResult(
                preLoginResult.resultCode,
                MNC.current().ordinal(),
                0,
                ""
        );

        return new PreLoginResult(
                80104L,
                3,
                3,
                ""
        );
    }

    public final boolean hasValidPreLogin() {
        return preLoginResult != null && preLoginResult.isValid();
    }

    public final void requestPreLogin(final JsonResultListener listener) {
        final TraceEvent trace = new TraceEvent().withThirdPartyInfo("cmcc", phoneNumber, config.cmId()).withAction("pre_login").markStart();
        CmLoginProvider.createSdk().preLogin(config.cmId(), config.cmKey(), new JsonResultListener() {
            @Override
            public void onResult(int requestId, JSONObject jsonObject) {
                // The reply is cached before the listener runs, so listeners see this reply
                // through preLoginResult. The trace is sent only when the reply is valid.
                preLoginResult = PreLoginStatus.fromJson(jsonObject);
                if (preLoginResult.isValid()) trace.send();
                listener.onResult(requestId, jsonObject);
            }
        }, PRE_LOGIN_REQUEST);
    }

    public static boolean isPreLoginValid(CmUnionLoginManager manager) {
        return manager.hasValidPreLogin();
    }


}
