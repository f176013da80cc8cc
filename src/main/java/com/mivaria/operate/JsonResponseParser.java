/*
 * Response parser that counts code 0 or 200 with a non-null body as success and keeps the raw JSON
 * object for later reading.
 */
package com.mivaria.operate;

import org.json.JSONObject;

public class JsonResponseParser implements ResponseParser {
    public JSONObject json;


    @Override
    public boolean isSuccess(int responseCode, JSONObject json) {
        return (responseCode == 0 || responseCode == 200) && json != null;
    }

    @Override
    public void parse(JSONObject json) {
        this.json = json;
    }


    public JSONObject getJson() {
        return json;
    }
}
