/*
 * Collects analytics fields into one shared JSONObject through chained setters, then toJson adds
 * sdk, app and device sections and wraps everything with a timestamp. Setters and toJson all write
 * into the same params object, so a later call with the same key overwrites the earlier value.
 * Each JSONException is printed and swallowed so a chain never breaks part way.
 */
package com.mivaria.operate;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.mivaria.operate.account.onekey.main.MNC;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Device;

import org.json.JSONException;
import org.json.JSONObject;

public class EventBuilder {

    public static final String EVENT_PRE_LOGIN = "pre_login";

    public static final String EVENT_CHECK_PHONE = "check_phone";

    public static final String EVENT_THIRD_LOGIN = "3rd_login";

    public static final String EVENT_CRASH = "crash";

    /**
     * Lowercases the current MNC constant's name and looks it up in MajorTypes, passing "unknown"
     * as the fallback.
     */
    public static String getCarrierName() {
        String mnc = MNC.current().name().toLowerCase();
        return MNC.MajorTypes.opt(mnc, "unknown");
    }

    public final JSONObject params = new JSONObject();

    /**
     * Empty keys and null values are skipped, so a null never replaces a value already stored.
     */
    public EventBuilder putString(String key, String value) {
        if (!TextUtils.isEmpty(key) && value != null) {
            try {
                params.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return this;
    }

    /**
     * A null value is stored as an empty string. A String is parsed as JSON object text, so
     * "{\"a\":1}" nests an object. Any other non-JSONObject value is stored as text, so 42 becomes
     * "42".
     */
    public EventBuilder putValue(String key, Object value) {
        if (value == null) {
            try {
                params.put(key, "");
            } catch (JSONException e) {
                e.printStackTrace();
                try {
                    params.put(key, String.valueOf(value));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        } else {
            try {
                if (value instanceof JSONObject) {
                    params.put(key, value);
                } else if (value instanceof String) {
                    params.put(key, new JSONObject(String.valueOf(value)));
                } else {
                    params.put(key, String.valueOf(value));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Text that is not a JSON object, such as "abc", fails to parse and lands here as
                // a plain string.
                try {
                    params.put(key, String.valueOf(value));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return this;
    }

    public EventBuilder setSubject(String subject) {
        putString("subject", subject);
        return this;
    }

    /**
     * Nests the fields under "p3rdInfo". opKey must be non-null because its bytes are hashed with
     * Md5Util instead of being stored directly.
     */
    public EventBuilder setThirdPartyInfo(String opName, String opVersion, String opKey, String appId) {
        try {
            JSONObject op3rdInfo = new JSONObject()
                    .put("name", opName)
                    .put("version", opVersion)
                    .put("appId", appId)
                    .put("carrier", MNC.mnType(opKey))
                    .put("mnc_prev", String.valueOf(Md5Util.md5(opKey.getBytes())));
            params.put("p3rdInfo", op3rdInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * data is stringified so any payload type fits, and null data becomes "null".
     */
    public EventBuilder setResult(AlResult<?> alResult) {
        try {
            JSONObject result = new JSONObject()
                    .put("code", alResult.code())
                    .put("success", alResult.success())
                    .put("message", alResult.message())
                    .put("data", String.valueOf(alResult.data()));
            params.put("result", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Needs the SDK app context to be set. It returns {"ts": millis, "kv": params}, or an empty
     * object if building the JSON fails.
     */
    public JSONObject toJson() {
        Context context = OperateSdk.getAppContext();
        PackageInfo packageInfo = PackageUtils.getPackageInfo(context.getPackageName());
        try {
            // mnc_now hashes the live MNC value the same way setThirdPartyInfo hashes opKey into
            // mnc_prev, so the two can be compared.
            params.put("sdk", new JSONObject()
                            .put("versionName", "2.9.0")
                            .put("versionCode", 100)
                    )
                    .put("app", new JSONObject()
                            .put("clientId", OneKeyLoginSdk.getInstance().getOperatorName())
                            .put("pkgName", packageInfo.packageName)
                            .put("versionName", packageInfo.versionName)
                            .put("versionCode", packageInfo.versionCode)
                    )
                    .put("device", new JSONObject()
                            .put("platform", "Android")
                            .put("model", Device.MODEL)
                            .put("version", Device.OS_VERSION)
                            .put("apiLevel", Device.SDK_INT)
                            .put("carrier", getCarrierName())
                            .put("mnc_now", String.valueOf(Md5Util.md5(MNC.value().getBytes())))
                    );
            return new JSONObject().put("ts", System.currentTimeMillis()).put("kv", params);
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }
}
