/*
 * Runs once per frame after a release: each run picks an edge target from the host's current
 * values, steps toward it, and then either reposts itself after FRAME_DELAY ms or reports the end.
 */
package com.mivaria.operate;

/**
 * 松手后将 {@link ViewHost} 逐帧移到最近的左右边界, 到达后回调 {@link ScrollListener#onScrollEnd()}
 */
public class ScrollDetector implements Runnable {
    public static final long FRAME_DELAY = 16;
    public final ViewHost view;
    public final ScrollListener listener;
    public boolean paused;

    public ScrollDetector(ViewHost view, ScrollListener listener) {
        this.view = view;
        this.listener = listener;
    }

    public void resume() {
        paused = false;
        // Removing first keeps at most one pending run.
        view.removeCallbacks(this);
        view.post(this);
    }

    public void pause() {
        paused = true;
        view.removeCallbacks(this);
    }

    public void stop() {
        view.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (paused) return;
        int x = view.getHostWidth();
        // Example: getMode() 1000, getSize() 100 and getHostWidth() 300 give 350 < 500, so target
        // is 0, dx is -300 and the first step is -100.
        int target = x + view.getSize() / 2 < view.getMode() / 2 ? 0 : view.getMode() - view.getSize();
        int dx = target - x;
        // 每帧移动剩余距离的 1/3, 至少 1 像素
        if (dx != 0) view.setSize(Math.abs(dx) < 3 ? dx : dx / 3, 0);
        if (dx == 0 || view.getHostWidth() == x) {
            listener.onScrollEnd();
        } else {
            view.postDelayed(this, FRAME_DELAY);
        }
    }

    public interface ScrollListener {
        void onScrollEnd();
    }
}
