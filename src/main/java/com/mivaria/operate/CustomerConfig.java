/*
 * Parses a customer-service reply: isSuccess gates the reply, then parse copies an entry URL,
 * window title, orientation, navigation value and an enabled flag out of its "customer" object.
 */
package com.mivaria.operate;

import org.json.JSONObject;

public class CustomerConfig implements ResponseParser {
    public String enterUrl;
    public String title;
    public String orientation;
    public int navigation;
    public boolean kf54Enabled;

    public CustomerConfig() {
    }

    @Override
    public boolean isSuccess(int code, JSONObject response) {
        // Passes only when "code" equals 0 and "result" is not empty.
        return (new JsonChecker()).addEquals(Integer.valueOf(0), "code").addNotEmpty("result").validate(response);
    }

    @Override
    public void parse(JSONObject response) {
        JSONObject news;
        // Without a "customer" object every field keeps its previous value.
        if ((news = response.optJSONObject("customer")) != null) {
            enterUrl = news.optString("enter_url");
            JSONObject jsonObject;
            if ((jsonObject = news.optJSONObject("config")) != null) {
                title = jsonObject.optString("title");
                orientation = jsonObject.optString("orientation");
                navigation = jsonObject.optInt("navigation");
            }
            // Compared as a string, so a number 1 and the text "1" both enable it.
            kf54Enabled = news.optString("is_54kf", "0").equals("1");
        }
    }
}
