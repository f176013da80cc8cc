/*
 * Builds one trace report. The constructor seeds the key-value JSON with traceKey, the chained
 * with and put methods add fields, and markStart records a start time. send reports the elapsed
 * time and the fields through EventReportRequest.
 */
package com.mivaria.operate;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一键登录事件上报
 */
public class TraceEvent {

    public static final String PRE_LOGIN_TRACE = "pre_login";
    public static final String LOGIN_TRACE = "login";


    public final JSONObject extraJson = new JSONObject();
    public long startTimeMillis;

    public TraceEvent() {
        try {
            extraJson.put("traceKey", "onekey");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public TraceEvent withAction(String action) {
        put("action", action);
        return this;
    }

    public TraceEvent markStart() {
        startTimeMillis = System.currentTimeMillis();
        return this;
    }

    public void send() {
        try {
            final JSONObject eventJson = new JSONObject();
            // tc is the elapsed milliseconds since markStart, as a string. Without markStart the
            // start is 0, so tc equals the current epoch time.
            eventJson.put("tc", String.valueOf(System.currentTimeMillis() - startTimeMillis));
            eventJson.put("kv", extraJson);
            EventReportRequest.report(eventJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public TraceEvent withThirdPartyInfo(String name, String type, String appId) {
        put("p3rdName", name).put("mnType", type).put("appId", appId);
        return this;
    }

    public TraceEvent put(String key, String value) {
        // Entries with an empty or null key, or a null value, are skipped without error. A
        // repeated key overwrites the earlier value.
        if (!TextUtils.isEmpty(key) && value != null) {
            try {
                extraJson.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return this;
    }

}
