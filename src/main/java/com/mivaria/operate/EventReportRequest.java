/*
 * Sends batches of JSON event messages to a fixed tracking endpoint as a Volley POST request and
 * only logs the reply. report nests the messages under the current transaction id and queues the
 * request. Volley then calls getHeaders and getBody to build it, parseNetworkResponse to decode
 * the reply into a string, and deliverResponse, which only writes debug logs. Failures are printed
 * and not retried here.
 */
package com.mivaria.operate;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventReportRequest extends Request<String> {

    public static final String ENCODING = "utf-8";

    public static final String REPORT_URL = "https://stat.sdk.example/trace/com.mivaria.qlogin/1.0/android/";

    public final JSONObject payload;

    public static void report(JSONObject... msgs) {
        try {
            // Messages keep their argument order; with no arguments an empty array is still sent.
            JSONArray array = new JSONArray();
            for (int i = 0; i < msgs.length; i++)
                array.put(i, msgs[i]);

            // The resulting shape is {"Msgs": {transaction id: {"onekey_report": [messages]}}}.
            JSONObject body = new JSONObject()
                    .put("Msgs", new JSONObject()
                            .put(OneKeyLoginSdk.getInstance().getTransactionId(),
                                    new JSONObject().put("onekey_report", array)));

            RequestHelper.addRequest(new EventReportRequest(body));
        } catch (JSONException e) {
            // A JSON build error drops the whole batch, and nothing is queued.
            e.printStackTrace();
        }
    }

    public EventReportRequest(JSONObject payload) {
        // Errors are only printed, with no retry and no callback to the caller.
        super(Method.POST, REPORT_URL, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });

        this.payload = payload;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("User-Agent", DefaultHeaders.getUserAgent());
        return headers;
    }

    @Override
    public Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // Uses the charset named in the response headers; if the runtime doesn't support it,
            // the platform default charset is used instead.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }

        // The parsed string carries Volley cache metadata derived from the response headers.
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public void deliverResponse(String response) {
        Logger.logDebugFormat("****** [report event] %s", REPORT_URL);
        Logger.logDebugFormat("****** [report event] %s", String.valueOf(payload));
        Logger.logDebugFormat("****** [report event] %s", response);
    }

    @Override
    public byte[] getBody() {
        try {
            JSONObject jsonBody = payload;
            // A null payload gives no body; otherwise the JSON text is encoded in UTF-8 to match
            // the JSON content type header.
            return jsonBody == null ? null : jsonBody.toString().getBytes(ENCODING);
        } catch (UnsupportedEncodingException e) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", payload, ENCODING);
            return null;
        }
    }

}
