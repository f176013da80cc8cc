/*
 * Immutable, serializable pair of account and login token, the type TheeOperate.getUser returns.
 */
package com.mivaria.operate.api;

import android.support.annotation.NonNull;

import java.io.Serializable;

/**
 * <p> Thee SDK 用户信息。
 */
public final class TheeUser implements Serializable {

    private final String account;

    private final String token;

    /**
     * The no-argument form yields empty strings rather than nulls for both fields.
     */
    public TheeUser() {
        this.account = "";
        this.token = "";
    }

    public TheeUser(String userAccount, String userToken) {
        this.account = userAccount;
        this.token = userToken;
    }

    /**
     * <p> 登录token
     */
    public String getToken() {
        return token;
    }

    /**
     * <p> THEE用户账号。
     */
    public String getAccount() {
        return account;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints the token before the account.
        return "TheeUser: [" + token + "," + account + "]";
    }
}
