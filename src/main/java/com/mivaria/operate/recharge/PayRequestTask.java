/*
 * Carries one pay request from the page to a payment channel on the UI thread. It parses the
 * page's JSON into the shared controller's order and checks that the order is payable and within
 * the money limit. It then stores the page's callback names on the PayNativeApi and hands the
 * order to a PayChannel together with a PayResultCallback.
 */
package com.mivaria.operate.recharge;

import android.app.Activity;

import com.mivaria.operate.ActivityHelper;
import com.mivaria.operate.Logger;
import com.mivaria.operate.OrderModel;
import com.mivaria.operate.PayChannel;
import com.mivaria.operate.RechargeController;
import com.mivaria.operate.ResUtil;

public class PayRequestTask implements Runnable {

    final String payJson;
    final String payCallback;
    final String inquiryCallback;
    final PayDialog.PayNativeApi api;
    final Activity activity;

    public PayRequestTask(PayDialog.PayNativeApi api,
                          String payJson,
                          String payCallback,
                          String inquiryCallback,
                          Activity activity) {
        this.api = api;
        this.payJson = payJson;
        this.payCallback = payCallback;
        this.inquiryCallback = inquiryCallback;
        this.activity = activity;
    }

    @Override
    public void run() {
        RechargeController payManager = PayDialog.getPayManager();
        final OrderModel order = payManager.getOrder();
        order.parseResponse(payJson);
        Logger.logDebugFormat("parse js pay request: %s", order);
        // An unpayable order is reported with code 3 before this request's callback names are
        // stored, so the report reaches only a callback kept from an earlier request, or none.
        if (order.isPayable()) {
            // 检测订单限额
            int errorCode = PayDialog.checkOrderLimit(api.dialog, order);
            if (errorCode == 0) {
                payManager.getStatusOrFailed().setCode(-1);
                api.payCallback = this.payCallback;
                api.inquiryCallback = this.inquiryCallback;

                PayChannel channel = PayChannel.createChannel(order.getChannelId());
                if (channel != null) {
                    channel.pay(activity, order, new PayResultCallback(PayRequestTask.this));
                } else {
                    api.onPayResult(false, 3,
                            ResUtil.getStringById(ResUtil.getStringResId("thee_ope_pay_status_failed_details_no_channel")));
                }
            } else {
                // An order over the limit only shows a toast; the page gets no callback.
                ActivityHelper.showToast(errorCode);
            }
        } else {
            api.onPayResult(false, 3,
                    ResUtil.getStringById(ResUtil.getStringResId("thee_ope_pay_status_failed_details_order_broke")));
        }
    }
}
