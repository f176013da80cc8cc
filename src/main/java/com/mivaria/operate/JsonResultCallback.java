/*
 * Callback contract that delivers a JSON response together with its request id and tag.
 */
package com.mivaria.operate;

import org.json.JSONObject;

public interface JsonResultCallback {

    void onResult(String reqId, String tag, JSONObject resp);

}
