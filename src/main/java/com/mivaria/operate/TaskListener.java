/*
 * Only onResult must be implemented; the reset and progress callbacks default to no-ops.
 */
package com.mivaria.operate;

import com.mivaria.operate.support.AlResult;

/**
 * 后台任务进度及结果回调
 */
public abstract class TaskListener<T> {

    public void onReset() {
    }

    public void onUpdate(long... values) {
    }

    public abstract void onResult(AlResult<T> value);
}
