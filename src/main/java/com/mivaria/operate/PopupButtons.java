/*
 * Base class for popup models. It reads a buttons JSON array into PopupInfo objects and offers the
 * first two entries, along with their names rendered from HTML. Each getter returns null when the
 * array is missing or too short, and each text getter also returns null when the name is empty.
 */
package com.mivaria.operate;

import android.text.Html;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopupButtons {
    
    public PopupInfo[] buttons;

    public CharSequence getFirstButtonText() {
        return buttons != null && buttons.length > 0 && !TextUtils.isEmpty(buttons[0].name) ? Html.fromHtml(buttons[0].name) : null;
    }

    public PopupInfo getFirstButton() {
        return buttons != null && buttons.length > 0 ? buttons[0] : null;
    }

    public CharSequence getSecondButtonText() {
        return buttons != null && buttons.length > 1 && !TextUtils.isEmpty(buttons[1].name) ? Html.fromHtml(buttons[1].name) : null;
    }

    public PopupInfo getSecondButton() {
        return buttons != null && buttons.length > 1 ? buttons[1]: null;
    }

    public void parseJson(JSONObject object) {
        JSONArray ja;
        // When buttons is absent, the array keeps its earlier value, which is null on a new
        // object. An entry that is not a JSON object reaches fromJson as null through
        // optJSONObject.
        if ((ja = object.optJSONArray("buttons")) != null) {
            int len = ja.length();
            buttons = new PopupInfo[len];
            for (int i = 0; i < len; ++i) {
                buttons[i] = new PopupInfo();
                buttons[i].fromJson(ja.optJSONObject(i));
            }
        }
    }
}
