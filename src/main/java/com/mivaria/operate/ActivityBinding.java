/*
 * Binds an activity to an ExclusiveTask keyed by the subclass type, slot and parent. start()
 * subscribes a status listener under the task's key and enqueues the task. Status 1 hands the
 * activity to onActivityReady and status 2 runs stop(); stop() finishes the task and pause()
 * cancels it.
 */
package com.mivaria.operate;

import android.app.Activity;

public abstract class ActivityBinding {
    public final ExclusiveTask registration;
    public final StatusCallback listener;

    public ActivityBinding(final int slot, final int parent, final Activity activity) {
        registration = new ExclusiveTask(getClass(), slot, parent);
        listener = new StatusCallback() {

            @Override
            public void onResult(final PostPayload event) {
                final int status = event.getState();
                // Any status other than 1 or 2 is ignored, and the binding stays subscribed.
                if (status == 1) {
                    onActivityReady(activity);
                } else if (status == 2) {
                    stop();
                }
            }
        };
    }

    public void start() {
        // Subscribing before enqueue puts the listener in place before the task can post a status.
        EventBus.getDefault().register(registration.taskKey, listener);
        registration.enqueue();
    }

    public abstract void onActivityReady(final Activity activity);

    public void stop() {
        EventBus.getDefault().unregister(listener);
        registration.finish();
    }

    public void pause() {
        EventBus.getDefault().unregister(listener);
        registration.cancelAll();
    }

}
