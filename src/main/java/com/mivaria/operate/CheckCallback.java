/*
 * Handles the result of a restore check for one domain group. On success the group goes back to
 * its first host and the switch is logged. Otherwise the task keeps the current host longer and
 * schedules another check.
 */
package com.mivaria.operate;

import com.mivaria.operate.support.AlResult;

public class CheckCallback implements AlResultCallback<ApiResponse> {
    public final String domain;
    public final RestoreTask task;

    public CheckCallback(RestoreTask task, String domain) {
        this.task = task;
        this.domain = domain;
    }

    @Override
    public void onResult(AlResult<ApiResponse> result) {
        if (result.success()) {
            // 恢复重置
            task.cycle.resetDomain();
            // 恢复通知
            task.cycle.owner.log("[DomainCycle] restored '%s'->'%s' after check",
                    domain, task.cycle.getCurrent().host);
        } else {
            // 延长当前使用域名
            task.extendDomain();
        }
    }
}
