/*
 * Stand-in for China Telecom's one-key sign-in SDK (outside code that no registry serves), with only
 * the members the SDK calls. It is a sign-in service stand-in, not the carrier: pre-login answers,
 * for a China Telecom SIM (operator 46003, 46005, 46011), the SIM's line number masked and an
 * expiry; any other SIM gets result -1. The auth page (AuthActivity) is built from the layout and
 * view ids handed over; its login answers the access code "ct-" + line number, which the backend
 * stand-in's passport-tianyi accepts, and an auth code of the app id given to init.
 */
package cn.com.chinatelecom.account.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.api.TraceLogger;
import cn.com.chinatelecom.account.sdk.ui.AuthActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class CtAuth {
    private static final CtAuth INSTANCE = new CtAuth();

    public Context context;
    public String appId;
    public AuthPageConfig pageConfig;
    public AuthViewConfig viewConfig;
    public ResultListener authListener;
    public AuthActivity authActivity;

    public static CtAuth getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId, String appSecret, TraceLogger logger) {
        this.context = context.getApplicationContext();
        this.appId = appId;
    }

    public void requestPreLogin(CtSetting setting, final ResultListener listener) {
        final String json = answer(false);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(json);
            }
        });
    }

    public void openAuthActivity(Activity activity, AuthPageConfig pageConfig, AuthViewConfig viewConfig,
                                 ResultListener listener) {
        this.pageConfig = pageConfig;
        this.viewConfig = viewConfig;
        this.authListener = listener;
        activity.startActivity(new Intent(activity, AuthActivity.class));
    }

    public void finishAuthActivity() {
        if (authActivity != null) {
            authActivity.finish();
            authActivity = null;
        }
    }

    /** The pre-login answer, or with login the auth page's answer. */
    public String answer(boolean login) {
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = telephony.getSimOperator();
            if (!"46003".equals(operator) && !"46005".equals(operator) && !"46011".equals(operator)) {
                return new JSONObject().put("result", -1).put("msg", "not a China Telecom SIM").toString();
            }
            String number = telephony.getLine1Number();
            JSONObject data = new JSONObject().put("operatorType", "CT")
                    .put("number", mask(number))
                    .put("expiredTime", System.currentTimeMillis() + 3600 * 1000L);
            if (login) {
                data.put("accessCode", "ct-" + number).put("authCode", appId);
            } else {
                data.put("accessCode", "pre-" + mask(number));
            }
            return new JSONObject().put("result", 0).put("msg", "success").put("data", data).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String mask(String number) {
        return number == null || number.length() < 7 ? "" : number.substring(0, 3) + "****" + number.substring(number.length() - 4);
    }
}
