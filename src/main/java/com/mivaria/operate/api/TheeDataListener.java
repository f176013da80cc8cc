package com.mivaria.operate.api;

/**
 * <p> Thee SDK 带数据的结果回调（登录、切换账号）。
 */
public interface TheeDataListener<T> {

    /**
     * @param success 是否成功
     * @param code    结果码，0 为成功
     * @param message 结果描述
     * @param data    结果数据
     */
    void onResult(boolean success, int code, String message, T data);
}
