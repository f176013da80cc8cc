/*
 * Holds a download URL, image fields, three mini version strings and two dialog texts, all read
 * from one JSON object. parseJson reads every key with the opt methods, so a missing key gives an
 * empty string or null instead of an exception. DialogInfo reads a title, tips and the names of at
 * most the first two buttons.
 */
package com.mivaria.operate;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppVersionInfo {

    public String apkDownloadUrl;
    public String logo;
    public String card;
    public String defaultVersion;
    public String welfareVersion;
    public String chatVersion;
    public DialogInfo download;
    public DialogInfo upgrade;

    public void parseJson(JSONObject root) {
        apkDownloadUrl = root.optString("apk_download_url");
        logo = root.optString("logo");
        card = root.optString("card");
        // When "mini_versions" is absent, the three version fields keep whatever they held before,
        // which is null on a new object.
        JSONObject miniVersions = root.optJSONObject("mini_versions");
        if (miniVersions != null) {
            defaultVersion = miniVersions.optString("default");
            welfareVersion = miniVersions.optString("welfare");
            chatVersion = miniVersions.optString("chat");
        }
        // download and upgrade are non-null after parsing even when their keys are missing; their
        // fields then stay null.
        download = new DialogInfo(root.optJSONObject("download"));
        upgrade = new DialogInfo(root.optJSONObject("upgrade"));
    }


    public static class DialogInfo {
        public String title;
        public String tips;
        public String firstButtonName;
        public String secondButtonName;

        public DialogInfo(JSONObject json) {
            if (json != null) {
                title = json.optString("title");
                tips = json.optString("tips");
                JSONArray buttons = json.optJSONArray("buttons");
                if (buttons != null) {
                    // Only indexes 0 and 1 are read, so extra buttons are ignored and a
                    // one-element array leaves secondButtonName null.
                    JSONObject obj = buttons.optJSONObject(0);
                    if (obj != null) {
                        firstButtonName = obj.optString("name");
                    }

                    obj = buttons.optJSONObject(1);
                    if (obj != null) {
                        secondButtonName = obj.optString("name");
                    }
                }
            }
        }
    }
}
