/*
 * Holds the status code, headers and body of one HTTP exchange. Its getters replace a null header
 * map or body with an empty one, so callers need no null checks.
 */
package com.mivaria.operate;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpResponse {

    public int statusCode;
    public Map<String, List<String>> headers;
    public String body;

    public HttpResponse(int responseCode, Map<String, List<String>> headers, String body) {
        this.statusCode = responseCode;
        this.headers = headers;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map<String, List<String>> getHeaders() {
        return headers == null ? new HashMap<String, List<String>>() : headers;
    }

    public String getBody() {
        return body == null ? "" : body;
    }

    /**
     * Only 302 and 301 count; other 3xx codes such as 303 or 307 return false.
     */
    public boolean isRedirect() {
        return statusCode == HttpURLConnection.HTTP_MOVED_TEMP
                || statusCode == HttpURLConnection.HTTP_MOVED_PERM;
    }
}
