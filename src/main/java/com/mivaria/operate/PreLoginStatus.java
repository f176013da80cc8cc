/*
 * Turns a number-authentication pre-login JSON response into a status and decides whether it can
 * still be used: resultCode must be 0 and the current time must be before expiredAt.
 */
package com.mivaria.operate;

import android.support.annotation.NonNull;

import org.json.JSONObject;

// 号码认证预登录信息
public class PreLoginStatus {
    public static final int DEFAULT_EXPIRES_MS = 120 * 1000; // 2分钟

    /**
     * Missing keys fall back to defaults, and any exception is printed while the partly filled
     * object is still returned. If scripExpiresIn is 60000 and is read at time T, expiredAt is
     * T+60000; with no lifetime and resultCode 0 it is T+120000; with neither, expiredAt stays 0,
     * so the status is never valid.
     */
    public static PreLoginStatus fromJson(JSONObject json) {
        PreLoginStatus info = new PreLoginStatus();
        try {
            info.resultCode = json.optInt("resultCode", 80104);
            info.resultDesc = json.optString("desc", "false");
            info.operatorType = json.optString("operatorType", "");

            long duration = json.optLong("scripExpiresIn");
            if (duration != 0) {
                info.expiredAt = System.currentTimeMillis() + duration;
            } else if (info.resultCode == 0) {
                // 默认2分钟
                info.expiredAt = System.currentTimeMillis() + DEFAULT_EXPIRES_MS;
            }
            info.traceId = json.optString("traceId", "");
            info.token = json.optString("token", "");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return info;
    }

    public int resultCode = 80104;
    public String resultDesc;
    public String operatorType;
    public String traceId;
    public String token;
    public long expiredAt;

    public boolean isValid() {
        return resultCode == 0 && System.currentTimeMillis() < expiredAt;
    }

    @Override
    @NonNull
    public String toString() {
        return "CmPreLoginStatus{"
                + "resultCode=" + resultCode
                + ", resultDesc='" + resultDesc + '\''
                + ", operatorType='" + operatorType + '\''
                + ", traceId='" + traceId + '\''
                + ", expiredAt=" + expiredAt
                + '}';
    }

}
