/*
 * Pools delivery records that pair a PostPayload with a Subscription and chain them through next.
 * obtain reuses the last pooled record when there is one and builds a new record otherwise.
 * recycle clears a record and returns it to the pool, which keeps at most 10000 records.
 */
package com.mivaria.operate;

import java.util.ArrayList;
import java.util.List;

/**
 * A queued delivery (event plus subscription), linked through next and reused from a small pool.
 */
public final class EventPool {
    public static final List<EventPool> pool = new ArrayList<>();

    public PostPayload pendingUrl;
    public Subscription request;
    public EventPool next;

    public EventPool(PostPayload event, Subscription subscription) {
        this.pendingUrl = event;
        this.request = subscription;
    }

    public static EventPool obtain(Subscription subscription, PostPayload event) {
        synchronized (pool) {
            int size = pool.size();
            if (size > 0) {
                EventPool pending = pool.remove(size - 1);
                pending.pendingUrl = event;
                pending.request = subscription;
                pending.next = null;
                return pending;
            }
        }
        // The record is built outside the lock, because creating it touches no shared state.
        return new EventPool(event, subscription);
    }

    public static void recycle(EventPool pending) {
        // The fields are cleared so pooled records hold no old payload or subscription.
        pending.pendingUrl = null;
        pending.request = null;
        pending.next = null;
        synchronized (pool) {
            // Don't let the pool grow indefinitely
            if (pool.size() < 10000) {
                pool.add(pending);
            }
        }
    }
}
