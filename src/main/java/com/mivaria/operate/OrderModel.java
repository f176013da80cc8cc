/*
 * Wraps a TheeOrder with the amounts, goods name, coupon and channel returned by the server, plus
 * an OrderValidator built from the order's money and mark. That validator checks the model against
 * the order and records the coupon payment. parseResponse fills the fields, isPayable decides
 * whether payment can go on, and cancelPayment asks the server to drop a payment once payId is
 * set.
 */
package com.mivaria.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.mivaria.operate.api.TheeOrder;
import com.mivaria.operate.support.network.RequestBuilder;

import org.json.JSONObject;

public class OrderModel {
    public final TheeOrder order;
    public final OrderValidator memo;
    public double money;
    public String commodity; //商品名称
    public String couponId;
    public double discountMoney;
    public double pointsMoney;
    public String channelId;
    public JSONObject backupInfo;

    public String payId;

    public OrderModel(final TheeOrder order) {
        this.order = order;
        this.memo = new OrderValidator(order.money(), order.mark());
    }

    /**
     * Malformed JSON is swallowed and leaves every field as it was; a missing money key yields NaN
     * from optDouble.
     */
    public void parseResponse(String json) {
        try {
            final JSONObject jsonObject = new JSONObject(json);

            money = jsonObject.optDouble("money");
            commodity = jsonObject.optString("goods", "");
            couponId = jsonObject.optString("coupon_id", "");
            channelId = jsonObject.optString("channel", "");
            discountMoney = jsonObject.optDouble("discount_money");
            pointsMoney = jsonObject.optDouble("points_money");
            backupInfo = jsonObject.optJSONObject("backup_info");
        } catch (Exception ex) {
        }
    }

    public String getMark() {
        return order.mark();
    }

    public void setPayId(String payId) {
        this.payId = payId;
    }

    /**
     * The comparison with zero is exact, so only a server value of exactly 0 counts as free.
     */
    public boolean isFree() {
        return money == 0.0D;
    }

    public boolean checkMemo() {
        return memo.matchesOrderMark(this);
    }

    public void recordCoupon() {
        // couponId is null only before a successful parse, since parsing defaults it to an empty
        // string.
        if (couponId != null) {
            memo.setPayment(couponId, getMoney());
        }
    }

    public boolean isMemoReady() {
        return memo.matchesReceipt(this);
    }

    public String getChannelId() {
        return channelId;
    }

    public double getMoney() {
        return money;
    }

    public String getCommodity() {
        return commodity;
    }

    public String getCouponId() {
        return couponId == null ? "" : couponId;
    }

    public String getPayId() {
        return payId;
    }

    /**
     * A NaN money fails both tests and is not payable; money 0 is payable with any channel, while
     * 12.5 also needs a non-empty channelId.
     */
    public boolean isPayable() {
        return isFree() || money > -1.0 && !TextUtils.isEmpty(channelId);
    }

    /**
     * Sends a pay-cancel request for payId with the login token and does not wait for the reply;
     * nothing is sent while payId is empty.
     */
    public void cancelPayment() {
        // Payment, existed
        if (!TextUtils.isEmpty(payId)) {
            RequestBuilder.post()
                    .setUrl(ApiConfig.sdkApiUrl + "pay-cancel")
                    .addBodyParams(AppComponents.getInstance()
                            .getCommonParams()
                            .chain("p_order_id", payId))
                    .addHeader("mtoken", AppComponents.getInstance()
                            .getUserProvider()
                            .getLoginInfo()
                            .getToken())
                    .executeAndForget();
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "OrderModel{" +
                "origin=" + order +
                ", memo=" + memo +
                ", money=" + money +
                ", commodity='" + commodity + '\'' +
                ", couponId='" + couponId + '\'' +
                ", discountMoney=" + discountMoney +
                ", pointsMoney=" + pointsMoney +
                ", channelId='" + channelId + '\'' +
                ", backupInfo=" + backupInfo +
                ", payId='" + payId + '\'' +
                '}';
    }
}
