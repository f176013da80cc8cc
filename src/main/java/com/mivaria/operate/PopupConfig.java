/*
 * Reads a popup description from a JSON object. isSuccess checks the body's code and result
 * fields. parse copies the plain fields and builds the nested link, close-button, button,
 * account-switch and legal-notice objects. parse always creates each nested object, even when its
 * key is missing or not an object, so after parse those fields are empty objects rather than null.
 */
package com.mivaria.operate;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopupConfig implements ResponseParser {

    public boolean onlyFirst;
    public PopupInfo closeButton;
    public String id;
    public String childFunc;
    public String title;
    public String funcName;
    public int sort;
    public String tips;
    public int type;
    public int errTipsIcon;
    public String errTips;
    public ForumThreadInfo link;
    public String content;
    public ForumThreadInfo authLink;
    /**
     * Stays 0.6 unless parse finds a non-empty "transparency" value.
     */
    public float transparency = 0.6F;    // 透明度
    public PopupButton buttons;  // 按钮，只取第一个
    public SwitchAccountButton switchAccountButton;   // 切换账号按钮
    public LawContent lawContent;       // 法律声明


    public static class LawContent {
        public String content;
        public String title;
        public String url;
        public String linkTxt;

        /**
         * Static entry point that parse uses; it only forwards to fillFromJson.
         */
        public static void populate(LawContent lawContent, JSONObject json) {
            lawContent.fillFromJson(json);
        }

        /**
         * A null json leaves the fields as they were. Missing keys become "", and the link text is
         * read from "link_txt".
         */
        public final void fillFromJson(JSONObject json) {
            if (json == null) return;
            content = json.optString("content", "");
            title = json.optString("title", "");
            url = json.optString("url", "");
            linkTxt = json.optString("link_txt", "");
        }
    }

    public static class SwitchAccountButton extends PopupInfo {
        public boolean show;

        @Override
        public void fromJson(JSONObject json) {
            if (json == null) {
                return;
            }

            super.fromJson(json);

            show = json.optBoolean("show");
        }
    }

    public static class PopupButton  {
        public String name;
        public String func;
        public String popupId;
        public String url;

        /**
         * All four fields fall back to "" when their key is missing, because optString without a
         * default also returns "".
         */
        public void fillFromJson(JSONObject json) {
            if (json == null) {
                return;
            }

            name = json.optString("name");
            func = json.optString("func");
            popupId = json.optString("popup_id", "");
            url = json.optString("url", "");
        }
    }

    @Override
    public boolean isSuccess(int errorCode, JSONObject obj) {
        // errorCode is not consulted; only the body is checked, for a code of 200 and the presence
        // of result.
        return new JsonChecker().addEquals(200, "code").addExists("result").validate(obj);
    }

    @Override
    public void parse(JSONObject obj) {
        // Only the value 1 gives true; 0, 2 or a missing key give false.
        onlyFirst = obj.optInt("only_first") == 1;
        id = obj.optString("id");
        childFunc = obj.optString("child_func");
        title = obj.optString("title");
        funcName = obj.optString("funcname");
        content = obj.optString("content");
        tips = obj.optString("tips", "");
        sort = obj.optInt("sort", 0);
        type = obj.optInt("type", 0);
        errTipsIcon = obj.optInt("err_tips_icon", 0);
        errTips = obj.optString("err_tips", "");

        link = new ForumThreadInfo();
        JSONObject t = obj.optJSONObject("link");
        if (t != null) {
            link.fromJson(t);
        }

        authLink = new ForumThreadInfo();
        // The auth link is read from the key "aut_link".
        t = obj.optJSONObject("aut_link");
        if (t != null) {
            authLink.fromJson(t);
        }

        String transString = obj.optString("transparency");
        if (!TextUtils.isEmpty(transString)) {
            // A JSON number such as 0.8 arrives here as the string "0.8" and parses. A non-numeric
            // string throws NumberFormatException, which parse does not catch.
            transparency = Float.parseFloat(transString);
        }
        closeButton = new PopupInfo();
        t = obj.optJSONObject("close_button");
        if (t != null) {
            closeButton.fromJson(t);
        }

        buttons = new PopupButton();
        // Only element 0 is used. An empty array gives a null object, which fillFromJson ignores,
        // so the button fields stay null.
        JSONArray array = obj.optJSONArray("buttons");
        if (array != null) {
            buttons.fillFromJson(array.optJSONObject(0));
        }

        switchAccountButton = new SwitchAccountButton();
        t = obj.optJSONObject("switch_account_button");
        if (t != null) {
            switchAccountButton.fromJson(t);
        }

        lawContent = new LawContent();
        t = obj.optJSONObject("law_content");
        if (t != null) {
            LawContent.populate(lawContent, t);
        }
    }
}
