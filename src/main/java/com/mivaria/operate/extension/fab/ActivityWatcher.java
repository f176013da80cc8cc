/*
 * Forwards the lifecycle events and content-layout changes of one Activity to a single
 * ActivityListener. Lifecycle callbacks arrive for every Activity in the Application, so each
 * handler compares the instance with the watched one. Resume reports visible, stop reports hidden,
 * and destroy reports onDestroyed and then detaches. attach stores the listener and registers with
 * the content view and the Application; detach clears the listener and unregisters both, and the
 * attached flag turns repeated calls of either into no-ops.
 */
package com.mivaria.operate.extension.fab;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

import com.mivaria.operate.extension.index.UserCenterWindowHelper;

public class ActivityWatcher implements
        Application.ActivityLifecycleCallbacks,
        View.OnLayoutChangeListener {

    public final Activity activity;
    public final View contentView;
    public ActivityListener listener;
    /**
     * True between attach and detach, and checked by both so neither runs twice.
     */
    public boolean attached;

    /**
     * Watches the lifecycle and the content layout of the given Activity.
     *
     * @param activity The target Activity.
     */
    public ActivityWatcher(Activity activity) {
        this.activity = activity;
        this.contentView = activity.findViewById(android.R.id.content);
        // Registered before attach; until a listener is set, onLayoutChange returns at its null
        // check.
        this.contentView.addOnLayoutChangeListener(this);
    }

    @Override
    public void onActivityCreated(Activity instance, Bundle state) {
    }

    @Override
    public void onActivityStarted(Activity instance) {
    }

    @Override
    public void onActivityResumed(Activity instance) {
        if (null != listener && instance == activity) {
            listener.onVisibilityChanged(true, true);
        }
    }

    @Override
    public void onActivityPaused(Activity instance) {
    }

    @Override
    public void onActivityStopped(Activity instance) {
        if (listener != null && instance == activity) {
            listener.onVisibilityChanged(false, true);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity instance, Bundle state) {
    }

    @Override
    public void onActivityDestroyed(Activity instance) {
        if (listener != null && instance == activity) {
            // The listener is notified before detach, because detach sets it to null.
            listener.onDestroyed(instance);
            detach();
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {

        // Layout passes while the Activity is finishing are dropped, so no size reaches the
        // listener of a closing Activity.
        if (this.listener == null || activity.isFinishing()) {
            return;
        }

        // At rotation 0 the listener gets the content size, e.g. bounds 0,24,1080,1920 give 1080
        // by 1896; at any other rotation it gets the right and bottom coordinates, 1080 by 1920.
        if (UserCenterWindowHelper.getRotation() == 0) {
            this.listener.onSizeChanged(right - left, bottom - top);
        } else {
            this.listener.onSizeChanged(right, bottom);
        }

    }

    /**
     * Attach this watcher to begin receiving Activity update events.
     */
    public void attach(ActivityListener listener) {
        if (attached) return;

        this.listener = listener;
        this.attached = true;
        this.contentView.addOnLayoutChangeListener(this);
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    /**
     * Detach this watcher to remove any hooks onto the parent Activity.
     */
    public void detach() {
        if (!attached) return;

        this.attached = false;
        this.listener = null;
        this.contentView.removeOnLayoutChangeListener(this);
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }

    /**
     * Listener for lifecycle events of the watched Activity.
     */
    public interface ActivityListener extends SizeListener {
        void onDestroyed(Activity activity);

        void onVisibilityChanged(boolean visible, boolean fromLifecycle);
    }

    /**
     * Simple listener for responding to size change events.
     */
    public interface SizeListener {
        void onSizeChanged(int w, int h);
    }
}
