package com.mivaria.operate.api;

/**
 * <p> Thee SDK 用户状态回调，通过 {@link TheeOperate#setUserListener} 设置。
 */
public interface TheeUserListener {

    /**
     * 用户已登出
     */
    void onLogout();

    /**
     * 用户已切换账号
     *
     * @param user 新的用户
     */
    void onSwitch(TheeUser user);
}
