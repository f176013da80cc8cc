/*
 * Holds the SDK's process-wide configuration in static fields. init copies an InitOptions builder
 * into them, initializes OperateSdk and sets the environment, and getters and setters let other
 * code read or change the values later. The static block initializes the logger as soon as the
 * class loads, before any init call.
 */
package com.mivaria.operate;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.mivaria.operate.im.port.api.Env;

public class SdkEntry {
    /**
     * Null until init or setAppContext runs; HeartbeatThread reads it to get the main looper.
     */
    public static Context appContext;
    public static final String EMPTY = "";
    public static String appId = EMPTY;
    public static String appSecret = EMPTY;
    public static String uid = EMPTY;
    public static String token = EMPTY;
    public static String extra = EMPTY;
    public static String sessionTag = EMPTY;
    public static String region = EMPTY;
    public static final ImServiceController helper = new ImServiceController();

    static {
        OperateSdk.initLogger("operate", "debug");
    }

    public static void init(InitOptions options) {
        Logger.logDebugFormat("init im with options: %s", options);

        OperateSdk.init(new OperateSdk.Options(options.getContext())
                .setDebuggable(options.isDebuggable())
                .setSdkBuildType("debug"));

        appId = options.getAppId();
        appSecret = options.getAppSecret();
        uid = options.getUid();
        token = options.getToken();
        extra = options.getExtra();

        // Env.valueOf needs env to match an Env constant name exactly: null throws
        // NullPointerException and an unknown name throws IllegalArgumentException, after the ids
        // and tokens above are already assigned but before appContext is.
        EnvironmentSetter.setEnv(Env.valueOf(options.getEnv()));

        appContext = options.getContext();
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * True only when a context exists but appId, appSecret and extra are all empty or null; a
     * missing context gives false.
     */
    public static boolean isUnconfigured() {
        return appContext != null && TextUtils.isEmpty(appSecret) && TextUtils.isEmpty(appId) && TextUtils.isEmpty(extra);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getAppSecret() {
        return appSecret;
    }

    public static String getRegion() {
        return region;
    }

    public static String getUid() {
        return uid;
    }

    public static String getSessionTag() {
        // Turns a null tag into the empty string so callers never receive null.
        if (TextUtils.isEmpty(sessionTag)) sessionTag = EMPTY;
        return sessionTag;
    }

    public static ImServiceController getHelper() {
        return helper;
    }

    public static String getExtra() {
        // Applies the same null-to-empty step as getSessionTag.
        if (TextUtils.isEmpty(extra)) extra = EMPTY;
        return extra;
    }

    public static void setRegion(String r) {
        region = r;
    }

    public static void setSessionTag(String tag) {
        sessionTag = tag;
    }

    public static String getToken() {
        return token;
    }

    public static void setExtra(String e) {
        extra = e;
    }

    public static void setUidAndToken(String userId, String t) {
        uid = userId;
        token = t;
    }

    /**
     * Identifies the reporting process in logs and receipts, e.g. "1234:push".
     */
    public static String getClientInfo() {
        return OperateSdk.getProcessKey();
    }

    public static long currentTimeSeconds() {
        // Integer division truncates, so 1999 ms gives 1 second.
        return System.currentTimeMillis() / 1000L;
    }

    public static class InitOptions {
        public final Context context;
        public String appId;
        public String appSecret;
        /**
         * uid, token and extra default to empty, while appId, appSecret and env stay null until
         * set.
         */
        public String uid = EMPTY;
        public String token = EMPTY;
        public String extra = EMPTY;
        public String env;

        public InitOptions(Context ctx) {
            // Keeps the application context, so passing an activity does not hold on to the
            // activity.
            this.context = ctx.getApplicationContext();
        }

        public boolean debuggable = false;

        public InitOptions setDebuggable(boolean e) {
            debuggable = e;
            return this;
        }

        public InitOptions setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public InitOptions setAppSecret(String appSecret) {
            this.appSecret = appSecret;
            return this;
        }

        public InitOptions setUidAndToken(String u, String t) {
            uid = u;
            token = t;
            return this;
        }

        public InitOptions setExtra(String e) {
            extra = e;
            return this;
        }

        public InitOptions setEnv(String e) {
            env = e;
            return this;
        }

        public String getEnv() {
            return env;
        }

        public String getAppId() {
            return appId;
        }

        public Context getContext() {
            return context;
        }

        public String getAppSecret() {
            return appSecret;
        }

        public String getUid() {
            return uid;
        }

        public String getToken() {
            return token;
        }

        public String getExtra() {
            return extra;
        }

        public boolean isDebuggable() {
            return debuggable;
        }

        /**
         * uid, token and env are not checked; only appId, appSecret and extra must be non-empty.
         */
        public boolean isValid() {
            return !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appSecret) && !TextUtils.isEmpty(extra);
        }

        @NonNull
        @Override
        public String toString() {
            // secrets are masked, this text ends up in the log
            return "Options{" +
                    "ctx=" + context +
                    ", appId='" + appId + '\'' +
                    ", appSecret='" + (TextUtils.isEmpty(appSecret) ? "" : "***") + '\'' +
                    ", uid='" + uid + '\'' +
                    ", token='" + (TextUtils.isEmpty(token) ? "" : "***") + '\'' +
                    ", env='" + env + '\'' +
                    ", debuggable=" + debuggable +
                    '}';
        }
    }
}
