/*
 * Entity for the platform user-info response, checked by isSuccess for code 0 and a non-empty
 * result before parse copies nick, avatar and both mobile forms. Fields start empty so getters
 * return empty strings before any parse.
 */
package com.mivaria.operate.account;

import com.mivaria.operate.JsonChecker;
import com.mivaria.operate.ResponseParser;

import java.io.Serializable;

import org.json.JSONObject;

public class PlatformUserInfoEntity implements Serializable, ResponseParser {
    private String nick = "";
    private String avatar = "";
    private String mobile = "";
    private String encryptMobile = "";

    @Override
    public boolean isSuccess(int code, JSONObject response) {
        return new JsonChecker()
                .addEquals(0, "code")
                .addNotEmpty("result")
                .validate(response);
    }

    @Override
    public void parse(JSONObject response) {
        nick = response.optString("nick");
        avatar = response.optString("avatar");
        mobile = response.optString("mobile");
        // The encrypted number comes from the mobile_encrypt key, not a key named after the field.
        encryptMobile = response.optString("mobile_encrypt");
    }

    public String getNick() {
        return nick;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getMobile() {
        return mobile;
    }

    public String getEncryptMobile() {
        return encryptMobile;
    }
}
