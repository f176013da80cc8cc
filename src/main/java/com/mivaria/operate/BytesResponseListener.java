/*
 * Callback that receives a URL, its response headers and the raw body bytes.
 */
package com.mivaria.operate;

import java.util.Map;

public interface BytesResponseListener {
    void onResponse(String url, Map<String, String> headers, byte[] body);
}
