package com.mivaria.operate;

import com.mivaria.operate.im.message.PBThee;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves the queued events into SQLite: runtime logs to the log table, receipts to the receipt
 * table, each only while its report switch is on. The moved events leave the queue.
 */
public class EventFlusher implements Runnable {
    @Override
    public void run() {
        SdkConfig config = EventHub.getInstance().getBackend();
        // The forced upload and the timer both flush: one lock keeps an event from being stored twice.
        synchronized (ServiceLocator.class) {
            List<PBThee.Event> events = new ArrayList<>(EventHub.getInstance().getEvents());
            for (PBThee.Event event : events) {
                if (event.getType() == PBThee.Event.Type.RUNTIME_LOG) {
                    if (config.isLogEnabled()) {
                        ServiceLocator.getInstance().getUserStore().insert(new EventRecord(0, event));
                    }
                } else if (config.isReceiptEnabled()) {
                    ServiceLocator.getInstance().getDataStore().insert(new EventRecord(0, event));
                }
            }
            EventHub.getInstance().getEvents().removeAll(events);
        }
    }
}
