/*
 * Payment order passed to TheeOperate.recharge. It carries an amount, a merchant order number, an
 * optional commodity name and a passthrough string.
 */
package com.mivaria.operate.api;

import android.support.annotation.NonNull;

/**
 * <p> Thee订单
 */
public class TheeOrder {
    /**
     * <p> 商户订单号长度
     */
    public static int MARK_MAX_LENGTH = 32;

    /**
     * Amount in yuan as a float, fixed at construction together with mark.
     */
    public final float money;
    public final String mark;
    public String commodity;
    /**
     * Defaults to an empty JSON object string until passthrough(String) replaces it. That setter
     * returns this, so it can be chained after the constructor.
     */
    public String passthrough = "{}";

    /**
     * <p> 初始化Thee订单
     *
     * @param money     订单金额，最小单位:元
     * @param mark      商户订单号
     * @param commodity 商品名字（@Nullable）
     */
    public TheeOrder(float money, String mark, String commodity) {
        this.money = money;
        this.mark = mark;
        this.commodity = commodity;
    }

    /**
     * <p> 设置透传参数
     *
     * @param passthrough 透传
     */
    public TheeOrder passthrough(String passthrough) {
        this.passthrough = passthrough;
        return this;
    }

    public float money() {
        return money;
    }

    public String mark() {
        return mark;
    }

    public String commodity() {
        return commodity;
    }

    public String passthrough() {
        return passthrough;
    }

    @NonNull
    @Override
    public String toString() {
        return "Order{" +
                "mMoney=" + money +
                ", mMark='" + mark + '\'' +
                ", mCommodity='" + commodity + '\'' +
                ", mPassthrough='" + passthrough + '\'' +
                '}';
    }
}
