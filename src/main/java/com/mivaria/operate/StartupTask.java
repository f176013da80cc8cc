/*
 * Flushes EventHub, then schedules a log upload after the backend's report interval when logging
 * or receipts are enabled, and always schedules an EventFlusher after 10000 ms. It does nothing
 * when there is no app context.
 */
package com.mivaria.operate;

public class StartupTask implements Runnable {

    @Override
    public void run() {
        if (SdkEntry.getAppContext() == null) {
            return;
        }
        int delay = EventHub.getInstance().getBackend().getReportInterval();
        EventHub hub = EventHub.getInstance();
        SdkConfig cfg = hub.getBackend();
        hub.flush();
        if (cfg.isLogEnabled() || cfg.isReceiptEnabled()) {
            hub.postWithPriority(new LogUploadTask(), delay);
        }

        hub.postWithPriority(new EventFlusher(), 10000);
    }
}
