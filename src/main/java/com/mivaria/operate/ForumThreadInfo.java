/*
 * Holds forum thread fields read from a JSON object.
 */
package com.mivaria.operate;

import org.json.JSONObject;

public class ForumThreadInfo {

    public String url;
    public String name;
    public int forumsId;
    public int tid;

    /**
     * A null object leaves every field unchanged. Missing keys become empty strings or 0.
     */
    public void fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }

        url = jsonObject.optString("url");
        name = jsonObject.optString("name", "");
        forumsId = jsonObject.optInt("forums_id");
        tid = jsonObject.optInt("tid", 0);
    }
}
