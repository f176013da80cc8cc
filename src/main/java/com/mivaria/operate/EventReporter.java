/*
 * Sends analytics events to the statistics click URL. Each report method fills a JSONObject from
 * state kept on EventTracker and passes its string form to reportEventWithParams, which parses it
 * back and stamps TIMELINE with the current time in milliseconds. sendEvent then starts from
 * AppComponents' common parameters, flattens the JSON into them, sets "event" to the event name
 * and fires a GET request.
 */
package com.mivaria.operate;

import android.text.TextUtils;

import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.network.RequestBuilder;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EventReporter {

    public static final String SECRET_KEY = "YOUR_SECRET_KEY";

    public static final String TOAST_OPEN_KEY = "key_set_toast_open";

    public static final String REFERRER_KEY = "referrer";

    public static final String ELEMENT_NAME_KEY = "element_name";

    public static final String ELEMENT_CONTENT_KEY = "element_content";

    public static void reportEvent(String cmd) {
        // The empty params string leaves TIMELINE as the only field in the payload.
        reportEventWithParams(cmd, "");
    }

    public static void reportExposureWeihuDialog() {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("item_name", ((EventTracker.EventArgs) null).popupTitle);
            jsonObject.put("item_type", ((EventTracker.EventArgs) null).popupEventId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        reportEventWithParams("exposure_weihu_dialog", jsonObject.toString());
    }

    public static void reportClickLaunchAdDialog() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("item_id", ((EventTracker.EventArgs) null).adId);
            jsonObject.put("item_name", ((EventTracker.EventArgs) null).adTitle);
            jsonObject.put("item_type", ((EventTracker.EventArgs) null).adJumpTo);
            jsonObject.put("things_type", ((EventTracker.EventArgs) null).launchAdThingsType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        reportEventWithParams("click_launch_ad_dialog", jsonObject.toString());
    }

    public static void reportExposureLaunchAdDialog() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("item_id", ((EventTracker.EventArgs) null).adId);
            jsonObject.put("item_name", ((EventTracker.EventArgs) null).adTitle);
            jsonObject.put("item_type", ((EventTracker.EventArgs) null).adJumpTo);
            jsonObject.put("things_type", ((EventTracker.EventArgs) null).launchAdThingsType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        reportEventWithParams("exposure_launch_ad_dialog", jsonObject.toString());
    }

    public static void reportClickExitDialog() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("item_id", ((EventTracker.EventArgs) null).popupId);
            jsonObject.put("item_name", ((EventTracker.EventArgs) null).popupTitle);
            jsonObject.put("element_name", ((EventTracker.EventArgs) null).elementId);
            jsonObject.put("element_content", ((EventTracker.EventArgs) null).eventId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        reportEventWithParams("click_exit_dialog", jsonObject.toString());
    }

    public static void reportExposureExitDialog() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("item_id", ((EventTracker.EventArgs) null).popupId);
            jsonObject.put("item_name", ((EventTracker.EventArgs) null).popupTitle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        reportEventWithParams("exposure_exit_dialog", jsonObject.toString());
    }

    public static void reportDownloadAppPopupClick() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("referrer", ((EventTracker.EventArgs) null).downloadPopupReferrer);
            jsonObject.put("element_name", ((EventTracker.EventArgs) null).downloadPopupElementName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        reportEventWithParams("download_app_popup_click", jsonObject.toString());
    }

    public static void reportDownloadAppPopupExposure() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("referrer", ((EventTracker.EventArgs) null).downloadPopupReferrer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        reportEventWithParams("download_app_popup_exposure", jsonObject.toString());
    }

    public static void reportGameUpdatePopupClick() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Update type and target travel under the generic referrer and element_name keys.
            jsonObject.put("referrer", ((EventTracker.EventArgs) null).updateType);
            jsonObject.put("element_name", ((EventTracker.EventArgs) null).target);
        } catch (Exception e) {
            e.printStackTrace();
        }
        reportEventWithParams("game_update_popup_click", jsonObject.toString());
    }

    public static void reportGameUpdatePopupExposure() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("referrer", ((EventTracker.EventArgs) null).updateType);
            jsonObject.put("item_type", ((EventTracker.EventArgs) null).updateItemType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        reportEventWithParams("game_update_popup_exsopure", jsonObject.toString());
    }

    public static void reportClickCouponDialog() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Coupon fields come from EventTracker.Params rather than EventArgs.
            jsonObject.put("coupon_ids", EventTracker.Params.couponIds);
            jsonObject.put("coupon_num", EventTracker.Params.couponCount);
            jsonObject.put("button_type", EventTracker.Params.couponVerb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        reportEventWithParams("click_coupon_dialog", jsonObject.toString());
    }

    public static void reportOpenBall() {
        JSONObject jsonObject = new JSONObject();
        try {
            // element_name is sent as an empty string, so only element_content varies between
            // sends.
            jsonObject.put("element_name", "");
            jsonObject.put("element_content", EventTracker.Params.ballText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        reportEventWithParams("open_ball", jsonObject.toString());
    }

    public static void reportExposureBall() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("element_name", "");
            jsonObject.put("element_content", EventTracker.Params.ballText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        reportEventWithParams("exposure_ball", jsonObject.toString());
    }

    public static void reportAccountPopupClick() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("element_name", ((EventTracker.EventArgs) null).actionId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        reportEventWithParams("account_popup_click", jsonObject.toString());
    }

    public static void reportAccountStreamerClick() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("element_name", EventTracker.Referrer.switchEvent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        reportEventWithParams("account_streamer_click", jsonObject.toString());
    }

    public static void reportLoginSuccess() {
        JSONObject jsonObject = new JSONObject();
        // Defaults to the EventArgs eventId. A non-empty EventTracker.Event.loginEventId overrides
        // it and is then cleared to "", so the override applies to one login_success report only.
        String referrer = ((EventTracker.EventArgs) null).eventId;

        try {
            if (!TextUtils.isEmpty(EventTracker.Event.loginEventId)) {
                referrer = EventTracker.Event.loginEventId;
                EventTracker.Event.loginEventId = "";
            }

            jsonObject.put("referrer", referrer);
        } catch (Exception e) {
            e.printStackTrace();
        }

        reportEventWithParams("login_success", jsonObject.toString());
    }

    public static void reportLoginAccount() {
        JSONObject jsonObject = new JSONObject();
        // Same one-shot override as login_success, using loginAccountEventId over the
        // Referrer.loginEvent default.
        String referrer = EventTracker.Referrer.loginEvent;

        try {
            if (!TextUtils.isEmpty(EventTracker.Event.loginAccountEventId)) {
                referrer = EventTracker.Event.loginAccountEventId;
                EventTracker.Event.loginAccountEventId = "";
            }

            jsonObject.put("referrer", referrer);
        } catch (Exception e) {
            e.printStackTrace();
        }

        reportEventWithParams("login_account", jsonObject.toString());
    }

    public static void reportPolicyPopupClick() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("referrer", ((EventTracker.EventArgs) null).eventIdPolicy);
            jsonObject.put("element_name", ((EventTracker.EventArgs) null).eventName);
            // Here the send is inside the try, so a JSONException from either put means no event
            // is sent.
            reportEventWithParams("policy_popup_click", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public static void reportLoginPopupClick() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("element_name", EventTracker.EventArgs.Current.buttonId);
            jsonObject.put("referrer", EventTracker.EventArgs.Current.defaultLoginType);
            jsonObject.put("element_content", EventTracker.EventArgs.Current.currentLoginType);
            // As with policy_popup_click, a failing put skips the send.
            reportEventWithParams("login_popup_click", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public static void reportEventWithParams(String eventName, String params) {
        try {
            JSONObject jsonObject = new JSONObject();
            // Null or empty params start from an empty object. Params that are not valid JSON
            // throw into the catch, and the event is dropped.
            if (!TextUtils.isEmpty(params)) {
                jsonObject = new JSONObject(params);
            }

            // Put last, so it replaces any TIMELINE key already in params.
            jsonObject.put("TIMELINE", System.currentTimeMillis());
            sendEvent(eventName, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendEvent(String cmd, JSONObject jsonObject) {
        ChainedMap<String, String> params = AppComponents.getInstance().getCommonParams();
        // The JSON keys go into the common parameter map, so a JSON key with the same name
        // replaces a common parameter.
        mergeJsonParams(jsonObject, params);
        // Put after the merge, so "event" holds cmd even when the JSON carried its own "event"
        // key.
        params.put("event", cmd);
        // Started with executeAndForget; nothing about the request's outcome comes back to the
        // caller.
        RequestBuilder.get().setUrl(AppComponents.getInstance().getConfig().statistics.clickUrl).addQueryParams(params).executeAndForget();
    }

    // Nested JSON objects are flattened into the same parameter map
    public static void mergeJsonParams(JSONObject jsonObject, Map<String, String> params) {
        if (jsonObject.length() > 0) {
            Iterator iterator = jsonObject.keys();

            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                // optString gives a nested object's JSON text. For {"a":"1","b":{"c":"2"}} the
                // result is a=1 and c=2, with no b.
                String value = jsonObject.optString(key);
                // A plain string containing "{" is also tried as JSON; if it fails to parse, that
                // key is dropped after the stack trace.
                if (value.contains("{")) {
                    try {
                        mergeJsonParams(new JSONObject(value), params);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A later key overwrites an earlier one of the same name, nested keys
                    // included.
                    params.put(key, value);
                }
            }
        }

    }

}
