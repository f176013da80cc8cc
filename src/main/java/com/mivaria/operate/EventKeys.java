/*
 * Event name constants, dotted and grouped by a leading area: init, login, pay, operate, net and
 * fcm. Each value is a plain string key that callers attach to logged events. Most are fixed
 * names, and two are format templates.
 */
package com.mivaria.operate;

public class EventKeys {

    public static final String INIT_CONFIG = "init.config";

    public static final String INIT_UPDATE = "init.update";

    public static final String INIT_CHECK = "init.check";

    public static final String LOGIN_WEB_REQUEST_URL = "login.web.request_url";

    public static final String LOGIN_WEB_VALIDATE_MAIN = "login.web.validate_main";

    public static final String LOGIN_WEB_VALIDATE_BACKUP = "login.web.validate_backup";

    public static final String LOGIN_WEB_LOAD_URL = "login.web.load_url";

    public static final String LOGIN_WEB_INTERCEPT_URL = "login.web.intercept_url";

    public static final String LOGIN_WEB_CALLBACK = "login.web.calllback";

    public static final String LOGIN_AUTH_LAUNCH_APP = "login.auth.launch_app";

    public static final String LOGIN_AUTH_REFRESH_TOKEN = "login.auth.refresh_token";

    public static final String PAY_PRECHECK = "pay.precheck";

    public static final String PAY_ORDER = "pay.order";

    public static final String PAY_THIRD_QQ_LAUNCH_APP = "pay.third.qq.launch_app";

    public static final String PAY_THIRD_WECHAT_REQUEST_SCHEME = "pay.third.wechat.request_scheme";

    public static final String PAY_THIRD_WECHAT_LAUNCH_APP = "pay.third.wechat.launch_app";

    /**
     * Template with a %s slot for the third-party name: String.format(PAY_THIRD_INVOKE_API, "qq")
     * gives "pay.third.qq.invoke_api".
     */
    public static final String PAY_THIRD_INVOKE_API = "pay.third.%s.invoke_api";

    /**
     * Filled the same way, so "wechat" gives "pay.third.wechat.load_url".
     */
    public static final String PAY_THIRD_LOAD_URL = "pay.third.%s.load_url";

    public static final String OPERATE_POPWINDOW_CREATE = "operate.popwindow.create";

    public static final String OPERATE_ACTION_LAUNCH_VENDING = "operate.action.launch_vending";

    public static final String OPERATE_ACTION_LAUNCH_APP = "operate.action.launch_app";

    public static final String OPERATE_WEB_LOAD_URL = "operate.web.load_url";

    public static final String NET_DOMAIN_RECOVERY = "net.domain_recovery";

    public static final String FCM_ERROR_LOGIN = "fcm.error.login";

    public static final String FCM_ERROR_RETRY_TIMES = "fcm.error.retry.times";

    public static final String FCM_ERROR_SIGN = "fcm.error.sign";

    public static final String FCM_ERROR_CONFIG = "fcm.error.config";

}
