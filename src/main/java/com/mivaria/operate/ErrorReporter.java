package com.mivaria.operate;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Collects the details of a failure and sends them as an analytics event named by setEvent, e.g.
 * new ErrorReporter().setEvent("operate.action.launch_app").setThrowable(e).report().
 */
public class ErrorReporter {

    private String event;
    private final JSONObject fields = new JSONObject();

    public ErrorReporter setEvent(String event) {
        this.event = event;
        return this;
    }

    public ErrorReporter setCode(int code) {
        return setParam("code", code);
    }

    public ErrorReporter setMessage(String message) {
        return setParam("message", message);
    }

    public ErrorReporter setData(Object data) {
        return setParam("data", String.valueOf(data));
    }

    /**
     * The intent is sent in its URI form.
     */
    public ErrorReporter setIntent(Intent intent) {
        return setParam("intent", intent == null ? null : intent.toUri(0));
    }

    public ErrorReporter setThrowable(Throwable throwable) {
        return setParam("error", String.valueOf(throwable));
    }

    /**
     * The page (usually an activity's simple name) where the failure happened.
     */
    public ErrorReporter setPage(String page) {
        return setParam("page", page);
    }

    public ErrorReporter setParams(Map<String, String> params) {
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                setParam(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    /**
     * A null value leaves the key out.
     */
    public ErrorReporter setParam(String key, Object value) {
        try {
            fields.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public void report() {
        Logger.logErrorFormatAlways("report error %s: %s", event, fields);
        EventReporter.reportEventWithParams(event, fields.toString());
    }
}
