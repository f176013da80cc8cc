/*
 * Pairs a FloatingBall with an ActivityWatcher for one Activity and offers a full hide, a show,
 * and a temporary hide that keeps state. The watcher feeds it lifecycle visibility, size changes
 * and destruction, and the ball feeds it clicks; a long click is passed on to the callback. It
 * also times how long the ball is on screen, writing the start time and duration into
 * EventTracker.EventArgs.
 */
package com.mivaria.operate.extension.fab;

import android.app.Activity;
import android.view.View;

import com.mivaria.operate.AppChecks;
import com.mivaria.operate.EventTracker;

public class FabPopup implements
        FabVisibility,
        ActivityWatcher.ActivityListener,
        FloatingBall.BallListener {

    public ActivityWatcher watcher;
    public FloatingBall animator;
    public FabSession.FabCallback callback;
    public long shownAt;
    public long accumulated;
    public boolean timing;
    /**
     * When set, a lifecycle hide adds the elapsed time to accumulated and restarts the clock
     * instead of resetting it.
     */
    public boolean resumePending;

    /**
     * If the activity is not alive, watcher and animator stay null. hide, hideTemporarily and
     * restore check for that.
     */
    public FabPopup(FabSession.ActivityRef host) {
        final Activity activity = host.activity;

        if (!AppChecks.isActivityAlive(activity)) {
            return;
        }

        watcher = new ActivityWatcher(activity);
        animator = FabView.create(activity).build();
    }

    @Override
    public void setCallback(FabSession.FabCallback callback) {
        this.callback = callback;
    }


    @Override
    public void hide() {
        // Hiding first ends any running display timing; the watcher is non-null whenever animator
        // is, since the constructor sets both together.
        onVisibilityChanged(false, false);
        if (null != animator) {
            // The position is saved only if the ball is still showing, before dismiss(false).
            if (animator.isAttached()) {
                animator.saveLocation();
            }
            animator.dismiss(false);
            watcher.detach();
        }
    }

    @Override
    public void show() {
        // Expects a live-Activity instance, since animator is used without a null check;
        // restoreLocation runs before addToWindow so the ball reappears where hide saved it.
        if (animator.isAttached()) return;
        animator.restoreLocation();
        watcher.attach(this);
        animator.setListener(this);
        animator.addToWindow();
    }


    @Override
    public void onDestroyed(Activity activity) {
        hide();
    }

    @Override
    public void onVisibilityChanged(boolean visible, boolean fromLifecycle) {
        // Becoming visible always restarts the clock, whether or not timing is set.
        if (visible) {
            // Start/resume timing.
            final long now = System.currentTimeMillis();
            shownAt = now;
            EventTracker.EventArgs.startTime = now;

        } else if (timing) {
            // Stop/pause timing.
            final long now = System.currentTimeMillis();
            // Example: shown at 1000 ms and stopped at 4000 ms with resumePending set gives
            // accumulated 3000 and restarts the clock; otherwise all figures go back to zero and
            // timing stops.
            if (fromLifecycle && resumePending) {
                accumulated += now - shownAt;
                EventTracker.EventArgs.duration = accumulated;
                final long resumedAt = System.currentTimeMillis();
                shownAt = resumedAt;
                EventTracker.EventArgs.startTime = resumedAt;
                resumePending = false;
            } else {
                accumulated = 0L;
                EventTracker.EventArgs.duration = 0L;
                timing = false;
            }
        }
    }


    @Override
    public void onSizeChanged(int width, int height) {
        animator.onSizeChanged(width, height);
    }

    @Override
    public void onClick() {
        animator.saveLocation();
    }

    @Override
    public void onLongClick() {
        // Without a callback a long click does nothing; with one, the clock starts before the
        // dialog is opened.
        if (null != callback) {
            onVisibilityChanged(true, false);
            callback.onTimeout();
        }
    }

    /**
     * Unlike hide, this keeps the watcher attached and does not save the position, so restore can
     * restore the ball.
     */
    public void hideTemporarily() {
        if (null != animator) {
            animator.setVisibility(View.GONE);
            animator.dismiss(true);
        }

    }

    public void restore() {
        if (null != animator) {
            animator.setVisibility(View.VISIBLE);
            animator.addToWindow();
            animator.refreshState();
        }
    }

    public boolean isRunning() {
        return animator.isAttached();
    }

    public void trackView() {
        final FabNoticeManager manager = FabNoticeManager.getInstance();
        manager.fetchNotice(animator);
    }

    public void markTimerActive() {
        timing = true;
    }
}
