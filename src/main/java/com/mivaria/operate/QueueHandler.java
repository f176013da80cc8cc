/*
 * Batches results onto one looper thread. onResult, called from any thread, queues each
 * subscription and payload, and posts a handler message unless one is already pending.
 * handleMessage drains the queue and invokes each event through EventBus. The scheduled flag, set
 * under the handler's own lock, keeps at most one drain message outstanding. A drain that runs for
 * batchMillis or longer posts a new message and returns, so the looper can run other work.
 */
package com.mivaria.operate;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

public class QueueHandler extends Handler implements Poster {

    public final MessageQueue queue;

    /**
     * True while a drain message is posted or running; onResult posts a message only when this is
     * false.
     */
    public boolean scheduled;

    public final int batchMillis;

    public QueueHandler(Looper looper, int batchMillis) {
        super(looper);
        this.batchMillis = batchMillis;
        queue = new MessageQueue();
    }

    @Override
    public void onResult(Subscription subscription, PostPayload payload) {
        EventPool eventPool = EventPool.obtain(subscription, payload);

        synchronized (this) {
            queue.offer(eventPool);

            if (!scheduled) {
                scheduled = true;
                if (!sendMessage(obtainMessage())) {
                    Log.e("X-BUS", "Could not send handler message");
                }
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        final MessageQueue localQueue = queue;
        // stays scheduled only when another batch message was posted
        boolean rescheduled = false;
        // set when the locked re-poll found the queue empty and cleared scheduled itself
        boolean drained = false;
        try {
            long started = SystemClock.uptimeMillis();
            while (true) {
                EventPool event = localQueue.poll();
                if (event == null) {
                    // The empty check is repeated under the lock that onResult holds while
                    // offering and testing scheduled. Clearing scheduled there means any later
                    // offer posts a fresh message, so no queued event is left without a drain.
                    synchronized (this) {
                        // Check again, this time in synchronized
                        event = localQueue.poll();
                        if (event == null) {
                            scheduled = false;
                            drained = true;
                            return;
                        }
                    }
                }
                EventBus.getDefault().invokeQueued(event);

                long timeInMethod = SystemClock.uptimeMillis() - started;
                // For example, with batchMillis 10 and events taking 4 ms each, the third event
                // brings the time to 12 ms, so a new message is posted and this drain returns.
                if (timeInMethod >= batchMillis) {
                    if (!sendMessage(obtainMessage())) {
                        Logger.logErrorFormatAlways("X-BUS", "Could not send handler message");
                    }
                    rescheduled = true;
                    return;
                }
            }
        } finally {
            // Runs on every other exit, including an exception from invokeQueued, so a later
            // onResult can schedule again.
            if (!drained) {
                scheduled = rescheduled;
            }
        }
    }
}
