package com.mivaria.operate;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.account.UserProvider;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.network.RequestBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A way to pay: pay() creates the order on the server, checks the answer and the order id, then
 * hands the order to the channel's doPay.
 */
public abstract class PayChannel {

    public static final String CHANNEL_WECHAT_H5 = "wechat_h5";

    private ProgressDialog loading;

    /**
     * An empty id is the free order (nothing left to pay); an unknown id gives null.
     */
    public static PayChannel createChannel(String channelId) {
        if (TextUtils.isEmpty(channelId)) {
            return new PaySuccessHandler();
        } else if (AliPayHelper.CHANNEL_ID.equals(channelId)) {
            return new AliPayHelper();
        } else if (CHANNEL_WECHAT_H5.equals(channelId)) {
            return new WechatH5PayHandler();
        }
        return null;
    }

    /**
     * POST sdkApiUrl + "pay-createOrder"; a loading dialog stays up until hideLoading. Every
     * failure reaches the callback with code 3.
     */
    public void pay(final Activity activity, final OrderModel order, final AlResultCallback<PayStatus> callback) {
        loading = ProgressDialog.show(activity, ResUtil.getStringResId("thee_ope_pay_creating_order"));
        UserProvider userProvider = AppComponents.getInstance().getUserProvider();
        RequestBuilder.post()
                .setUrl(ApiConfig.sdkApiUrl + "pay-createOrder")
                .addBodyParams(AppComponents.getInstance().getCommonParams()
                        .chain("token", userProvider.getUserInfo().getToken())
                        .chain("mark", order.getMark())
                        .chain("money", String.valueOf(order.getMoney()))
                        .chain("goods", order.getCommodity())
                        .chain("coupon_id", order.getCouponId())
                        .chain("channel", order.getChannelId())
                        .chain("passthrough", order.order.passthrough()))
                .addBodyParams(getExtraParams())
                .addHeader("mtoken", userProvider.getLoginInfo().getToken())
                .executeAsync(JsonResponseParser.class, new AlResultCallback<JsonResponseParser>() {
                    @Override
                    public void onResult(AlResult<JsonResponseParser> result) {
                        if (result.code() != 0 || result.data() == null) {
                            hideLoading();
                            callback.onResult(wrapResult(new AlResult<PayStatus>(3, false, result.message())));
                            return;
                        }
                        JSONObject data = result.data().getJson();
                        if (!checkOrderResult(data)) {
                            hideLoading();
                            callback.onResult(wrapResult(new AlResult<PayStatus>(3, false,
                                    ResUtil.getStringResId("thee_ope_pay_status_failed_details_order_broke"))));
                            return;
                        }
                        order.setPayId(data.optString("order_id"));
                        PayChannelPref.saveLatestChannel(order.getChannelId());
                        AlResult<Void> checked = checkOrderId(order.getPayId());
                        if (!checked.success()) {
                            hideLoading();
                            callback.onResult(wrapResult(new AlResult<PayStatus>(checked)));
                            return;
                        }
                        doPay(activity, data, callback);
                    }
                });
    }

    public boolean checkOrderResult(JSONObject order) {
        return new JsonChecker()
                .addNotEmpty("order_id")
                .validate(order);
    }

    public AlResult<Void> checkOrderId(String orderId) {
        return AlResult.OK;
    }

    public Map<String, String> getExtraParams() {
        return new HashMap<>();
    }

    public abstract void doPay(Activity activity, JSONObject order, AlResultCallback<PayStatus> callback);

    /**
     * Carries the result's code and message also as the PayStatus data.
     */
    public AlResult<PayStatus> wrapResult(AlResult<PayStatus> result) {
        return new AlResult<>(result, new PayStatus(result.code()).setDetails(result.message()));
    }

    public void hideLoading() {
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }
}
