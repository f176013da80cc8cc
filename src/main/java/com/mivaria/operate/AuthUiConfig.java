/*
 * Holds the texts, input limits and button settings of a configurable prompt, filled from a server
 * JSON response. isSuccess accepts a body only when its code is 200 and result is non-empty, and
 * parse then copies each known key into the public fields. Nested sections become LawContent,
 * ButtonWithSwitch, PopupInfo and ForumThreadInfo objects. parse allocates each of them even when
 * its key is absent, so no section field is null after parse.
 */
package com.mivaria.operate;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthUiConfig implements ResponseParser {
    public boolean onlyFirst;
    public String id;
    public String childFunc;
    public String title;
    public String funcName;
    public String content;
    public String tips;
    public String inputIdcardPlaceholder;
    public String inputNamePlaceholder;
    public String labelName;
    public String labelIdcard;
    public String nameExample;
    public String idcardExample;
    public String errTips;
    public int sort;
    public int type;
    public ForumThreadInfo link;
    public ForumThreadInfo autLink;
    public ButtonWithSwitch switchAccountButton;
    public ButtonWithSwitch paySwitchAccountButton;
    public PopupInfo button;
    public PopupInfo closeButton;
    public LawContent lawContent;
    public int errTipsIcon;
    public int inputNameLimit;
    public int inputIdcardLimit;

    @Override
    public boolean isSuccess(int code, JSONObject object) {
        return new JsonChecker().addEquals(Integer.valueOf(200), "code").addNotEmpty("result").validate(object);
    }

    @Override
    public void parse(JSONObject object) {
        // only_first is a 0/1 flag, so any other value or a missing key leaves onlyFirst false.
        this.onlyFirst = object.optInt("only_first") == 1;
        // Keys read without a default still yield an empty string when absent, because org.json's
        // optString falls back to "".
        this.id = object.optString("id");
        this.childFunc = object.optString("child_func");
        this.title = object.optString("title");
        this.funcName = object.optString("funcname");
        this.content = object.optString("content");
        this.tips = object.optString("tips", "");
        this.inputIdcardPlaceholder = object.optString("input_idcard_placeholder", "");
        this.inputNamePlaceholder = object.optString("input_name_placeholder", "");
        this.labelName = object.optString("label_name", "");
        this.labelIdcard = object.optString("label_idcard", "");
        this.nameExample = object.optString("name_example", "");
        this.idcardExample = object.optString("idcard_example", "");
        // Numeric keys fall back to 0 when missing or not a number.
        this.sort = object.optInt("sort", 0);
        this.type = object.optInt("type", 0);
        this.errTipsIcon = object.optInt("err_tips_icon", 0);
        this.inputNameLimit = object.optInt("input_name_limit", 0);
        this.inputIdcardLimit = object.optInt("input_idcard_limit", 0);
        this.errTips = object.optString("err_tips", "");
        String transparencyText = object.optString("transparency");
        // transparency keeps its 0.6 initial value unless the key holds a non-empty string. A
        // non-numeric string makes parseFloat throw NumberFormatException out of parse, and the
        // sections below are then left unset.
        if (!TextUtils.isEmpty(transparencyText)) {
            this.transparency = Float.parseFloat(transparencyText);
        }
        // Each section is allocated before its key is looked up, so a missing section leaves an
        // object with default fields instead of null.
        this.link = new ForumThreadInfo();
        JSONObject linkObject = object.optJSONObject("link");
        if (linkObject != null) {
            this.link.fromJson(linkObject);
        }
        this.autLink = new ForumThreadInfo();
        JSONObject autLinkObject = object.optJSONObject("aut_link");
        if (autLinkObject != null) {
            this.autLink.fromJson(autLinkObject);
        }
        this.closeButton = new PopupInfo();
        JSONObject closeButtonObject = object.optJSONObject("close_button");
        if (closeButtonObject != null) {
            this.closeButton.fromJson(closeButtonObject);
        }
        this.button = new PopupInfo();
        JSONArray buttons = object.optJSONArray("buttons");
        if (buttons != null) {
            // Only the first entry of buttons is read; any further entries are ignored.
            this.button.fromJson(buttons.optJSONObject(0));
        }
        this.switchAccountButton = new ButtonWithSwitch();
        JSONObject switchAccountObject = object.optJSONObject("switch_account_button");
        if (switchAccountObject != null) {
            this.switchAccountButton.fromJson(switchAccountObject);
        }
        this.paySwitchAccountButton = new ButtonWithSwitch();
        JSONObject paySwitchAccountObject = object.optJSONObject("pay_switch_account_button");
        if (paySwitchAccountObject != null) {
            this.paySwitchAccountButton.fromJson(paySwitchAccountObject);
        }
        this.lawContent = new LawContent();
        JSONObject lawContentObject = object.optJSONObject("law_content");
        if (lawContentObject != null) {
            this.lawContent.fromJson(lawContentObject);
        }
    }

    public static class LawContent {
        public String content;
        public String title;
        public String url;
        public String linkText;

        public final void fromJson(JSONObject object) {
            // The null guard lets callers pass an optJSONObject result directly; the fields then
            // stay null.
            if (object == null) {
                return;
            }
            this.content = object.optString("content", "");
            this.title = object.optString("title", "");
            this.url = object.optString("url", "");
            this.linkText = object.optString("link_txt", "");
        }
    }

    public static class ButtonWithSwitch extends PopupInfo {
        public boolean show;

        @Override
        public void fromJson(JSONObject object) {
            if (object == null) {
                return;
            }
            // The shared PopupInfo fields are read first, then show, which is false when the key
            // is absent.
            super.fromJson(object);
            this.show = object.optBoolean("show");
        }
    }

    /**
     * Field initializers run at construction, before parse, so 0.6 remains whenever transparency
     * is missing or empty.
     */
    public float transparency = 0.6F;
}
