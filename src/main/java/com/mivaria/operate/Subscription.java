package com.mivaria.operate;

import android.support.annotation.NonNull;

import com.mivaria.operate.support.xbus.ThreadMode;

/**
 * Represents a subscription in a publish-subscribe pattern.
 * This class manages the subscriber's properties and handles the thread mode,
 * priority sorting, and other characteristics of the subscription.
 */
public class Subscription implements Comparable<Subscription> {

    /** The subscriber associated with this subscription */
    public StatusCallback subscriber;

    /** Identifier for the subscription */
    public int id;

    /** Priority level of the subscription, default is -1 (i.e., not set) */
    public int priority = -1;

    /** Whether the subscription is sticky, default is false (i.e., not sticky) */
    public boolean sticky;

    /** Whether the subscription is active */
    public boolean active;

    /** The thread mode in which the subscription is executed, default is MAIN */
    public ThreadMode threadMode = ThreadMode.MAIN;

    /**
     * Constructor to initialize the subscription with a subscriber.
     *
     * @param subscriber The subscriber of the subscription
     */
    public Subscription(StatusCallback subscriber) {
        // The subscriber is not checked for null.
        this.subscriber = subscriber;
        id = ClassIdRegistry.nextId();  // Get the next ID
        active = true;  // Default to active
    }

    /**
     * Compares this subscription with another subscription based on their priority.
     * Subscriptions with higher priority come first.
     *
     * @param o The other subscription to compare with
     * @return negative if this subscription has higher priority, positive otherwise
     */
    @Override
    public int compareTo(Subscription o) {
        // Negating is safe because Integer.compare returns only -1, 0 or 1. Equal priorities
        // compare as 0, so their order depends on the container, and a sorted set would keep only
        // one of them.
        return -Integer.compare(priority, o.priority);  // Larger priority comes first
    }

    /**
     * Sets the thread mode for the subscription.
     *
     * @param threadMode The thread mode to set
     * @return The current subscription object to allow method chaining
     */
    public Subscription setThreadMode(ThreadMode threadMode) {
        this.threadMode = threadMode;
        return this;
    }

    /**
     * Sets the priority for the subscription.
     *
     * @param priority The priority to set
     * @return The current subscription object to allow method chaining
     */
    public Subscription setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /**
     * Sets whether the subscription is sticky.
     *
     * @param sticky The sticky status to set
     * @return The current subscription object to allow method chaining
     */
    public Subscription setSticky(boolean sticky) {
        this.sticky = sticky;
        return this;
    }

    /**
     * Returns a string representation of the subscription object.
     *
     * @return A string representation of the subscription
     */
    @NonNull
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("Subscription{");

        // Build the subscription string
        sb.append("subscriber=").append(subscriber);
        sb.append(", id=").append(id);

        // Any priority below 0 is left out, not only the -1 default.
        if (priority > -1) sb.append(", priority=").append(priority);
        // Printed under the key "snap".
        if (sticky) sb.append(", snap=").append(sticky);

        sb.append(", active=").append(active);
        sb.append(", threadMode=").append(threadMode);
        sb.append('}');

        return sb.toString();
    }

}
