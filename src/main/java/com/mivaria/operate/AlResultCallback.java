/*
 * Receives the AlResult of a request made with executeAsync.
 */
package com.mivaria.operate;

import com.mivaria.operate.support.AlResult;

public interface AlResultCallback<T> {
    /**
     * 返回请求结果
     *  @param result
     */
    void onResult(AlResult<T> result);
}
