/*
 * Delivers payloads to callbacks keyed by an integer event id. Registering stores a Subscription
 * in subscriptionsById and appends its id to the list for its event. Posting puts the payload on a
 * per-thread queue and drains it: each payload's ids are resolved to live subscriptions, which are
 * sorted and passed to postToThread. postToThread either runs the callback inline or hands it to
 * one of three posters, chosen by thread mode. Unregistering removes entries only from
 * subscriptionsById, and stale ids are dropped from the per-event lists on the next post for that
 * id. Payloads kept by postSticky are replayed when a subscription registers with a sticky tag.
 */
package com.mivaria.operate;

import android.os.Looper;
import android.support.annotation.NonNull;

import com.mivaria.operate.support.xbus.ThreadMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 *  事件通知
 * Posted events ({@link #post(PostPayload)}) are delivered to the subscriptions registered for the event's id.
 * <p/>
 * The shared instance is returned by {@link #getDefault()}.
 * <p/>
 * Methods that are involved:
 * <ul>
 *     <li>{@link #register(SegmentEventTag, StatusCallback)}</li>
 *     <li>{@link #unregister(StatusCallback...)}</li>
 *     <li>{@link #removeStickyEvent(PostPayload)}</li>
 *     <li>{@link #registerOnce(SegmentEventTag, StatusCallback)}</li>
 * </ul>
 */
public class EventBus {

    /**
     * Created during class initialization, so the constructor's calls to OperateSdk and the main
     * Looper run at that point.
     */
    public static final EventBus DEFAULT = new EventBus();

    /**
     * Returns the default instance of EventBus.
     */
    public static EventBus getDefault() {
        return DEFAULT;
    }

    /**
     * Holds at most one kept payload per event id; a later postSticky with the same id replaces
     * the earlier one.
     */
    public final Map<Integer, PostPayload> stickyEvents = new ConcurrentHashMap<>();
    /**
     * Decides which subscriptions are live: unregister and one-shot delivery remove entries only
     * here, and posting skips any id no longer found in this map.
     */
    public final Map<Integer, Subscription> subscriptionsById = new ConcurrentHashMap<>();
    /**
     * The lists are CopyOnWriteArrayList so that register can append ids and post can remove them
     * while another thread is iterating the same list.
     */
    public final Map<Integer, List<Integer>> subscriptionIdsByEventId = new ConcurrentHashMap<>();

    public final Executor executor;
    public final Poster mainPoster;
    public final Poster backgroundPoster;
    public final Poster asyncPoster;

    /**
     * initialValue gives each thread its own state on its first get(), so queues and cancel flags
     * are not shared between threads.
     */
    public final ThreadLocal<PostingThreadState> currentPostingState = new ThreadLocal<PostingThreadState>() {
        @Override
        public PostingThreadState initialValue() {
            return new PostingThreadState();
        }
    };

    /**
     * Tracks one thread's drain. eventQueue holds payloads posted during the drain, and isPosting
     * marks that a drain is running. event and subscription name the delivery in progress so
     * cancelEventDelivery can check it. canceled carries that request back to the delivery loop.
     */
    public static final class PostingThreadState {
        public final List<PostPayload> eventQueue = new ArrayList<>();
        public boolean isPosting;
        public boolean isMainThread;
        public Subscription subscription;
        public PostPayload event;
        public boolean canceled;
    }

    public EventBus() {
        this.executor = OperateSdk.getExecutor();
        this.mainPoster = new QueueHandler(Looper.getMainLooper(), 10);
        this.backgroundPoster = new PendingPostRunner();
        this.asyncPoster = new PendingPostRunner();
    }

    /**
     * Registers a subscription that is removed after its first invocation.
     */
    public EventBus registerOnce(SegmentEventTag zone, StatusCallback s) {
        // Here the Subscription's sticky flag means one-shot: invokeSubscriber deactivates and
        // removes the subscription after its first callback. It is unrelated to sticky payloads.
        final Subscription subscription = new Subscription(s);
        subscription.sticky = true;
        return registerSubscription(zone, subscription);
    }

    /**
     * Similar to registerOnce{@link #registerOnce(SegmentEventTag, StatusCallback)}.
     * For sub-classed {@link Subscription}
     */
    public EventBus registerOnceSubscription(SegmentEventTag z, Subscription subscription) {
        subscription.sticky = true;
        return registerSubscription(z, subscription);
    }

    public EventBus register(SegmentEventTag subj, StatusCallback ab) {
        return registerSubscription(subj, new Subscription(ab));
    }

    /**
     * The tag supplies the event id, while the subscription's own id keys it in subscriptionsById.
     * Registering the same Subscription under two tags therefore keeps one map entry but adds its
     * id to both lists.
     */
    public EventBus registerSubscription(SegmentEventTag z, Subscription subscription) {
        int id = z.getCombinedId();
        int sid = subscription.id;
        // Shares the instance monitor with unregister, removeStickyEvent and dump, so the
        // get-or-create of the id list cannot race another registration.
        synchronized (this) {
            subscriptionsById.put(sid, subscription);
            List<Integer> subscriptionIds = subscriptionIdsByEventId.get(id);
            if (subscriptionIds != null) {
                subscriptionIds.add(sid);
            } else {
                subscriptionIds = new CopyOnWriteArrayList<>();
                subscriptionIds.add(sid);
                subscriptionIdsByEventId.put(id, subscriptionIds);
            }

            if (z.sticky) {
                // Replays the payload kept for this id at once, while the lock is still held, so
                // an inline delivery runs the callback inside the lock. Nothing happens if no
                // payload is kept for the id.
                postStickyToSubscription(id, subscription);
            }
        }
        Logger.logDebugFormat("[Register] XEvent{id=%s} %s, num(XEvent):%s, num(Subscription): %s", id, subscription, subscriptionIdsByEventId.size(), subscriptionsById.size());
        return this;
    }

    /**
     * Removes all subscriptions of the given subscribers
     */
    public synchronized EventBus unregister(@NonNull StatusCallback... subscriber) {
        // An empty argument list returns at once.
        if (subscriber.length == 0) {
            return this;
        }
        // Matches by callback identity, so a callback registered for several events loses all its
        // subscriptions. ConcurrentHashMap allows removing entries while iterating them.
        for (Map.Entry<Integer, Subscription> entry : subscriptionsById.entrySet()) {
            final Subscription mSub = entry.getValue();
            for (StatusCallback ab : subscriber) {
                if (ab == mSub.subscriber) {
                    int key = mSub.id;
                    // Marking the subscription inactive makes invokeQueued skip deliveries already
                    // handed to a poster.
                    mSub.active = false;
                    subscriptionsById.remove(key);
                    Logger.logDebugFormat("[Unregister] Remove subscription, id(%d), %s", key, ab);
                }
            }
        }
        return this;
    }

    /**
     * Posts the given event to the event bus.
     */
    public void post(@NonNull PostPayload event) {
        Logger.logDebugFormat("[Post] %s", event);
        PostingThreadState postingState = currentPostingState.get();
        if (postingState == null) {
            return;
        }
        List<PostPayload> eventQueue = postingState.eventQueue;
        eventQueue.add(event);
        // Only the outermost post on a thread drains the queue. A post made from inside a callback
        // finds isPosting set and returns, leaving its payload for the loop below, so payloads
        // posted on one thread are delivered in order rather than recursively.
        if (!postingState.isPosting) {
            postingState.isMainThread = isMainThread();
            postingState.isPosting = true;
            if (postingState.canceled) {
                Logger.logDebug("Internal error. Abort state was not reset");
                return;
            }
            try {
                while (!eventQueue.isEmpty()) {
                    // remove(0) takes the oldest payload first.
                    postSingleEvent(eventQueue.remove(0), postingState);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Cleared in finally so that the next post on this thread starts a new drain.
                postingState.isPosting = false;
                postingState.isMainThread = false;
            }
        }
    }

    /**
     * Takes effect only when called on the posting thread, from a POSTING-mode callback, for the
     * payload being delivered. Any other call logs the reason and leaves canceled false.
     */
    public void cancelEventDelivery(PostPayload event) {
        PostingThreadState postingState = currentPostingState.get();
        if (postingState == null) {
            Logger.logErrorAlways("currentPostingThreadState not exist");
            return;
        }
        boolean threadError = false;
        if (!postingState.isPosting) {
            Logger.logErrorAlways("This method may only be called from inside event handling methods on the posting thread");
        } else if (event == null) {
            Logger.logErrorAlways("Event may not be null");
        } else if (postingState.event != event) {
            Logger.logErrorAlways("Only the currently handled event may be aborted");
        } else if (postingState.subscription.threadMode != ThreadMode.POSTING) {
            Logger.logErrorAlways("Event handlers may only abort the incoming event");
        } else {
            threadError = true;
        }
        // postSingleEventForType reads this flag right after postToThread returns and, if it is
        // true, skips the remaining subscriptions in sort order.
        postingState.canceled = threadError;
    }

    /**
     * Posts the given event to the event bus and keeps it for subscriptions registered later.
     */
    public void postSticky(@NonNull PostPayload event) {
        // Within this class, the payload's tag flag is read only by postSingleEvent, to choose its
        // log message.
        event.tag.sticky = true;
        synchronized (stickyEvents) {
            // Kept before posting, so a subscription registered later with a sticky tag still
            // receives the payload.
            stickyEvents.put(event.eventId, event);
        }
        post(event);
    }

    /**
     * Removes the sticky event with the id of the given event and the subscriptions registered for that id.
     */
    public void removeStickyEvent(PostPayload event) {
        Logger.logDebugFormat("[Remove sticky event] %s", event);
        // Drops the whole id list for the event as well as the kept payload. Subscriptions still
        // in subscriptionsById stop receiving this event id until they are registered again.
        synchronized (this) {
            int eid = event.eventId;
            stickyEvents.remove(eid);
            subscriptionIdsByEventId.remove(eid);
        }
    }

    public void invokeQueued(EventPool queuedByThreadMode) {
        // The holder is recycled before the callback runs; the locals keep the payload and
        // subscription it carried.
        PostPayload event = queuedByThreadMode.pendingUrl;
        Subscription subscription = queuedByThreadMode.request;
        EventPool.recycle(queuedByThreadMode);
        // Skips deliveries whose subscription was unregistered, or already fired as one-shot,
        // while it waited in the queue.
        if (subscription.active) {
            invokeSubscriber(event, subscription);
        }
    }

    public void invokeSubscriber(PostPayload event, Subscription subscription) {
        Logger.logDebugFormat("[Invoke] %s, %s", event, subscription);
        // Runs on the caller's thread. If onResult throws, the one-shot removal below is skipped
        // and the exception propagates to the caller.
        subscription.subscriber.onResult(event);
        // one-shot subscriptions are removed after their first invocation
        if (subscription.sticky) {
            subscription.active = false;
            subscriptionsById.remove(subscription.id);
        }
    }

    public final void postStickyToSubscription(int eid, Subscription subscription) {
        PostPayload stickyEvent = stickyEvents.get(eid);
        if (stickyEvent != null) {
            // Uses the registering thread's main-thread status, so a MAIN subscriber registered
            // off the main thread gets the replay through mainPoster.
            postToThread(subscription, stickyEvent, isMainThread());
        }
    }

    public final void postSingleEvent(PostPayload event, PostingThreadState postingState) throws Error {
        // When no delivery is made, the payload is only logged; it is neither kept nor retried.
        boolean subscriptionFound = postSingleEventForType(event, postingState);
        if (!subscriptionFound) {
            if (event.tag.sticky) {
                Logger.logWtfFormat("Sticky event now mismatch subscriber,  " + event);
            } else {
                Logger.logWtfFormat("No subscribers registered for " + event);
            }
        }
    }

    public final boolean postSingleEventForType(PostPayload event, PostingThreadState postingState) {
        // Builds a snapshot of live subscriptions first, so callbacks that register or unregister
        // do not change who receives this payload.
        List<Integer> subscriptionIds = subscriptionIdsByEventId.get(event.eventId);
        if (subscriptionIds != null) {
            List<Subscription> subscriptions = new ArrayList<>();
            for (Integer id : subscriptionIds) {
                Subscription subscription = subscriptionsById.get(id);
                if (subscription != null) {
                    subscriptions.add(subscription);
                } else {
                    // The subscription was unregistered, drop its stale id
                    Logger.logDebugFormat("Subscription not exist, but it's id(%s) in SubscriptionsByEid, so remove it", id);
                    // subscriptionIds is a List<Integer> and id is an Integer, so remove(Object)
                    // drops the id by value, not by index.
                    subscriptionIds.remove(id);
                }
            }
            boolean delivered = false;
            if (!subscriptions.isEmpty()) {
                // The order comes from Subscription's compareTo and decides which subscribers can
                // cancel delivery to the ones sorted after them.
                Collections.sort(subscriptions);
                boolean canceled = false;
                for (Subscription subscription : subscriptions) {
                    // Set for each subscription so that cancelEventDelivery can confirm it is
                    // being called for this delivery.
                    postingState.event = event;
                    postingState.subscription = subscription;
                    try {
                        postToThread(subscription, event, postingState.isMainThread);
                        // Becomes true once a handoff succeeds, even if the poster queued the
                        // delivery instead of running it.
                        delivered = true;
                        // Read before the finally block resets the flag for the next subscription.
                        canceled = postingState.canceled;
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        postingState.event = null;
                        postingState.subscription = null;
                        postingState.canceled = false;
                    }
                    if (canceled) {
                        break;
                    }
                }
                // Returns false when every id was stale or every handoff threw.
                return delivered;
            }
        }
        return false;
    }

    public final void postToThread(Subscription subscription, PostPayload event, boolean isMainThread) {
        // For example, a BACKGROUND subscriber posted to from the main thread goes to
        // backgroundPoster, but from a worker thread it runs inline. MAIN does the opposite.
        // MAIN_ORDERED and ASYNC always go through their posters, even when the current thread
        // already fits.
        switch (subscription.threadMode) {
            case POSTING:
                invokeSubscriber(event, subscription);
                break;
            case MAIN:
                if (isMainThread) {
                    invokeSubscriber(event, subscription);
                } else {
                    mainPoster.onResult(subscription, event);
                }
                break;
            case MAIN_ORDERED:
                mainPoster.onResult(subscription, event);
                break;
            case BACKGROUND:
                if (isMainThread) {
                    backgroundPoster.onResult(subscription, event);
                } else {
                    invokeSubscriber(event, subscription);
                }
                break;
            case ASYNC:
                asyncPoster.onResult(subscription, event);
                break;
            default:
                Logger.logErrorAlways("Unknown thread mode: " + subscription.threadMode);
        }
    }

    public final boolean isMainThread() {
        // A thread without a Looper has a null myLooper(), so it counts as not main.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Holds the instance lock, so register, unregister and removeStickyEvent cannot change the
     * maps while they are being logged.
     */
    public final synchronized void dump() {
        Logger.logDebug("======");
        Logger.logDebugFormat("Subscription set: %s", subscriptionsById.keySet());
        Logger.logDebug("SubscriptionByEid: ");
        for (Map.Entry<Integer, List<Integer>> entry : subscriptionIdsByEventId.entrySet()) {
            Logger.logDebugFormat("\t %s: %s", entry.getKey(), Arrays.toString(entry.getValue().toArray()));
        }
        Logger.logDebug("======");
    }
}
