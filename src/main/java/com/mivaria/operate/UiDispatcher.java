/*
 * Posts and cancels runnables on the main thread through one Handler bound to the main Looper,
 * including self-rescheduling repeats.
 */
package com.mivaria.operate;

import android.os.Handler;
import android.os.Looper;

public final class UiDispatcher {
    public final Handler handler;

    public UiDispatcher() {
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * 无限重复
     * @param runnable r
     * @param interval 间隔，毫秒
     */
    public void postRepeating(final Runnable runnable, final long interval) {
        postRepeating(runnable, interval, Integer.MAX_VALUE);
    }
    /**
     * 重复任务
     * @param runnable r
     * @param interval 间隔，毫秒
     * @param repeat 重复次数
     */
    public void postRepeating(final Runnable runnable, final long interval, final int repeat) {
        // Each run reschedules with repeat minus one, so repeat 3 with interval 100 runs at about
        // 100, 200 and 300 ms; a non-positive interval runs once with no repeats.
        if (repeat <= 0) {
            return;
        }
        if (interval <= 0) {
            handler.post(runnable);
            return;
        }
        // A repeating chain is posted as a new lambda each time, so cancel(runnable) cannot stop
        // it; removeAll or clearAllLater does.
        handler.postDelayed(() -> {
            runnable.run();
            postRepeating(runnable, interval, repeat - 1);
        }, interval);
    }

    public void removeAll() {
        try {
            handler.removeCallbacksAndMessages(null);
        } catch (Throwable t) {
            // ignored
        }
    }

    /**
     * Waits 30 ms, then drops every pending callback, including ones posted in that window.
     */
    public void clearAllLater() {
        handler.postDelayed(() -> handler.removeCallbacksAndMessages(null), 30L);
    }

    public void cancel(final Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    public void postDelayed(Runnable runnable, long delay) {
        handler.postDelayed(runnable, delay);
    }
}
