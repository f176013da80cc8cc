/*
 * Holds pending QueuedTask items in first-in, first-out order behind one shared instance; push
 * ignores null and always adds to that shared instance.
 */
package com.mivaria.operate;

import java.util.LinkedList;
import java.util.Queue;

public class EventQueue {
    public static final EventQueue INSTANCE = new EventQueue();

    public static EventQueue getInstance() {
        return INSTANCE;
    }

    public final Queue<QueuedTask> queue = new LinkedList<>();

    public QueuedTask poll() {
        // Returns null when the queue is empty.
        return queue.poll();
    }

    public void clear() {
        queue.clear();
    }

    public void push(QueuedTask task) {
        if (task == null) {
            return;
        }

        EventQueue.getInstance()
                .enqueue(task);
    }

    public final void enqueue(QueuedTask task) {
        queue.offer(task);
    }
}
