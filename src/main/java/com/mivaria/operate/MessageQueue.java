/*
 * A thread-safe singly linked FIFO of EventPool nodes, chained through their next field. offer
 * appends at the tail and wakes waiters, poll removes from the head, and pollWait blocks briefly
 * when the queue is empty. All three lock the queue object, so head and tail always change
 * together.
 */
package com.mivaria.operate;

public final class MessageQueue {

    public EventPool head;
    public EventPool tail;

    public synchronized void offer(EventPool event) {
        if (event == null) {
            throw new NullPointerException("null cannot be enqueued");
        }
        if (tail != null) {
            tail.next = event;
            tail = event;
        } else if (head == null) {
            tail = head = event;
        } else {
            throw new IllegalStateException("Head present, but no tail");
        }
        notifyAll();
    }

    public synchronized EventPool poll() {
        EventPool event = head;
        if (head != null) {
            head = head.next;
            if (head == null) {
                tail = null;
            }
        }
        return event;
    }

    public synchronized EventPool pollWait(int millis) throws InterruptedException {
        if (head == null) {
            // Waits once, for at most millis ms (0 means until notified). If the queue is still
            // empty after the wait, or after a spurious wakeup, poll returns null.
            wait(millis);
        }
        return poll();
    }
}
