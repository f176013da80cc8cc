/*
 * Receives an event name, a scope, a MemoryCache and a JSON result.
 */
package com.mivaria.operate;

import org.json.JSONObject;

public interface JsonCallback {
    void onResult(String eventName, String scope, MemoryCache cache, JSONObject resultJSON);
}
