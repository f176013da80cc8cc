/*
 * Holds one notice parsed from JSON: its content, id, link, optional final time and text, and one
 * button.
 */
package com.mivaria.operate;

import org.json.JSONArray;
import org.json.JSONObject;

public class Notice {
    public long finalTime = -1L;
    public String content;
    public ForumThreadInfo link;
    public String finalText;
    public String id;
    public PopupInfo buttons;


    /**
     * link and buttons are always replaced with new objects. Only the first entry of the buttons
     * array is read, and because the local array shadows the field, the field is reached through
     * this. finalTime stays -1 without a final object.
     */
    public void parse(JSONObject json) {
        content = json.optString("content");
        id = json.optString("id");
        JSONObject link = json.optJSONObject("link");
        this.link = new ForumThreadInfo();
        this.link.fromJson(link);
        JSONObject finalData = json.optJSONObject("final");
        if (null != finalData) {
            this.finalTime = finalData.optLong("time", -1L);
            this.finalText = finalData.optString("text", "");
        }
        buttons = new PopupInfo();
        JSONArray buttons = json.optJSONArray("buttons");
        if (null != buttons) {
            this.buttons.fromJson(buttons.optJSONObject(0));
        }
    }
}
