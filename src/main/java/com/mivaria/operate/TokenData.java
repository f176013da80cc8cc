package com.mivaria.operate;

import org.json.JSONObject;

/**
 * The answer of the one-key token exchange: the phone's account id and its access token, which
 * the onekey-login takes.
 */
public class TokenData implements ResponseParser {

    public String uid;
    public String accessToken;

    @Override
    public boolean isSuccess(int code, JSONObject data) {
        return new JsonChecker()
                .addEquals(0, "code")
                .validate(data);
    }

    @Override
    public void parse(JSONObject data) {
        uid = data.optString("uid");
        accessToken = data.optString("access_token");
    }
}
