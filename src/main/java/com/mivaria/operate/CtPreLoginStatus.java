/*
 * Turns a pre-login JSON reply into a status holding result code, message, access code, expiry and
 * operator type, and decides whether that access code can still be used.
 */
package com.mivaria.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * "result": 结果码, = JSONObject.optInt(result)
 * "msg": 结果描述。
 * "data": {
 * "accessCode": = JSONObject.optString(accessCode)
 * "expiredTime": = JSONObject.optLong(expiredTime)
 * "operatorType": = JSONObject.optString(operatorType)
 * }
 */
public class CtPreLoginStatus {
    /**
     * The default code stays when the JSON is empty or has no result, and getErrorMessage maps it
     * to the not-pre-login string when no message is set.
     */
    public int code = 80104;
    public String message;

    public String accessCode;
    public long expiredTime;
    public String operatorType;

    public static CtPreLoginStatus parse(String json) {
        CtPreLoginStatus status = new CtPreLoginStatus();
        if (TextUtils.isEmpty(json)) return status;
        try {
            JSONObject jsonObject = new JSONObject(json);
            status.code = jsonObject.optInt("result",80104);
            status.message = jsonObject.optString("msg","");
            // Code -10008 replaces the server message with the localized over-limit text.
            if (status.code == -10008) status.message = ResUtil.getStringById(ResUtil.getStringResId("thee_login_error_over_limit"));
            JSONObject data = jsonObject.optJSONObject("data");
            if(null != data){
                status.accessCode = data.optString("accessCode");
                status.expiredTime = data.optLong("expiredTime");
                status.operatorType = data.optString("operatorType");
            }
        } catch (Throwable e) {
            // A parse failure is swallowed, and fields set before it keep their values.
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Needs code 0 and an expiredTime later than now in epoch milliseconds; for example,
     * expiredTime 0 (absent from data) is never valid.
     */
    public boolean isValid() {
        return code == 0 && System.currentTimeMillis() < expiredTime;
    }

    /**
     * The server message wins; an empty message falls back to the default-code text, and any other
     * code falls back to a fixed English string.
     */
    public String getErrorMessage() {
        if (!TextUtils.isEmpty(message)) return message;
        if (code == 80104) return ResUtil.getStringById(ResUtil.getStringResId("ct_account_error_not_pre_login"));
        return "Unknown error";
    }

    @NonNull
    @Override
    public String toString() {
        return "CtPreLoginStatus{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", accessCode='" + accessCode + '\'' +
                ", expiredTime=" + expiredTime +
                '}';
    }
}
