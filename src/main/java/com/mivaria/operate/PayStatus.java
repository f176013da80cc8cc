/*
 * Describes a payment result, made up of a numeric code with optional details, tip text, a display
 * code and an inquiry URL. Its setters return this, so calls can be chained. setCode also resets
 * displayCode, so a different display code must be set after it with setTipAndDisplayCode.
 */
package com.mivaria.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.Locale;

public class PayStatus {

    public static final int DEFAULT_CODE = 11;
    public int code;
    public String details;
    public String tip;
    /**
     * 索引码.
     * 默认使用code的值作为此码
     */
    public int displayCode;
    public int extraCode;
    public String inquiryUrl;
    public PayStatus(int code) {
        setCode(code);
    }

    public PayStatus setCode(int code) {
        // Each call makes displayCode follow code, which overwrites any value set earlier by
        // setTipAndDisplayCode.
        this.code = code;
        this.displayCode = code;
        return this;
    }

    public PayStatus setDetails(String details) {
        this.details = details;
        return this;
    }

    public PayStatus setDetailsResId(int detailsResId) {
        this.details = ResUtil.getStringById(detailsResId);
        return this;
    }

    public void setInquiryUrl(String testUrl) {
        this.inquiryUrl = testUrl;
    }

    public PayStatus setTip(String tip) {
        this.tip = tip;
        return this;
    }

    public PayStatus setTipResId(int tipResId) {
        this.tip = ResUtil.getStringById(tipResId);
        return this;
    }

    public PayStatus setTipAndDisplayCode(int tipResId, int displayCode) {
        this.tip = ResUtil.getStringById(tipResId);
        this.displayCode = displayCode;
        return this;
    }

    public String buildInquiryUrl() {
        // When inquiryUrl is null or empty, a URL is built from a fixed base address with
        // ac=display and porder set to the pay id of the current recharge order.
        return !TextUtils.isEmpty(inquiryUrl) ? inquiryUrl
                : String.format(Locale.US, "%s?ac=display&porder=%s",
                "https://pay.example/", RechargeController.getInstance().getOrder().getPayId());
    }

    public boolean isSuccess() {
        // Codes 0 and 2 both count as success; any other code, including DEFAULT_CODE 11, does
        // not.
        return code == 0 || code == 2;
    }

    @NonNull
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PayStatus{");
        // displayCode and extraCode are left out of this text.
        sb.append("code=").append(code);
        sb.append(", details='").append(details).append('\'');
        sb.append(", tip='").append(tip).append('\'');
        sb.append(", inquiryUrl='").append(inquiryUrl).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
