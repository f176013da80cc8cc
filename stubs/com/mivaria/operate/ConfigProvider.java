/*
 * Stand-in for China Mobile's one-key sign-in SDK entry (its auth helper; outside code that no
 * registry serves) under the name the SDK code gives it, with only the members it calls. It is a
 * sign-in service stand-in, not the carrier: preLogin answers, for a SIM of a Chinese carrier
 * (operator 460xx), resultCode 0 with the line number masked and scripExpiresIn in ms; any other
 * SIM gets resultCode 80104. requestAuth opens GenLoginAuthActivity, reports "200087" (shown) to
 * the activity listener, and its login answers the token "cm-" + line number, which the backend
 * stand-in's passport-cmcc accepts.
 */
package com.mivaria.operate;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.cmic.gen.sdk.view.GenLoginAuthActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigProvider {
    private static ConfigProvider instance;

    public final Context context;
    public ActivityStartListener activityListener;
    public JsonResultListener authListener;
    public int authRequestCode;
    public UiConfig uiConfig = new UiConfig.Builder().build();
    public GenLoginAuthActivity authActivity;

    private ConfigProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ConfigProvider getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigProvider(context);
        }
        return instance;
    }

    public static ConfigProvider of(Context context) {
        return getInstance(context);
    }

    public void preLogin(String appId, String appKey, final JsonResultListener listener, final int requestCode) {
        final JSONObject json = answer(false);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(requestCode, json);
            }
        });
    }

    public void requestAuth(String appId, String appKey, JsonResultListener listener, int requestCode) {
        this.authListener = listener;
        this.authRequestCode = requestCode;
        Intent intent = new Intent(context, GenLoginAuthActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void setActivityListener(ActivityStartListener listener) {
        this.activityListener = listener;
    }

    public void setUiConfig(UiConfig uiConfig) {
        this.uiConfig = uiConfig;
    }

    public UiConfig getUiConfig() {
        return uiConfig;
    }

    public void close() {
        if (authActivity != null) {
            authActivity.finish();
            authActivity = null;
        }
    }

    /** The pre-login answer, or with auth the auth page's answer. */
    public JSONObject answer(boolean auth) {
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = telephony.getSimOperator();
            if (operator == null || !operator.startsWith("460")) {
                return new JSONObject().put("resultCode", 80104).put("desc", "no China SIM");
            }
            String number = telephony.getLine1Number();
            JSONObject json = new JSONObject().put("resultCode", 0).put("desc", "success");
            if (auth) {
                return json.put("token", "cm-" + number);
            }
            return json.put("operatorType", "CM").put("scripExpiresIn", 120000)
                    .put("securityphone", number.substring(0, 3) + "****" + number.substring(number.length() - 4));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
