/*
 * Holds popup fields read from a JSON object.
 */
package com.mivaria.operate;

import org.json.JSONObject;

public class PopupInfo {

    public String name;
    public String func;
    public String popupId;

    /**
     * A null object leaves every field unchanged. Missing keys become empty strings.
     */
    public void fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }

        name = jsonObject.optString("name");
        func = jsonObject.optString("func");
        popupId = jsonObject.optString("popup_id", "");
    }
}
