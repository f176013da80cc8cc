/*
 * Lets tasks bound to the same ActivityBinding class run one at a time, and lets a higher-priority
 * task preempt the running one. A static map keeps one priority queue per class name, and the head
 * of that queue is the active task. enqueue, finish and cancelAll change the queue. dispatchStart
 * and dispatchPreempt post a TaskMessage with the new state on the default EventBus.
 */
package com.mivaria.operate;

import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;

public class ExclusiveTask implements Comparable<ExclusiveTask> {

    public final Class<? extends ActivityBinding> taskClass;

    public final int priority;

    public final SegmentEventTag taskKey;

    public long startTime;

    public int state;

    public static final int STATE_PENDING = 0;

    public static final int STATE_ACTIVE = 1;

    public static final int STATE_PREEMPTED = 2;

    /**
     * Keyed by class name; the constructor creates the entry, so getQueue finds a queue for every
     * constructed task.
     */
    public static final Map<String, Queue<ExclusiveTask>> queuesByClass = new HashMap<>();

    public ExclusiveTask(Class<? extends ActivityBinding> cls, int id, int priority) {
        this.taskKey = new SegmentEventTag(cls, id);
        this.taskClass = cls;
        this.priority = priority;

        String className = cls.getName();
        if (!queuesByClass.containsKey(className)) queuesByClass.put(className, new PriorityQueue<ExclusiveTask>());
    }

    @Override
    public int compareTo(ExclusiveTask other) {
        // Orders by higher priority first, then by earlier startTime: priorities 5 and 7 put 7 at
        // the head, and of two priority-5 tasks started at 100 and 200 ms, the one from 100 ms
        // comes first.
        int priorityDiff = other.priority - priority;

        return priorityDiff != 0 ? priorityDiff : -Long.compare(other.startTime, startTime);
    }

    public int getKeyId() {
        return taskKey.getCombinedId();
    }

    public void enqueue() {
        state = STATE_PENDING;
        startTime = System.currentTimeMillis();

        Queue<ExclusiveTask> queue = getQueue();

        // An empty queue means nothing is running, so this task starts at once.
        if (queue.isEmpty()) {
            queue.offer(this);
            dispatchStart();
        } else {
            ExclusiveTask currentTask = queue.peek();

            // A task whose key id matches the head is neither queued nor started, so enqueueing
            // the running task again does nothing.
            if (currentTask != null && getKeyId() != currentTask.getKeyId()) {
                // Only a strictly higher priority preempts: with a head of 5, a new task of 7
                // removes the head, marks it preempted and starts the new task, while a new task
                // of 5 waits in the queue. The preempted task is dropped, not queued again.
                if (priority > currentTask.priority) {
                    ExclusiveTask preemptedTask = queue.poll();
                    if (preemptedTask != null) preemptedTask.dispatchPreempt();

                    queue.offer(this);
                    dispatchStart();
                } else {
                    queue.offer(this);
                }
            }
        }
    }

    public void finish() {
        Queue<ExclusiveTask> queue = getQueue();
        if (queue.isEmpty()) return;

        ExclusiveTask currentTask = queue.peek();
        // Only the head can finish; finish on a waiting task leaves it queued. Removing the head
        // starts the next task by priority.
        if (currentTask != null && currentTask.getKeyId() == getKeyId()) {
            if (queue.poll() != null) {
                ExclusiveTask nextTask = queue.peek();
                if (nextTask != null) nextTask.dispatchStart();
            }
        }
    }

    public void cancelAll() {
        Queue<ExclusiveTask> queue = getQueue();
        // Clears waiting and active tasks alike without posting any message.
        if (!queue.isEmpty()) queue.clear();
    }

    public final void dispatchStart() {
        state = STATE_ACTIVE;
        EventBus.getDefault().post(createMessage());
    }

    public final void dispatchPreempt() {
        state = STATE_PREEMPTED;
        EventBus.getDefault().post(createMessage());
    }

    public final PostPayload createMessage() {
        // The message carries this task's key and current state, so listeners tell tasks apart by
        // key.
        PostPayload message = new TaskMessage(taskKey);
        message.setState(state);
        return message;
    }

    public final Queue<ExclusiveTask> getQueue() {
        return queuesByClass.get(taskClass.getName());
    }

    public static class TaskMessage extends PostPayload {

        public TaskMessage(SegmentEventTag tag) {
            super(tag);
        }

    }

}
