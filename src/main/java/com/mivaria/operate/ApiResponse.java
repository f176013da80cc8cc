/*
 * Holds one network response (status code, response code, success flag, headers and raw body),
 * filled through chained setters, and turns it into text, JSON or a typed result. getBodyString
 * decodes the body with the charset named in the Content-Type header. getJsonBody parses that text
 * only while the success flag is set. parseAs hands the JSON and responseCode to parseResponse,
 * which wraps a ResponseParser created by reflection in an AlResult. getMessage maps statusCode to
 * a localized string through ERROR_MESSAGES.
 */
package com.mivaria.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse
{

    /**
     * Maps status codes to string resource ids, which are looked up by name when the class
     * initialises; getMessage uses the thee_network_error_normal string for any code not listed
     * here.
     */
    public static final ChainedMap<Integer, Integer> ERROR_MESSAGES = new ChainedMap<Integer, Integer>()
            .chain(181, ResUtil.getStringResId("thee_network_error_auth_failure"))
            .chain(182, ResUtil.getStringResId("thee_network_error_client"))
            .chain(184, ResUtil.getStringResId("thee_network_error_no_connection"))
            .chain(183, ResUtil.getStringResId("thee_network_error_network"))
            .chain(185, ResUtil.getStringResId("thee_network_error_parse"))
            .chain(186, ResUtil.getStringResId("thee_network_error_server"))
            .chain(187, ResUtil.getStringResId("thee_network_error_timeout"));

    /**
     * Read by getMessage, logResponse and toString, while parseAs uses responseCode instead.
     */
    public int statusCode;
    public int responseCode;
    /**
     * Gates getJsonBody: while false the body is never parsed, and parseAs passes a null JSON
     * object on.
     */
    public boolean success = false;
    public Map<String, String> headers;
    public long contentLength = 0; // -1 if unknown.
    public byte[] body = new byte[0];

    /**
     * A null parser or null json gives failure code 188. When parser.isSuccess accepts the code
     * and JSON, the AlResult carries the JSON "code" (0 when absent), its "message" (default
     * "success") and the parsed parser.
     */
    public static <T extends ResponseParser> AlResult<T> parseResponse(int code, JSONObject json, Class<T> clazz)
    {
        T parser = ReflectUtils.newInstance(clazz);
        if (parser != null && json != null) {
            if (parser.isSuccess(code, json)) {
                JSONObject realData = json.optJSONObject("result");
                // A missing or non-object "result" means the parser receives the whole response
                // JSON.
                if (realData == null) {
                    realData = json;
                }

                parser.parse(realData);
                String msg = json.optString("message", "success");
                return new AlResult<>(json.optInt("code"), true, msg, parser);
            } else {
                String message = json.optString("message", ResUtil.getStringById(ResUtil.getStringResId("thee_network_error_normal")));
                int errorCode;
                // isNull is true both for a missing key and for a JSON null, so either case gives
                // 188 rather than optInt's 0.
                if (json.isNull("code")) {
                    errorCode = 188;
                } else {
                    errorCode = json.optInt("code");
                }

                return new AlResult<>(errorCode, false, message);
            }
        } else {
            return new AlResult<>(188, false, ResUtil.getStringResId("thee_network_error_parse"));
        }
    }

    /**
     *  setters
     */
    public ApiResponse setStatusCode(int statusCode)
    {
        this.statusCode = statusCode;
        return this;
    }

    public ApiResponse setResponseCode(int code)
    {
        this.responseCode = code;
        return this;
    }

    public ApiResponse setSuccess(boolean success)
    {
        this.success = success;
        return this;
    }

    public ApiResponse setHeaders(Map<String, String> headers)
    {
        this.headers = headers;
        return this;
    }

    /**
     * length is stored as given; pass -1 when unknown so that getContentLength falls back to
     * body.length.
     */
    public ApiResponse setBody(byte[] body, long length)
    {

        this.body = body;
        this.contentLength = length;

        return this;
    }


    /**
     * 外部getters
     */
    public final int getStatusCode()
    {
        return this.statusCode;
    }

    public int getResponseCode()
    {
        return this.responseCode;
    }

    public boolean isSuccess()
    {
        return success;
    }

    public String getMessage()
    {
        // Status 0 always reads as "success"; any other status is resolved through OperateSdk's
        // application context.
        if (this.statusCode == 0) {
            return "success";
        } else {
            int resId = ERROR_MESSAGES.opt(this.statusCode, ResUtil.getStringResId("thee_network_error_normal"));
            return OperateSdk.getAppContext().getString(resId);
        }
    }

    public final Map<String, String> getHeaders()
    {
        return this.headers;
    }

    public final long getContentLength()
    {
        // For example, contentLength -1 with a 512-byte body gives 512; any other stored value, 0
        // included, is returned unchanged.
        return this.contentLength == -1L ? (long) this.body.length : this.contentLength;
    }

    public final byte[] getBody()
    {
        return this.body;
    }

    public String getBodyString()
    {
        try {
            byte[] data = this.body != null ? this.body : null;
            if (data == null) {
                return null;
            }
            // A charset name the platform does not support lands in the catch and yields null.
            return new String(data, this.getCharset());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    public JSONObject getJsonBody()
    {
        // Null comes back for a failed response and also for a body that is not valid JSON.
        if (isSuccess()) {
            try {
                return new JSONObject(getBodyString());
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }


    public <T extends ResponseParser> AlResult<T> parseAs(Class<T> clazz)
    {
        // Passes responseCode, not statusCode, to the parser's success check.
        return ApiResponse.parseResponse(this.responseCode, this.getJsonBody(), clazz);
    }

    public String getCharset()
    {
        // For "application/json; charset=GBK" the split gives "application/json" and "
        // charset=GBK"; trimming and splitting on "=" gives "GBK". Without a charset parameter the
        // result is "UTF-8".
        String contentType = this.getContentType();
        if (contentType != null && !TextUtils.isEmpty(contentType)) {
            String[] params = contentType.split(";", 0);

            // Index 0 is the media type, so parameters start at 1. The name match is exact and
            // case-sensitive, and the first charset found wins.
            for (int i = 1; i < params.length; ++i) {
                String[] value = params[i].trim().split("=", 0);
                if (value.length == 2 && value[0].equals("charset")) {
                    return value[1];
                }
            }
        }

        return "UTF-8";
    }


    public final String getContentType()
    {
        // Gives "" rather than null, so callers such as logResponse can call contains directly.
        // The key is looked up exactly as "Content-Type".
        if (this.headers != null) {
            String contentType = this.headers.get("Content-Type");
            if (!TextUtils.isEmpty(contentType)) {
                return contentType;
            }
        }

        return "";
    }

    public void logResponse()
    {
        // Image bodies are binary, so only their lengths are logged; other types also log
        // getBodyString.
        if (getContentType().contains("image")) {
            Logger.logDebugFormat("\nResponse: %s, \n\tContent-length: %s(%s) \n\tHeaders:%s",
                    new Object[]{this.statusCode, this.contentLength, this.body.length, this.headers});
        } else {
            Logger.logDebugFormat("\nResponse: %s, \n\tContent-length: %s(%s) \n\tHeaders:%s \n\tBody: %s",
                    new Object[]{this.statusCode, this.contentLength, this.body.length, this.headers, this.getBodyString()});
        }

    }

    @Override
    @NonNull
    public String toString()
    {
        return "Response{mStatusCode=" + statusCode + ", mHeaders=" + headers + ", mContentLength=" + contentLength + '}';
    }
}
