/*
 * Runs a RequestBuilder's HTTP request through HttpURLConnection and turns the outcome into an
 * ApiResponse. It opens the connection through the request's method and maps the response code to
 * an internal status, where 0 means success. It reports the raw code to RequestHelper's sender and
 * copies the headers. If a body is expected, it reads the body into memory and decrypts it through
 * RequestHelper. Exceptions are turned into status codes as well: unknown host gives 184, timeout
 * 187, and any other I/O error 185.
 */
package com.mivaria.operate;

import com.mivaria.operate.support.network.Method;
import com.mivaria.operate.support.network.RequestBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpExecutor {
    /**
     * A 16 KiB buffer, used for each read of the response stream.
     */
    public static final int BUFFER_SIZE = 16 * 1024;

    public ApiResponse execute(RequestBuilder request) {
        request.logRequest();
        HttpURLConnection connection = null;
        try {
            // If opening fails, the exception is swallowed and connection stays null, which gives
            // status 184, the same code as an unknown host.
            connection = request.method.openConnection(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (connection == null) {
            return new ApiResponse()
                    .setStatusCode(184);
        }
        ApiResponse result = new ApiResponse();
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        try {
            int responseCode = connection.getResponseCode();
            int statusCode = mapHttpCodeToError(responseCode);
            // Every response code that reaches this point is reported, including 4xx and 5xx
            // codes.
            RequestHelper.getSender().reportSuccess(request.url, responseCode);
            if (statusCode == 0) {
                Map<String, String> headers = new HashMap<>();
                Map<String, List<String>> rawHeaders = connection.getHeaderFields();
                for (Map.Entry<String, List<String>> entry : rawHeaders.entrySet()) {
                    String key = entry.getKey();
                    // HttpURLConnection lists the status line under a null key, so it is skipped.
                    // Only the first value of a header that has several values is kept.
                    if (key == null) continue;
                    headers.put(key, entry.getValue().get(0));
                }
                result.setHeaders(headers).setResponseCode(responseCode);
                // HEAD requests and 1xx, 204 and 304 responses carry no body, so success is
                // returned without opening a stream.
                if (!shouldReadBody(request.method.value(), responseCode)) {
                    result.setStatusCode(0);
                    result.setSuccess(true);
                    result.logResponse();
                    return result;
                }
                // A null stream, meaning neither the normal nor the error stream was available,
                // gives status 183.
                inputStream = openInputStream(connection);
                if (inputStream == null) {
                    return result.setStatusCode(183);
                }
                outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[BUFFER_SIZE];
                int count;
                while ((count = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, count);
                }
                // Both the decrypt call and setBody take the raw bytes after the whole stream has
                // been read. The Content-Length header value is passed along, and it can be -1
                // when the header is absent.
                result.setBody(RequestHelper.decrypt(request.url, outputStream.toByteArray()), connection.getContentLength())
                        .setSuccess(true);
            } else {
                // This return happens inside the try, so the finally block still disconnects, but
                // logResponse is not called on this path.
                return result.setStatusCode(statusCode)
                        .setResponseCode(responseCode);
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
            result.setStatusCode(184);
        } catch (java.net.SocketTimeoutException e) {
            e.printStackTrace();
            result.setStatusCode(187);
        } catch (IOException e) {
            e.printStackTrace();
            result.setStatusCode(185);
        } finally {
            // connection is never null here, because the null case returned before the try. Any
            // failure while closing is printed and then ignored.
            try {
                if (inputStream != null) inputStream.close();
                connection.disconnect();
                if (outputStream != null) outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        result.logResponse();
        return result;
    }

    /**
     * getInputStream throws for error responses, so the error stream is returned instead. That
     * stream can be null.
     */
    public final InputStream openInputStream(HttpURLConnection connection) {
        InputStream inputStream;
        try {
            inputStream = connection.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            inputStream = connection.getErrorStream();
        }
        return inputStream;
    }

    public static final int HTTP_CONTINUE = 100;

    /**
     * -1, meaning no valid HTTP response, maps to 183. 401 and 403 map to 181. Other 4xx and all
     * 5xx codes map to 182. Everything else maps to 0, including 1xx to 3xx and codes above 599.
     * For example, 404 gives 182 and 302 gives 0.
     */
    public static int mapHttpCodeToError(int code) {
        int error;
        if (code == -1) {
            error = 183;
        } else if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
            error = 181;
        } else if (code >= HttpURLConnection.HTTP_BAD_REQUEST && code <= 499) {
            error = 182;
        } else if (code >= HttpURLConnection.HTTP_INTERNAL_ERROR && code <= 599) {
            error = 182;
        } else {
            error = 0;
        }
        return error;
    }

    /**
     * For example, GET with 200 gives true, while GET with 204 or HEAD with 200 gives false.
     */
    public static boolean shouldReadBody(int method, int responseCode) {
        return method != Method.HEAD.value()
                && !(HTTP_CONTINUE <= responseCode && responseCode < 200)
                && responseCode != HttpURLConnection.HTTP_NO_CONTENT
                && responseCode != HttpURLConnection.HTTP_NOT_MODIFIED;
    }
}
