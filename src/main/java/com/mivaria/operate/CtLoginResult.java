/*
 * Reads the auth page's JSON answer into a result whose code is 0 only on success; an empty or
 * unparseable answer still yields an object, never null.
 */
package com.mivaria.operate;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The China Telecom auth page's answer: {"result", "msg", "data": {"accessCode", "authCode"}}.
 */
public class CtLoginResult {

    /**
     * The default code is kept when the JSON is empty, unparseable or has no result field, so such
     * an answer never counts as a success.
     */
    public int code = 80104;
    public String message = "";
    public String accessToken;
    public String authCode;

    public static CtLoginResult parse(String json) {
        CtLoginResult result = new CtLoginResult();
        if (TextUtils.isEmpty(json)) return result;
        try {
            JSONObject jsonObject = new JSONObject(json);
            result.code = jsonObject.optInt("result", 80104);
            result.message = jsonObject.optString("msg", "");
            JSONObject data = jsonObject.optJSONObject("data");
            if (data != null) {
                result.accessToken = data.optString("accessCode");
                result.authCode = data.optString("authCode");
            }
        } catch (Throwable e) {
            // A parse failure is only printed, and the fields read before it keep their values.
            e.printStackTrace();
        }
        return result;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
