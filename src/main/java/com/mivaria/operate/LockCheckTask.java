/*
 * Checks whether the deliver service's single-instance lock can be taken; when it can, the lock is
 * freed at once and a wake-up broadcast goes out with isHostProcess false. A null lock means no
 * broadcast is sent.
 */
package com.mivaria.operate;

import android.content.Context;

import com.mivaria.operate.im.port.control.service.DeliverService;

public class LockCheckTask implements Runnable {
    @Override
    public void run() {
        Context context = SdkEntry.getAppContext();
        if (context != null) {
            DeliverService.SingleInstanceLock lock = DeliverService.SingleInstanceLock.tryAcquire(context);
            boolean locked = lock != null;
            Logger.logErrorFormat("locked:%b", locked);
            if (locked) {
                // Released before broadcasting, so the check only probes the lock and never keeps
                // it.
                lock.release();
                ServiceLauncher.wakeUp(SdkEntry.getAppContext(), false);
            }
        }
    }
}
