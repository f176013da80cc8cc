package com.mivaria.operate;

import com.mivaria.operate.coupon.CouponParser;

import java.util.LinkedList;

/**
 * 登录后弹窗的顺序展示：前一个弹窗关闭后调用 showNext 展示下一个。
 */
public class UiController {
    public static final UiController INSTANCE = new UiController();
    public final LinkedList<Runnable> pending = new LinkedList<>();

    public static UiController getInstance() {
        return INSTANCE;
    }

    public void showNext() {
        Runnable next = pending.poll();
        if (next != null) {
            next.run();
        }
    }

    /**
     * The coupon popup's parsed answer; nothing loads it yet, so it stays null.
     */
    public CouponParser config;

    public CouponParser getConfig() {
        return config;
    }

    public void onUserCenterClosed() {
        showNext();
    }
}
