/*
 * The setters chain to build the request. executeSync then opens a new HttpURLConnection, sets the
 * headers in insertion order, writes the body and fills an ApiResponse from the reply. It blocks
 * the calling thread for up to the two timeouts.
 */
package com.mivaria.operate;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A blocking POST of a raw byte body, as the IM endpoints take it.
 */
public class SignedRequest {
    public final String url;
    public final Map<String, String> headers = new LinkedHashMap<>();
    /**
     * If the body is never set, the POST sends an empty body.
     */
    public byte[] body = new byte[0];

    public SignedRequest(String url) {
        this.url = url;
    }

    public SignedRequest setBody(byte[] body) {
        this.body = body;
        return this;
    }

    public SignedRequest addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    /**
     * Any HTTP status is returned in the response; only a 200 reply carries the body.
     */
    public ApiResponse executeSync() {
        ApiResponse response = new ApiResponse();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            OutputStream output = connection.getOutputStream();
            output.write(body);
            output.close();
            int code = connection.getResponseCode();
            // The raw code and its mapped status are recorded before any body is read, so a 404
            // still reports its code.
            response.setResponseCode(code).setStatusCode(HttpExecutor.mapHttpCodeToError(code));
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream input = connection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n = input.read(buffer); n != -1; n = input.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                input.close();
                // Success is set only here. The body is whatever was read until end of stream, and
                // the header's content length is passed alongside it.
                response.setBody(bytes.toByteArray(), connection.getContentLength()).setSuccess(true);
            }
        } catch (Exception e) {
            LogHelper.logException(e, "request %s failed", url);
            // Any exception, from connect to read, replaces the status with 183 and skips the
            // success flag.
            response.setStatusCode(183);
        } finally {
            // Runs on every path, so no connection outlives the call.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }
}
