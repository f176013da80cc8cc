/*
 * Runs an Alipay payment for an order and turns the SDK's result string into an AlResult.
 * checkOrderResult checks the order JSON first. doPay runs the blocking PayTask.pay call on a new
 * worker thread and posts the raw string back through a Handler on the caller's looper. There
 * parseResult maps the resultStatus code to a status code and message. Results mapped to code 3
 * also go to ErrorReporter before the callback fires.
 */
package com.mivaria.operate;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;

import com.alipay.sdk.app.PayTask;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;

import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings("all")
public class AliPayHelper extends PayChannel {

    public static final String CHANNEL_ID = "77";
    /**
     * The what value of the message carrying the raw pay result from the worker thread to the
     * handler.
     */
    public static final int MSG_PAY_RESULT = 1;

    @Override
    public boolean checkOrderResult(JSONObject order) {
        // An order is payable only when both params, the string later handed to PayTask.pay, and
        // order_id are present and non-empty.
        return new JsonChecker()
                .addNotEmpty("params")
                .addNotEmpty("order_id")
                .validate(order);
    }

    @Override
    public Map<String, String> getExtraParams() {
        OperateConfig config = AppComponents.getInstance().getConfig();
        return new ChainedMap<String, String>()
                .chain("body", config.basic.gameName);
    }

    @Override
    public void doPay(final Activity activity, JSONObject order, final AlResultCallback<PayStatus> callback) {
        hideLoading();
        final String params = order.optString("params");
        // new Handler(Callback) binds to the calling thread's Looper, so doPay must run on a
        // thread that has one, and the callback is invoked on that same thread.
        final Handler handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(@NonNull Message msg) {
                if (msg.what == MSG_PAY_RESULT) {
                    AlResult<PayStatus> result = parseResult((String) msg.obj);
                    // Only code 3 results (system error, bad data format, network error) are
                    // reported; cancellation, success and processing are not.
                    if (result.code() == 3) {
                        reportPayResult(result.code(), params, result.message());
                    }
                    callback.onResult(result);
                }
                // Returning false lets the Handler fall through to its own handleMessage, which is
                // not overridden and does nothing.
                return false;
            }
        });

        // PayTask.pay blocks until the Alipay flow ends, so it runs off the caller's thread and
        // hands its result string back through the handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(activity);
                Logger.logDebugFormat("AliPay pay will start: %s", alipay.getVersion());
                String result = alipay.pay(params, /*isShowLoading*/true);
                Logger.logDebugFormat("AliPay(%s) result: %s", alipay.getVersion(), result);
                handler.obtainMessage(MSG_PAY_RESULT, result).sendToTarget();
            }
        }).start();
    }

    @NonNull
    public final AlResult<PayStatus> parseResult(@NonNull String result) {
        int resultCode = 0;
        String[] keyValues = result.split(";");
        for (String keyValue : keyValues) {
            if (keyValue.startsWith("resultStatus")) {
                int start = keyValue.indexOf("{");
                int stop = keyValue.lastIndexOf("}");
                resultCode = Integer.parseInt(keyValue.substring(start + 1, stop));
            }
        }

        AlResult<PayStatus> payResult;
        switch (resultCode) {
            case 4000:
                payResult = new AlResult<>(3, false,
                        ResUtil.getStringByName("thee_ope_pay_impl_ali_pay_system_abnormal")); // 系统异常）
                break;
            case 4001:
                payResult = new AlResult<>(3, false,
                        ResUtil.getStringByName("thee_ope_pay_status_failed_details_e_data")); // 数据格式不正确）
                break;
            case 6001:
                payResult = new AlResult<>(1, false,
                        ResUtil.getStringByName("thee_ope_pay_status_cancelled_details")); // （用户中途取消）
                break;
            case 6002:
                payResult = new AlResult<>(3, false,
                        ResUtil.getStringByName("thee_ope_pay_impl_ali_pay_network_error")); // （网络连接出错）
                break;
            case 9000:
                payResult = new AlResult<>(0, true,
                        ResUtil.getStringByName("thee_ope_pay_status_success_details")); // （订单支付成功）
                break;
            default:
                // Any unlisted code, including 0, gives code 2 with the success flag true, meaning
                // the outcome is not yet known.
                payResult = new AlResult<>(2, true,
                        ResUtil.getStringByName("thee_ope_pay_status_processing_details")); // （正在处理中，支付结果未知（有可能已经支付成功），请查询商户订单列表中订单的支付状态）
        }

        return wrapResult(payResult);
    }

    /**
     * 上报支付平台支付失败的情况
     *
     * @param resultStatus       支付结果错误码
     * @param orderInfo          支付宝订单信息
     * @param failedDescription 支付结果错误描述
     */
    public final void reportPayResult(int resultStatus, String orderInfo, String failedDescription) {
        // The event name embeds CHANNEL_ID, giving pay.third.77.invoke_api.
        new ErrorReporter()
                .setEvent(String.format("pay.third.%s.invoke_api", CHANNEL_ID))
                .setData((Object) orderInfo)
                .setMessage(failedDescription)
                .setCode(resultStatus)
                .report();
    }
}
