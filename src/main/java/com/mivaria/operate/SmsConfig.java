package com.mivaria.operate;

import org.json.JSONObject;

/**
 * sms-send reply: the countdown of a sent code, or for a number that must send the SMS itself
 * (code 100002) the number to text and the message body.
 */
public class SmsConfig implements ResponseParser {
    public int countdown;
    public String conflictAccount = "";
    public String conflictMessage = "";

    @Override
    public boolean isSuccess(int code, JSONObject response) {
        int c = response.optInt("code", -1);
        return c == 0 || c == 100002;
    }

    @Override
    public void parse(JSONObject result) {
        countdown = result.optInt("countdown");
        conflictAccount = result.optString("phone");
        conflictMessage = result.optString("content");
    }
}
