/*
 * Holds the settings for the one-key authorization page: dialog geometry, status bar color, app
 * name, layout resource ids, and privacy links or text, on top of the string key-value map
 * inherited from ParamMap. Resource fields start from ids looked up by name when the object is
 * built. Each setter overwrites one value and returns this for chaining, and the getters read the
 * same fields back. buildPrivacyText fills in default privacy text on first use and keeps it.
 */
package com.mivaria.operate;

import android.text.TextUtils;
import android.view.View;

import java.util.Map;

public class OneKeyAuthPageConfig extends ParamMap {

    /**
     * Pairs a position with the click listener to run for it; both are fixed at construction.
     */
    public static final class PrivacyLink {
        public final int position;
        public final View.OnClickListener listener;

        public PrivacyLink(int position, View.OnClickListener listener) {
            this.position = position;
            this.listener = listener;
        }
    }

    /**
     * dialog 窗口位置
     */
    public int dialogX;
    /**
     * Vertical offset, set together with dialogX through setDialogOffset.
     */
    public int dialogY;

    /**
     * Set only through setDialogSize; zero until then.
     */
    public int dialogWidth;
    public int dialogHeight;

    /**
     * 状态栏颜色
     */
    public int statusBarColor;

    /**
     * 默认值 ct_account_default_app_name string
     */
    public int appNameRes = ResUtil.getStringResId("ct_account_default_app_name");
    /**
     * When this is empty, buildPrivacyText falls back to the string behind appNameRes.
     */
    public String appName;

    /**
     * 鉴权页面，默认 ct_account_auth_activity
     */
    public int authActivityRes = ResUtil.getLayoutResId("ct_account_auth_activity");

    /**
     * 透明样式 默认 false
     */
    public boolean transparent = false;

    /**
     * 隐私协议弹窗，默认 ct_account_privacy_dialog
     */
    public int privacyDialogRes = ResUtil.getLayoutResId("ct_account_privacy_dialog");

    /**
     * 隐私协议 webview，默认 ct_account_privacy_webview_activity
     */
    public int privacyWebRes = ResUtil.getLayoutResId("ct_account_privacy_webview_activity");

    /**
     * Left null until setPrivacyLinks is called; isPrivacyLinksEmpty treats null and a zero-length
     * array alike.
     */
    public PrivacyLink[] privacyLinks;

    /**
     * Null until it is set or until buildPrivacyText creates the default.
     */
    public PrivacyText privacyText;

    public OneKeyAuthPageConfig setStatusBarColor(int statusBarColor) {
        this.statusBarColor = statusBarColor;
        return this;
    }

    public OneKeyAuthPageConfig setAppNameRes(int appNameRes) {
        this.appNameRes = appNameRes;
        return this;
    }

    public OneKeyAuthPageConfig setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public OneKeyAuthPageConfig setAuthActivityRes(int authActivityRes) {
        this.authActivityRes = authActivityRes;
        return this;
    }

    /**
     * @param dialogWidth  宽
     * @param dialogHeight 高
     */
    public OneKeyAuthPageConfig setDialogSize(int dialogWidth, int dialogHeight) {
        this.dialogWidth = dialogWidth;
        this.dialogHeight = dialogHeight;
        return this;
    }

    public OneKeyAuthPageConfig setDialogOffset(int dialogX, int dialogY) {
        this.dialogX = dialogX;
        this.dialogY = dialogY;
        return this;
    }

    public OneKeyAuthPageConfig setTransparent(boolean transparent) {
        this.transparent = transparent;
        return this;
    }

    public OneKeyAuthPageConfig setPrivacyDialogRes(int privacyDialogRes) {
        this.privacyDialogRes = privacyDialogRes;
        return this;
    }

    public OneKeyAuthPageConfig setPrivacyWebRes(int privacyWebRes) {
        this.privacyWebRes = privacyWebRes;
        return this;
    }

    /**
     * Stores the varargs array itself, so calling with no arguments gives an empty array rather
     * than null.
     */
    public OneKeyAuthPageConfig setPrivacyLinks(PrivacyLink... privacyLinks) {
        this.privacyLinks = privacyLinks;
        return this;
    }

    public OneKeyAuthPageConfig setPrivacyText(PrivacyText privacyText) {
        this.privacyText = privacyText;
        return this;
    }

    /**
     * The narrowed return type keeps chains on OneKeyAuthPageConfig after generic map calls.
     */
    @Override
    public OneKeyAuthPageConfig put(String key, String value) {
        super.put(key, value);
        return this;
    }

    /**
     * Returns this typed as OneKeyAuthPageConfig, for the same chaining reason as put.
     */
    @Override
    public OneKeyAuthPageConfig putAll(Map<String, String> params) {
        super.putAll(params);
        return this;
    }

    public int getStatusBarColor() {
        return statusBarColor;
    }

    public int getDialogWidth() {
        return dialogWidth;
    }

    public int getDialogHeight() {
        return dialogHeight;
    }

    public int getAppNameRes() {
        return appNameRes;
    }

    public String getAppName() {
        return appName;
    }

    public int getAuthActivityRes() {
        return authActivityRes;
    }

    public int getDialogX() {
        return dialogX;
    }

    public int getDialogY() {
        return dialogY;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public int getPrivacyDialogRes() {
        return privacyDialogRes;
    }

    public int getPrivacyWebRes() {
        return privacyWebRes;
    }

    public PrivacyLink[] getPrivacyLinks() {
        return privacyLinks;
    }

    public boolean isPrivacyLinksEmpty() {
        return privacyLinks == null || privacyLinks.length <= 0;
    }

    /**
     * Builds the default only while privacyText is null, so later changes to appName or appNameRes
     * do not reach text that is already built or supplied; passing null to setPrivacyText makes
     * the next call rebuild it.
     */
    public PrivacyText buildPrivacyText() {
        if (privacyText == null) {
            String appName = this.appName;
            if (TextUtils.isEmpty(appName)) {
                appName = ResUtil.getStringById(appNameRes);
            }

            final int format = ResUtil.getStringResId("ct_account_fmt_link_privacy_activity");
            // The default text pairs the ct_account_fmt_link_privacy_activity format with an
            // operator privacy link and an app name span, both given 0.
            privacyText = new PrivacyText(format, new PrivacyText.PrivacySpan[]{
                    new PrivacyText.OperatorPrivacyLink(0),
                    new PrivacyText.PrivacySpan(appName, 0)});
        }
        return privacyText;
    }
}
