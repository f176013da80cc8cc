/*
 * Payment channel that reports success at once: order checks always pass, and doPay hides loading
 * and gives the callback a wrapped code 0 success result.
 */
package com.mivaria.operate;

import android.app.Activity;

import com.mivaria.operate.support.AlResult;

import org.json.JSONObject;

/**
 * 支付成功回调 处理类
 */

public class PaySuccessHandler extends PayChannel {

    @Override
    public boolean checkOrderResult(JSONObject data) {
        return true;
    }

    @Override
    public void doPay(Activity activity, JSONObject data, AlResultCallback<PayStatus> callback) {
        hideLoading();
        callback.onResult(wrapResult(new AlResult<>(0, true, ResUtil.getStringResId("thee_ope_pay_status_success_details"))));
    }

}
