/*
 * Holds one popup's settings read from a JSON object. parseJson first lets PopupButtons fill the
 * buttons array, then copies flags, texts, countdown values, transparency, an optional link and an
 * optional close button into public fields.
 */
package com.mivaria.operate;

import android.text.TextUtils;

import org.json.JSONObject;

public class AgaPopupConfig extends PopupButtons {
    public boolean onlyFirst;
    public boolean doLogout;
    public boolean must;
    public String content;
    public String tips;

    public ForumThreadInfo link;
    public PopupInfo closeButton;

    // 预告活动
    public String beforeStartText;
    public String beforeStartTitle;
    public String beforeStartFormat;
    public String beforeStartCountdownTitle;
    public String beforeStartCountdownFormat;
    public long beforeStart;
    public long beforeStartCountdown;

    public float transparency = 0.6F;  // 弹窗背景透明度

    public String popupId; //弹窗id

    @Override
    public void parseJson(JSONObject v) {
        super.parseJson(v);
        // Each flag is true only when its key holds exactly 1; a missing key reads as 0, so the
        // flag is false.
        onlyFirst = v.optInt("only_first") == 1;
        doLogout = v.optInt("do_logout") == 1;
        must = v.optInt("must") == 1;
        content = v.optString("content");
        tips = v.optString("tips");
        popupId = v.optString("id");

        JSONObject jo;
        if ((jo = v.optJSONObject("link")) != null) {
            link = new ForumThreadInfo();
            link.fromJson(jo);
        }

        beforeStart = v.optLong("before_start");
        beforeStartFormat = v.optString("before_start_format");
        beforeStartTitle = v.optString("before_start_title");
        beforeStartCountdownTitle = v.optString("before_start_countdown_title");
        beforeStartCountdownFormat = v.optString("before_start_countdown_format");
        beforeStartCountdown = v.optLong("before_start_countdown");
        beforeStartText = v.optString("before_start_text");

        // transparency keeps its 0.6 default when the key is absent or empty, and a non-numeric
        // string makes Float.parseFloat throw NumberFormatException out of parseJson.
        String tt = v.optString("transparency");
        if (!TextUtils.isEmpty(tt)) {
            transparency = Float.parseFloat(tt);
        }

        // closeButton stays null unless close_button is an object whose show flag is true; this
        // check runs last, so returning early skips no other field.
        if ((jo = v.optJSONObject("close_button")) == null || !jo.optBoolean("show"))
            return;

        closeButton = new PopupInfo();
        closeButton.fromJson(jo);
    }

}
