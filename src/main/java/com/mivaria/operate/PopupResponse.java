/*
 * Parses a popup reply. isSuccess accepts the reply only when its JSON code equals 200 and its
 * result field is not empty, and parse copies content, popup id, last and an optional
 * transparency.
 */
package com.mivaria.operate;

import android.text.TextUtils;

import org.json.JSONObject;

public class PopupResponse implements ResponseParser {
    public String content;
    public String popupId;
    public float transparency = 0.6F;
    public int last;

    @Override
    public boolean isSuccess(int code, JSONObject result) {
        return new JsonChecker().addEquals(200, "code").addNotEmpty("result").validate(result);
    }

    @Override
    public void parse(JSONObject ro) {
        content = ro.optString("content");
        // popupId falls back to an empty string. transparency follows the same rules as
        // AgaPopupConfig.
        popupId = ro.optString("popup_id", "");
        // last is 0 when the key is absent or not a number.
        last = ro.optInt("last");
        String tt = ro.optString("transparency");
        if (!TextUtils.isEmpty(tt)) {
            transparency = Float.parseFloat(tt);
        }
    }

}
