package com.mivaria.operate;

/**
 * Ticks the watch every step: each tick tells it whether the game is out of the foreground.
 */
public class StatusPoller {

    public final VerifyInfo listener;
    public final UiDispatcher dispatcher = new UiDispatcher();
    public final Runnable tick = new Runnable() {
        @Override
        public void run() {
            listener.onVisibilityChanged(!PackageUtils.isAppForeground());
        }
    };

    public StatusPoller(VerifyInfo listener) {
        this.listener = listener;
    }

    public void start() {
        stop();
        dispatcher.postRepeating(tick, (long) listener.stepSeconds * VerifyInfo.MS_PER_SECOND);
    }

    public void stop() {
        dispatcher.removeAll();
    }
}
