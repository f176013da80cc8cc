/*
 * Holds a product id and the login uid captured at construction, plus a payment set later, and
 * checks orders against them.
 */
package com.mivaria.operate;

import android.text.TextUtils;

import com.mivaria.operate.api.TheeOrder;

public class OrderValidator {
    public final String productId;
    public final String userUid;
    public float unitPrice;
    public String currency;
    public double amount;

    public OrderValidator(float unitPrice, String productId) {
        this.unitPrice = unitPrice;
        this.productId = productId;
        // The login uid is read once here; matchesOrderMark compares it with the uid current at
        // check time.
        this.userUid = AppComponents.getInstance().getUserProvider().getLoginInfo().getUid();
    }

    public void setPayment(String currency, double amount) {
        this.currency = currency;
        this.amount = amount;
    }

    public boolean matchesOrderMark(OrderModel model) {
        TheeOrder order = model.order;
        // Example: mark "p1" with current uid "u9" gives "p1u9", which matches productId "p1"
        // created under uid "u9".
        String uid = AppComponents.getInstance().getUserProvider().getLoginInfo().getUid();
        // the order mark with the current user must equal the product id with the user at creation
        return TextUtils.equals(order.mark() + uid, productId + userUid);
    }

    public boolean matchesReceipt(OrderModel model) {
        String couponId = model.getCouponId();
        // A non-empty coupon id must equal the stored currency and the stored amount must equal
        // the model's money exactly; an empty or null coupon id always passes.
        if (!TextUtils.isEmpty(couponId)) {
            if (TextUtils.equals(couponId, currency)) {
                return amount == model.getMoney();
            }
            return false;
        } else {
            return TextUtils.isEmpty(couponId);
        }
    }
}
