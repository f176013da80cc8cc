/*
 * Drains pending event records from a local and a remote event store and hands them to a
 * sequential runner for upload. run() only posts the inner uploadTask to the EventHub once an
 * application context exists. uploadTask checks the network and the backend flags, works out how
 * many records to take from each store, and removes them under a lock on ServiceLocator.class. It
 * then merges their events into one EventReportTask.
 */
package com.mivaria.operate;

import com.mivaria.operate.im.message.PBThee;

import java.util.ArrayList;
import java.util.List;

public class LogUploadTask implements Runnable {

    @Override
    public void run() {
        // Without an application context nothing is scheduled, and this check runs on the caller's
        // thread before posting.
        if (SdkEntry.getAppContext() == null) {
            return;
        }
        EventHub.getInstance().post(uploadTask);
    }

    public final Runnable uploadTask = new Runnable() {
        @Override
        public void run() {
            // Any exception or error in this pass is caught and dropped, so a failing pass just
            // ends silently.
            try {
                if (!AppChecks.isNetworkAvailable()) {
                    return;
                }
                SdkConfig config = EventHub.getInstance().getBackend();
                if (!(config.isLogEnabled() || config.isReceiptEnabled())) {
                    return;
                }
                int limit = config.getReportLimit();
                LocalEventStore localEventStore = ServiceLocator.getInstance().getDataStore();
                RemoteEventStore remoteEventStore = ServiceLocator.getInstance().getUserStore();
                List<EventRecord> eventHolders = new ArrayList<>();
                List<EventRecord> eventRecords = new ArrayList<>();
                synchronized (ServiceLocator.class) {
                    Logger.logErrorFormat("current= %d", localEventStore.count() + remoteEventStore.count());
                    // The backend flags choose the stores: receipts alone read only the local
                    // store, logs alone read only the remote one, and both split the limit. With
                    // limit 10 the local store gives up to 5, and if it returns 3 the remote store
                    // may fill 7.
                    if (config.isReceiptEnabled() && !config.isLogEnabled()) {
                        eventHolders = localEventStore.query(0, limit);
                    } else if (config.isLogEnabled() && !config.isReceiptEnabled()) {
                        eventRecords = remoteEventStore.query(0, limit);
                    } else {
                        eventHolders = localEventStore.query(0, limit / 2);
                        eventRecords = remoteEventStore.query(0, limit - eventHolders.size());
                    }
                    // Records are removed inside the same lock that queried them, so a later run
                    // cannot query them again; the upload itself is posted after the lock is
                    // released.
                    remoteEventStore.remove(eventRecords);
                    localEventStore.remove(eventHolders);
                    Logger.logErrorFormat("remaining= %d, limit: %d, upload= %d", localEventStore.count() + remoteEventStore.count(), limit, eventHolders.size() + eventRecords.size());
                }
                if (eventHolders.size() == 0 && eventRecords.size() == 0) return;
                SequentialTaskRunner sequentialTaskRunner = new SequentialTaskRunner();
                List<PBThee.Event> list = new ArrayList<>();
                // Remote events go first in the batch and local events follow them.
                for (EventRecord eventRecord : eventRecords) {
                    list.add(eventRecord.getEvent());
                }
                for (EventRecord eventHolder : eventHolders) {
                    list.add(eventHolder.getEvent());
                }
                sequentialTaskRunner.addTask(new EventReportTask(list));
                EventHub.getInstance().post(sequentialTaskRunner);
            } catch (Throwable ignored) {
            }
        }
    };
}
