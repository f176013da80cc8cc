/*
 * Pays through a WeChat H5 link, opening the url in WeChat only when it uses the weixin scheme.
 * Otherwise the callback gets a failure with code 3. The loading indicator is hidden either way.
 */
package com.mivaria.operate;

import android.app.Activity;

import com.mivaria.operate.support.AlResult;

import org.json.JSONObject;

public class WechatH5PayHandler extends WeChatPayChannel {
    public static final String WECHAT_PROTOCOL = "weixin://";

    @Override
    public void doPay(Activity context, JSONObject params, AlResultCallback<PayStatus> callback) {
        // optString returns an empty string for a missing key, which fails the scheme check.
        String url = params.optString("url");
        Logger.logDebugFormat("*********: load wechat h5 url: %s", url);
        if (url.startsWith(WECHAT_PROTOCOL)) {
            launchWeChat(context, url, callback);
        } else {
            callback.onResult(wrapResult(new AlResult(3, false, ResUtil.getStringResId("thee_ope_pay_impl_wechat_error_miss_protocol"))));
        }

        hideLoading();
    }
}
