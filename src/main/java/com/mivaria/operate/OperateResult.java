package com.mivaria.operate;

/**
 * 结果回调基类
 *
 * @param <Data> 结果数据类型
 */
public class OperateResult<Data> {
    /**
     * Codes run from 0 to 5, and -1 means no result has been set yet.
     */
    public static final int CODE_UNSET = -1;
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_FAILURE = 1;
    public static final int CODE_CANCELLED = 2;
    public static final int CODE_TIMEOUT = 3;
    public static final int CODE_NETWORK_ERROR = 4;
    public static final int CODE_OTHER = 5;

    /**
     * These are empty hooks. Subclasses override only the ones they need.
     */
    public void onReset() {
    }

    public void onUpdate(long... values) {
    }

    /**
     * @param code 结果描述码
     * @param msg  结果描述信息
     * @param data 结果数据
     */
    public void onComplete(int code, String msg, Data data) {
    }
}
