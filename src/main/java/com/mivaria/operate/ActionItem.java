/*
 * Reads one action entry from a JSON object: the PopupButtons parent parses its part first, then
 * the fields are copied, and absent keys become empty strings or zero.
 */
package com.mivaria.operate;

import org.json.JSONObject;

public class ActionItem extends PopupButtons {

    public boolean onlyFirst;

    public String id;
    public String content;
    public String funcName;
    public String tips;

    public String title;
    public int sort;
    public int type;

    @Override
    public void parseJson(JSONObject object) {
        super.parseJson(object);
        // Only the exact value 1 sets the flag; a missing key or any other number leaves it false.
        onlyFirst = object.optInt("only_first", 0) == 1;
        id = object.optString("id");
        content = object.optString("content");
        funcName = object.optString("funcname");
        tips = object.optString("tips");
        title = object.optString("title");
        sort = object.optInt("sort", 0);
        type = object.optInt("type", 0);
    }
}
