/*
 * Callback contract handing a JSON object to code along with a Context.
 */
package com.mivaria.operate;

import android.content.Context;

import org.json.JSONObject;

public interface JsonHandler {
    void handle(Context context, JSONObject json);
}
