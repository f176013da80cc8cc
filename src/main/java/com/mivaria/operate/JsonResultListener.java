/*
 * Callback that delivers a result code together with a JSON object.
 */
package com.mivaria.operate;

import org.json.JSONObject;

public interface JsonResultListener {
    void onResult(int code, JSONObject jsonObject);
}
