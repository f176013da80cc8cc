/*
 * Receives a channel's payment result, forwards it to the page through the pay callback and
 * records its code and message on the shared status. Code 2 also registers lifecycle callbacks, so
 * the owner activity's next resume polls the payment.
 */
package com.mivaria.operate.recharge;

import com.mivaria.operate.PayStatus;
import com.mivaria.operate.RechargeController;
import com.mivaria.operate.AlResultCallback;
import com.mivaria.operate.support.AlResult;

public class PayResultCallback implements AlResultCallback<PayStatus> {

    private final PayRequestTask task;

    public PayResultCallback(PayRequestTask task) {
        this.task = task;
    }

    @Override
    public void onResult(AlResult<PayStatus> result) {
        RechargeController payManager = PayDialog.getPayManager();
        task.api.onPayResult(result);
        payManager.getStatusOrFailed().setCode(result.code()).setDetails(result.message());
        if (result.code() == 2) {
            task.api.dialog.registerLifecycleCallbacks();
        }
    }
}
