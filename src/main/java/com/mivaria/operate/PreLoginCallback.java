/*
 * Turns a finished pre-login request into an AlResult for fetchToken callers, using the status
 * that requestPreLogin cached on the manager.
 */
package com.mivaria.operate;

import com.mivaria.operate.support.AlResult;

import org.json.JSONObject;

public class PreLoginCallback implements JsonResultListener {
    public final AlResultCallback callback;
    public final CmUnionLoginManager manager;

    public PreLoginCallback(CmUnionLoginManager manager, AlResultCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void onResult(int requestId, JSONObject jsonObject) {
        Logger.logErrorFormat("====== 2.1.1 CmUnion preLogin now: %s", CmUnionLoginManager.isPreLoginValid(manager));
        Logger.logDebugFormat("****** 2.1.1 CmUnion preLogin now: %s", jsonObject);
        // The result takes the manager's cached code, validity flag and description. jsonObject
        // itself is only logged.
        callback.onResult(new AlResult<>(manager.preLoginResult.resultCode, CmUnionLoginManager.isPreLoginValid(manager), manager.preLoginResult.resultDesc));
    }
}
