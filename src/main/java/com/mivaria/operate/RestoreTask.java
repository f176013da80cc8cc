/*
 * Checks whether a domain group can go back to its first host. run sends an unsigned asynchronous
 * GET to the group's check API and passes the result to CheckCallback, which either resets the
 * group or calls extendDomain.
 */
package com.mivaria.operate;

import com.mivaria.operate.support.network.RequestBuilder;

public class RestoreTask implements Runnable {
    public final DomainRecovery.DomainCycle cycle;

    public RestoreTask(DomainRecovery.DomainCycle domainCycle) {
        cycle = domainCycle;
    }

    @Override
    public void run() {
        String currentDomain = cycle.getCurrent().host;
        // 检查当前使用的域名
        cycle.owner.log("[DomainCycle] check primary domain use %s\n", cycle.checkApi);
        RequestBuilder.get()
                .setUrl(cycle.checkApi)
                .setShouldSignUrl(false)
                .executeAsync(new CheckCallback(this, currentDomain));
    }

    public final void extendDomain() {
        final String host = cycle.getCurrent().host;
        // Moves the restore time RESTORE_DELAY_MS (3,600,000 ms) past now, saves it for the
        // current host and schedules the next check after the same delay.
        cycle.restoreAt = System.currentTimeMillis() + DomainRecovery.DomainCycle.RESTORE_DELAY_MS;
        cycle.owner.store.saveEntry(host, cycle.restoreAt);
        cycle.owner.log("[DomainCycle] extend domain %s to %s\n", host, cycle.restoreAt);
        cycle.scheduleRestore(DomainRecovery.DomainCycle.RESTORE_DELAY_MS);
    }
}
