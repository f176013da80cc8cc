/*
 * Holds an account name and token, either given to the constructor or read by parse from a
 * response that isSuccess has accepted by code 0 and a non-empty result. The no-argument form
 * leaves both as empty strings.
 */
package com.mivaria.operate.account;

import com.mivaria.operate.JsonChecker;
import com.mivaria.operate.ResponseParser;

import java.io.Serializable;

import org.json.JSONObject;

public class UserInfoEntity implements Serializable, ResponseParser {
    private String account = "";
    private String token = "";

    /**
     * Used for the empty entity UserProvider starts with and restores on reset.
     */
    public UserInfoEntity() {
    }

    public UserInfoEntity(String account, String token) {
        this.account = account;
        this.token = token;
    }

    @Override
    public boolean isSuccess(int code, JSONObject response) {
        return new JsonChecker()
                .addEquals(0, "code")
                .addNotEmpty("result")
                .validate(response);
    }

    @Override
    public void parse(JSONObject response) {
        account = response.optString("account");
        token = response.optString("token");
    }

    public String getAccount() {
        return account;
    }

    public String getToken() {
        return token;
    }
}
