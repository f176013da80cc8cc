/*
 * Base for pay channels that hand payment to the app named by WECHAT_PACKAGE. checkOrderId refuses
 * when that app is missing. launchWeChat opens the payment URL in that app and reports processing
 * if the launch succeeds; otherwise it returns a failure result and files an error report.
 * Subclasses supply the rest of PayChannel.
 */
package com.mivaria.operate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.mivaria.operate.support.AlResult;

public abstract class WeChatPayChannel extends PayChannel {

    @Override
    public AlResult<Void> checkOrderId(String orderId) {
        if (AppChecks.isWeChatInstalled()) {
            return AlResult.OK;
        }
        return new AlResult<Void>(3, false, ResUtil.getStringResId("thee_ope_pay_impl_wechat_not_installed"));
    }

    public final void launchWeChat(Activity activity, String payUrl, AlResultCallback<PayStatus> callback) {
        // Limiting the view intent to that package keeps other apps from taking the URL. If the
        // package is not installed, startActivity throws and the catch branch reports the failure.
        Intent toWechat = new Intent(Intent.ACTION_VIEW);
        try {
            toWechat.setPackage("com.tencent.mm");
            toWechat.setData(Uri.parse(payUrl));

            activity.startActivity(toWechat);
            OperateSdk.Options options = OperateSdk.getOptions();
            activity.overridePendingTransition(options.enterAnim, options.exitAnim);
            // Processing is reported only after startActivity has returned, so a failed launch
            // never sends both results.
            notifyProcessing(callback);
        } catch (Exception e) {
            callback.onResult(wrapResult(new AlResult<PayStatus>(3, false, ResUtil.getStringResId("thee_ope_pay_impl_wechat_not_launched"))));
            reportLaunchFailure(e, toWechat);
        }
    }

    public final void reportLaunchFailure(Exception e, Intent toWechat) {
        Bundle extras = toWechat.getExtras();
        new ErrorReporter()
                .setEvent("pay.third.wechat.launch_app")
                .setData((Object) String.valueOf(extras))
                .setMessage(e.toString())
                .report();

        e.printStackTrace();
    }

    public void notifyProcessing(AlResultCallback<PayStatus> callback) {
        callback.onResult(wrapResult(new AlResult<PayStatus>(2, true, ResUtil.getStringResId("thee_ope_pay_status_processing_details"))));
    }

}
