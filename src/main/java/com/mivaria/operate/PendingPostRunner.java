package com.mivaria.operate;

public class PendingPostRunner implements Runnable, Poster {
    public final MessageQueue queue;

    public PendingPostRunner() {
        queue = new MessageQueue();
    }

    @Override
    public void onResult(Subscription sub, PostPayload event) {
        // wrap subscriber & event into a pending post
        final EventPool pending = EventPool.obtain(sub, event);
        // push pending post to queue
        queue.offer(pending);
        // execution
        EventBus.getDefault().executor.execute(this);
    }

    @Override
    public void run() {
        // poll pending post
        final EventPool pending = queue.poll();
        if (pending == null) {
            Logger.logDebug("No pending post available");
            return;
        }
        // send event to subscriber
        EventBus.getDefault().invokeQueued(pending);
    }
}
