/*
 * Turns a server JSON config response into typed, per-feature sections. parse takes the game id
 * from the global TheeOperate options, then builds each section from a named sub-object of the
 * response. Each section constructor fetches its object through getObject, which gives an empty
 * JSONObject when the key is absent. A missing section therefore yields empty strings, false, zero
 * or the class's own defaults, never a null section. Integer flags count as true only when equal
 * to 1, except captcha_switch. isSuccess decides whether the response is accepted before parse is
 * used.
 */
package com.mivaria.operate;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.mivaria.operate.api.TheeOperate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OperateConfig implements ResponseParser {
    public String gameId;
    public BasicConfig basic;
    public StatisticsConfig statistics;
    public MaintainConfig maintain;
    public UpdateConfig update;
    public LoginConfig login;
    public ProtectConfig protect;
    public AssistConfig assist;
    public PayConfig pay;
    public CustomerConfig customer;
    public CouponConfig coupon;
    public FcmConfig fcm;
    public GameContentConfig gameContent;
    public OperateSwitches operate;
    public HealthConfig health;
    public ErrorConfig system;
    public ImConfig im;

    /**
     * Never returns null. A null source, a missing key, or a value that is not a JSON object all
     * produce a fresh empty JSONObject.
     */
    @NonNull
    public static JSONObject optObject(@Nullable JSONObject d, String key) {
        if (d == null) {
            return new JSONObject();
        }

        final JSONObject object = d.optJSONObject(key);

        if (object != null) {
            return object;
        }

        return new JSONObject();
    }

    /**
     * Used by every section constructor. For example, getObject(null, "im") and getObject({"im":
     * 5}, "im") both return {}, because optJSONObject gives null for a non-object value.
     */
    public static JSONObject getObject(final JSONObject d, final String key) {
        if (d == null) {
            return new JSONObject();
        }

        final JSONObject object = d.optJSONObject(key);

        if (object != null) {
            return object;
        }

        return new JSONObject();
    }

    @Override
    public boolean isSuccess(int code, JSONObject data) {
        // The status code is ignored. Acceptance depends only on JsonChecker's not-empty rule for
        // the "result" entry.
        return new JsonChecker()
                .addNotEmpty("result")
                .validate(data);
    }

    @Override
    public void parse(JSONObject data) {
        // gameId comes from the SDK's configured options, not from the response.
        gameId = TheeOperate.getOptions().getGameId();
        basic = new BasicConfig(data, "basic");
        statistics = new StatisticsConfig(data, "statistics");
        maintain = new MaintainConfig(data, "maintain");
        update = new UpdateConfig(data, "update");
        login = new LoginConfig(data, "login");
        protect = new ProtectConfig(data, "protect");
        assist = new AssistConfig(data, "assist");
        // The game-content section is read from the "box" key.
        gameContent = new GameContentConfig(data, "box");
        pay = new PayConfig(data, "pay");
        operate = new OperateSwitches(data, "operate");
        customer = new CustomerConfig(data, "customer");
        coupon = new CouponConfig(data, "coupon");
        fcm = new FcmConfig(data, "fcm");
        health = new HealthConfig(data, "health");
        system = new ErrorConfig(data, "system");
        im = new ImConfig(data, "im");
    }

    @NonNull
    @Override
    public String toString() {
        return "ConfigModelNew{" +
                "basic=" + basic +
                ", statistics=" + statistics +
                ", update=" + update +
                ", login=" + login +
                ", protect=" + protect +
                ", assist=" + assist +
                ", gameContent=" + gameContent +
                ", pay=" + pay +
                ", operate=" + operate +
                ", customer=" + customer +
                ", coupon=" + coupon +
                ", fcm=" + fcm +
                '}';
    }

    /**
     * The IM section has on/off state plus app credentials. It is enabled only when "switched" is
     * 1, and missing strings become empty.
     */
    public static class ImConfig {
        public final boolean enabled;
        public final String appId;
        public final String appSecret;
        public final String uploadFile;

        public ImConfig(JSONObject data, String key) {
            JSONObject config = getObject(data, key);
            enabled = config.optInt("switched", 0) == 1;
            appId = config.optString("app_id");
            appSecret = config.optString("app_secret");
            uploadFile = config.optString("upload_file");
        }

        /**
         * Requires both the enabled flag and non-empty id and secret, while uploadFile is not
         * checked. For example, switched=1, app_id "a" and app_secret "" give false.
         */
        public boolean isValid() {
            return enabled && StringUtils.allNotEmpty(appId, appSecret);
        }

        @NonNull
        @Override
        public String toString() {
            return "Im{" +
                    "switched=" + enabled +
                    ", appId='" + appId + '\'' +
                    ", appSecret='" + appSecret + '\'' +
                    '}';
        }
    }

    /**
     * The error-reporting section. encodeSwitch is true only when encode_switch is 1.
     */
    public static class ErrorConfig {
        public final String errorUrl;
        public final boolean encodeSwitch;

        public ErrorConfig(JSONObject data, String key) {
            JSONObject config = getObject(data, key);
            errorUrl = config.optString("error_url");
            encodeSwitch = config.optInt("encode_switch", 0) == 1;
        }
    }

    /**
     * failTimes is 0 when absent. title, content and buttons are set only when a nested "config"
     * object exists, so otherwise they stay null. buttons also stays null when config has no
     * "buttons" array.
     */
    public static class HealthConfig {
        public final boolean enabled;
        public final int failTimes;
        public String title;
        public String content;

        public ButtonEntity[] buttons;

        public HealthConfig(JSONObject data, String key) {
            JSONObject health = getObject(data, key);
            enabled = health.optInt("switched", 0) == 1;
            failTimes = health.optInt("fail_times");

            JSONObject config = health.optJSONObject("config");
            if (config != null) {
                title = config.optString("title");
                content = config.optString("content");

                JSONArray array = config.optJSONArray("buttons");

                if (array != null) {
                    // The array length fixes the number of buttons. Each slot gets a fresh
                    // ButtonEntity filled from the element at the same index.
                    buttons = new ButtonEntity[array.length()];

                    for (int i = 0, len = buttons.length; i < len; i++) {
                        buttons[i] = new ButtonEntity();
                        ButtonEntity.readButton(buttons[i], array.optJSONObject(i));
                    }
                }
            }
        }

        @NonNull
        @Override
        public String toString() {
            return "Health{" +
                    ", title='" + title + '\'' +
                    ", content='" + content + '\'' +
                    ", buttons=" + Arrays.toString(buttons) +
                    '}';
        }

        /**
         * One dialog button. Its action is taken from the "func" key.
         */
        public static class ButtonEntity {
            public String action;
            public String name;

            public static void readButton(ButtonEntity button, JSONObject object) {
                button.readFields(object);
            }

            @NonNull
            @Override
            public String toString() {
                return "ButtonEntity{" +
                        "action='" + action + '\'' +
                        ", name='" + name + '\'' +
                        '}';
            }

            /**
             * Missing keys give empty strings, because optString falls back to "".
             */
            public final void readFields(JSONObject item) {
                action = item.optString("func");
                name = item.optString("name");
            }

        }
    }

    /**
     * Each default survives unless the server sends a usable value. secret is replaced and
     * hasSecret set only for a non-empty secret, which gets wrapped in braces, so "abc" becomes
     * "{abc}". The two intervals change only for positive values. default_interval 30 gives 30,
     * while 0 or -5 keeps 75.
     */
    public static class FcmConfig {
        public final String ptId;
        public String secret = "{YOUR_FCM_SECRET}";
        public boolean hasSecret;
        public int defaultInterval = 75;
        public int underageRetryInterval = 2;
        public int underageRetryTimes;
        public String checkUrl;
        public boolean doLogout;

        public FcmConfig(JSONObject data, String key) {
            JSONObject fcm = getObject(data, key);
            ptId = fcm.optString("ptid");
            // do_logout counts as true only when it is 1, and a missing value reads as 0.
            doLogout = fcm.optInt("do_logout") == 1;

            String secret = fcm.optString("secret");
            if (!TextUtils.isEmpty(secret)) {
                this.secret = "{" + secret + "}";
                this.hasSecret = true;
            }

            int defaultInterval = fcm.optInt("default_interval", 0);
            if (defaultInterval > 0) {
                this.defaultInterval = defaultInterval;
            }

            int underageRetryInterval = fcm.optInt("underage_retry_interval", 0);
            if (underageRetryInterval > 0) {
                this.underageRetryInterval = underageRetryInterval;
            }
            // Retry times are taken as sent, with no positive check, and are 0 when missing.
            this.underageRetryTimes = fcm.optInt("underage_retry_times", 0);

            checkUrl = fcm.optString("check_url");
        }

        @NonNull
        @Override
        public String toString() {
            return "Fcm{" +
                    ", ptId=" + ptId +
                    "} " + super.toString();
        }
    }

    /**
     * Four coupon entry URLs, each an empty string when its key is missing.
     */
    public static class CouponConfig {
        public final String myEnterUrl;
        public final String moreEnterUrl;
        public final String myEnterUrlV2;
        public final String moreEnterUrlV2;

        public CouponConfig(JSONObject data, String key) {
            final JSONObject coupon = getObject(data, key);
            myEnterUrl = coupon.optString("my_enter_url");
            moreEnterUrl = coupon.optString("more_enter_url");
            myEnterUrlV2 = coupon.optString("my_enter_url_v2");
            moreEnterUrlV2 = coupon.optString("more_enter_url_v2");
        }

        @NonNull
        @Override
        public String toString() {
            return "Coupon{" +
                    ", myEnterUrl='" + myEnterUrl + '\'' +
                    ", moreEnterUrl='" + moreEnterUrl + '\'' +
                    ", myEnterUrlV2='" + myEnterUrlV2 + '\'' +
                    ", moreEnterUrlV2='" + moreEnterUrlV2 + '\'' +
                    "} " + super.toString();
        }
    }

    /**
     * configs is null when the "configs" object is absent, because optJSONObject returns null
     * rather than an empty object.
     */
    public static class CustomerConfig {
        public final String enterUrl;
        public final JSONObject configs;

        public CustomerConfig(JSONObject data, String key) {
            JSONObject customer = getObject(data, key);
            enterUrl = customer.optString("enter_url");
            configs = customer.optJSONObject("configs");
        }

        @NonNull
        @Override
        public String toString() {
            return "Customer{" +
                    ", enterUrl='" + enterUrl + '\'' +
                    "} " + super.toString();
        }
    }

    /**
     * Three feature switches, each true only when its key is 1.
     */
    public static class OperateSwitches {
        public final boolean activationCheck;
        public final boolean shareSwitch;

        public final boolean commentSwitch;

        public OperateSwitches(JSONObject data, String key) {
            JSONObject operate = getObject(data, key);
            activationCheck = operate.optInt("activation_check", 0) == 1;
            shareSwitch = operate.optInt("share_switch", 0) == 1;
            commentSwitch = operate.optInt("comment_switch", 0) == 1;
        }

        @NonNull
        @Override
        public String toString() {
            return "Operate{" +
                    ", activationCheck=" + activationCheck +
                    ", shareSwitch=" + shareSwitch +
                    ", commentSwitch=" + commentSwitch +
                    "} " + super.toString();
        }
    }

    /**
     * Pay entry and FAQ URLs, empty when missing.
     */
    public static class PayConfig {
        public final String enterUrl;
        public final String commonProblemUrl;

        public PayConfig(JSONObject data, String key) {
            final JSONObject pay = getObject(data, key);
            enterUrl = pay.optString("enter_url");
            commonProblemUrl = pay.optString("common_problem_url");
        }

        @NonNull
        @Override
        public String toString() {
            return "Pay{" +
                    "enterUrl='" + enterUrl + '\'' +
                    ", commonProblemUrl='" + commonProblemUrl + '\'' +
                    '}';
        }
    }

    /**
     * mtagId comes from a "basic" object nested inside this section, not the top-level basic
     * section, and is "" without it.
     */
    public static class GameContentConfig {
        public final String downloadUrl;
        public final String apkDownloadUrl;
        public final String mtagId;

        public GameContentConfig(JSONObject data, String key) {
            JSONObject gameContent = getObject(data, key);
            downloadUrl = gameContent.optString("download_url");
            apkDownloadUrl = gameContent.optString("apk_download_url");

            JSONObject basic = gameContent.optJSONObject("basic");
            if (basic != null) {
                mtagId = basic.optString("mtag_id");
            } else {
                mtagId = "";
            }

            // The whole section is also passed to applyJson on a new AppDownloadDialog. The dialog
            // itself is not stored, so only the effects of that call remain.
            new AppDownloadDialog().applyJson(gameContent);
        }

        @NonNull
        @Override
        public String toString() {
            return "GameContent{" +
                    ", downloadUrl='" + downloadUrl + '\'' +
                    ", apkDownloadUrl='" + apkDownloadUrl + '\'' +
                    ", mtagId='" + mtagId + '\'' +
                    "} " + super.toString();
        }
    }

    /**
     * The assist section is enabled when "switched" is 1, and its entry URL is "" when missing.
     */
    public static class AssistConfig {
        public final boolean enabled;
        public final String enterUrl;

        public AssistConfig(JSONObject data, String key) {
            JSONObject assist = getObject(data, key);
            enabled = assist.optInt("switched", 0) == 1;
            enterUrl = assist.optString("enter_url");
        }

        @NonNull
        @Override
        public String toString() {
            return "Assist{" +
                    "enterUrl='" + enterUrl + '\'' +
                    "} " + super.toString();
        }
    }

    /**
     * everyTime and captchaType are raw integers, 0 when missing.
     */
    public static class ProtectConfig {
        public final int everyTime;
        public final boolean kickCheckEnabled;
        public final int captchaType;

        public ProtectConfig(JSONObject data, String key) {
            final JSONObject protect = getObject(data, key);
            everyTime = protect.optInt("every_time");
            // Kick checking is on only for captcha_switch 2 or 3, so 0, 1 or a missing value turns
            // it off.
            kickCheckEnabled = protect.optInt("captcha_switch") == 3
                    || protect.optInt("captcha_switch") == 2;
            captchaType = protect.optInt("captcha_type");
        }

        @NonNull
        @Override
        public String toString() {
            return "Protect{" +
                    "everyTime=" + everyTime +
                    ", kickCheckEnabled=" + kickCheckEnabled +
                    ", captchaType=" + captchaType +
                    "} " + super.toString();
        }
    }

    /**
     * The login section is a set of 1-means-true flags plus a protocol string.
     */
    public static class LoginConfig {
        public final boolean skipLogin;
        public final boolean authLogin;
        public final boolean onlyAuthLogin;
        public final boolean singleLogin;
        public final boolean isShowAge;
        public final String protocol;
        public String userDomainS;
        public String userDomainR;
        public final boolean defaultAccountLogin;
        public final boolean showRoleServer;

        public UnauthLoginConfig unauthLogin;

        public LoginConfig(JSONObject data, String key) {
            final JSONObject login = getObject(data, key);
            skipLogin = login.optInt("skip_login", 0) == 1;
            authLogin = login.optInt("auth_login", 0) == 1;
            onlyAuthLogin = login.optInt("only_auth_login", 0) == 1;
            singleLogin = login.optInt("single_login", 0) == 1;
            isShowAge = login.optInt("is_show_age", 0) == 1;
            protocol = login.optString("protocol");

            final JSONObject userDomain = login.optJSONObject("user_domain");

            // Without a user_domain object, both domain fields stay null rather than empty.
            if (userDomain != null) {
                userDomainS = userDomain.optString("s");
                userDomainR = userDomain.optString("r");
            }

            defaultAccountLogin = login.optInt("default_account_login", 0) == 1;
            showRoleServer = login.optInt("show_role_server", 0) == 1;

            // The unauth-login settings are read from inside the login section. Because getObject
            // supplies {} when the key is missing, this object always exists.
            unauthLogin = new UnauthLoginConfig(login, "unauth_login");
        }

        @NonNull
        @Override
        public String toString() {
            return "Login{" +
                    ", authLogin=" + authLogin +
                    ", onlyAuthLogin=" + onlyAuthLogin +
                    ", skipLogin=" + skipLogin +
                    ", isShowAge=" + isShowAge +
                    "} " + super.toString();
        }

        /**
         * Settings for logging in without authentication. The enabled flag is read from "switch",
         * not "switched".
         */
        public static class UnauthLoginConfig {
            public final boolean enabled;
            public boolean showPrivacyPopup;
            public int denyVersion;
            /**
             * Both lists start empty, so a missing array leaves an empty list rather than null.
             */
            public List<Integer> denyVersions = new ArrayList<>();
            public List<String> denyDeviceModels = new ArrayList<>();


            public UnauthLoginConfig(JSONObject object, String key) {
                JSONObject unauthLoginConfig = getObject(object, key);

                enabled = unauthLoginConfig.optInt("switch", 0) == 1;
                showPrivacyPopup = unauthLoginConfig.optInt("show_privacy_popup", 0) == 1;

                // The single deny version is 0 when missing.
                denyVersion = unauthLoginConfig.optInt("deny_version");
                JSONArray denyVersionList = unauthLoginConfig.optJSONArray("deny_version_list");
                if (denyVersionList != null && denyVersionList.length() > 0) {
                    // Entries are appended in array order, so [12, 15] gives denyVersions [12,
                    // 15]. An entry optInt cannot convert becomes 0.
                    for (int i = 0; i < denyVersionList.length(); i++) {
                        denyVersions.add(denyVersionList.optInt(i));
                    }
                }

                JSONArray denyModelList = unauthLoginConfig.optJSONArray("deny_device_model");
                if (denyModelList != null && denyModelList.length() > 0) {
                    for (int i = 0; i < denyModelList.length(); i++) {
                        // Model names keep array order, and optString turns each entry into a
                        // string.
                        denyDeviceModels.add(denyModelList.optString(i));
                    }
                }
            }
        }
    }

    /**
     * Maintenance notice. state and cancelable are true only for 1, and duration is a raw integer
     * that is 0 when missing.
     */
    public static class MaintainConfig {
        public final boolean state;
        public final String title;
        public final String content;
        public final int duration;
        public final boolean cancelable;

        public MaintainConfig(JSONObject data, String key) {
            final JSONObject maintain = getObject(data, key);
            state = maintain.optInt("state", 0) == 1;
            title = maintain.optString("title");
            content = maintain.optString("content");
            duration = maintain.optInt("duration");
            cancelable = maintain.optInt("cancelable", 0) == 1;
        }

        @NonNull
        @Override
        public String toString() {
            return "Maintain{" +
                    ", state=" + state +
                    ", title='" + title + '\'' +
                    ", content='" + content + '\'' +
                    ", duration=" + duration +
                    ", cancelable=" + cancelable +
                    "} " + super.toString();
        }
    }

    /**
     * Auto-update is on when "switched" is 1.
     */
    public static class UpdateConfig {
        public final boolean autoUpdate;

        public UpdateConfig(JSONObject data, String key) {
            final JSONObject update = getObject(data, key);
            autoUpdate = update.optInt("switched", 0) == 1;
        }

        public boolean isAutoUpdate() {
            return autoUpdate;
        }

        @NonNull
        @Override
        public String toString() {
            return "Update{" +
                    ", autoUpdate=" + autoUpdate +
                    "} " + super.toString();
        }
    }

    /**
     * The defaults 50, 5 and 30 apply only when a key is missing or not convertible. Unlike
     * FcmConfig, an explicit 0 or a negative value is kept, so heartbeat_time 0 gives 0.
     */
    public static class StatisticsConfig {
        public final String collectUrl;
        public final int heartbeatTime;
        public final int watcherTime;
        public final int foregroundTime;
        public final String clickUrl;

        public StatisticsConfig(JSONObject data, String key) {
            final JSONObject point = getObject(data, key);
            collectUrl = point.optString("collect_url");
            heartbeatTime = point.optInt("heartbeat_time", 50);
            watcherTime = point.optInt("watcher_time", 5);
            foregroundTime = point.optInt("foreground_time", 30);
            clickUrl = point.optString("click_url");
        }

        @NonNull
        @Override
        public String toString() {
            return "Statistics{" +
                    ", collectUrl='" + collectUrl + '\'' +
                    ", heartbeatTime=" + heartbeatTime +
                    ", watcherTime=" + watcherTime +
                    ", clickUrl=" + clickUrl +
                    "} " + super.toString();
        }
    }

    /**
     * Game identity strings, each "" when the key is missing.
     */
    public static class BasicConfig {
        public final String gameName;
        public final String gamePackage;
        public final String clientId;
        public final String runtime;

        public BasicConfig(JSONObject data, String key) {
            final JSONObject basic = getObject(data, key);
            gameName = basic.optString("name");
            gamePackage = basic.optString("package");
            clientId = basic.optString("client_id");
            runtime = basic.optString("runtime");
        }

        @NonNull
        @Override
        public String toString() {
            return "Basic{" +
                    "gameName='" + gameName + '\'' +
                    ", gamePackage='" + gamePackage + '\'' +
                    ", clientId='" + clientId + '\'' +
                    ", runtime='" + runtime + '\'' +
                    '}';
        }
    }
}
