package com.mivaria.operate.api;

/**
 * <p> Thee SDK 结果回调（初始化、支付）。
 */
public interface TheeListener {

    /**
     * @param success 是否成功
     * @param code    结果码，0 为成功
     * @param message 结果描述
     */
    void onResult(boolean success, int code, String message);
}
