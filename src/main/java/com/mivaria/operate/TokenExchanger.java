/*
 * Posts a login token exchange request and reports the outcome to a SessionCallback, tracing
 * successful exchanges. The trace is built before the request, so it takes the session token set
 * at that moment and its start mark precedes the network call; setSessionToken must therefore come
 * first.
 */
package com.mivaria.operate;

import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.RequestBuilder;

import java.util.Map;

public class TokenExchanger {
    public static final String LOGIN_TYPE = "login";

    public static final String MULTI_LOGIN_TYPE = "multi_login";

    public final String appId;
    public final String channel;
    public final String deviceId;
    public String sessionToken;

    public TokenExchanger(String appId, String channel, String deviceId) {
        this.appId = appId;
        this.channel = channel;
        this.deviceId = deviceId;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void exchangeToken(String url, Map<String, String> body, final SessionCallback callback) {
        final TraceEvent trace = buildExchangeRequest();

        RequestBuilder.post()
                .setUrl(url)
                .addBodyParams(body)
                .executeAsync(TokenData.class, new AlResultCallback<TokenData>() {
            @Override
            public void onResult(AlResult<TokenData> result) {
                Logger.logDebugFormat("****** 4.1 Login-Exchange token: %s", result);
                Logger.logErrorFormat("====== 4.1 Login-Exchange token: %s", result.success());
                if (result.success()) {
                    TokenData data = result.data();
                    // Only a successful result with code 0 sends the trace and hands code 0 and an
                    // AuthResponse built from the token data to the callback; a nonzero code
                    // counts as failure.
                    if (result.code() == 0) {
                        trace.send();
                        callback.onEvent(0L, result.message(), AuthResponse.fromTokenData(data));
                    } else {
                        // Both failure paths pass the multi-login type, but reportFailure forwards
                        // only the result's code and message to OneKeyLoginSdk.
                        reportFailure(callback, result, MULTI_LOGIN_TYPE);
                    }
                } else {
                    reportFailure(callback, result, MULTI_LOGIN_TYPE);
                }
            }
        });
    }

    public final void reportFailure(SessionCallback callback, AlResult<TokenData> result, String type) {
        OneKeyLoginSdk.notifyLoginFinished(callback, result.code(), result.message());
    }

    /**
     * Tagged with the plain login type and the app id, device id and current session token.
     */
    public final TraceEvent buildExchangeRequest() {
        return new TraceEvent()
                .withThirdPartyInfo(appId, deviceId, sessionToken)
                .withAction(LOGIN_TYPE)
                .markStart();
    }
}
