/*
 * Result entity for a login response: isSuccess accepts the response only when code is 0 and
 * result is non-empty, and parse then reads the register flag, uid and token. UserProvider stores
 * it and may later replace just the token through setToken.
 */
package com.mivaria.operate.account;

import com.mivaria.operate.JsonChecker;
import com.mivaria.operate.ResponseParser;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 消息内容responseBody的json格式数据对应实体（结果类）
 */
public class LoginEntity implements Serializable, ResponseParser {
    private boolean register; // 返回是否是注册
    private String uid = "";// 返回当前用户的uid
    private String token = "";// 返回当前用户的token

    @Override
    public boolean isSuccess(int code, JSONObject response) {
        return new JsonChecker()
                .addEquals(0, "code")
                .addNotEmpty("result")
                .validate(response);
    }

    @Override
    public void parse(JSONObject response) {
        // Only the value 1 counts as a registration; a missing field reads as 0 and gives false.
        register = response.optInt("register") == 1;
        uid = response.optString("uid");
        token = response.optString("token");
    }

    public boolean isRegister() {
        return register;
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

}
