/*
 * Ties a StatusPoller, a HeartbeatController and a PopupManager together and receives their
 * callbacks as a StatusListener. initComponents must run first: it builds the three helpers and
 * resets AntiModulePrefs once per day, and most methods use state or bannerHolder without a null
 * check. Counters advance on each invisible visibility callback and post closeTask, which starts
 * the controller, whenever the total crosses a heartbeat interval. scheduleBubble runs one
 * CountdownTask every 5 s, which shows bubbles at configured moments and the popup when time runs
 * out.
 */
package com.mivaria.operate;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VerifyInfo implements StatusListener {
    public static final int DEFAULT_STEP_SECONDS = 5;
    public static final int MS_PER_SECOND = 1000;

    public CountdownTask pendingTask;
    public boolean watching;
    /**
     * Seconds added per invisible callback. countdown and countdownTotal start at 1 in
     * startWatching and are set to -1 by destroy, reset and stop; resetTotal puts only the total
     * back to 1.
     */
    public int stepSeconds = DEFAULT_STEP_SECONDS;
    public int countdown = 1;
    public int countdownTotal = 1;
    public StatusPoller watcher;
    public HeartbeatController state;
    public final UiDispatcher scheduler = new UiDispatcher();
    public PopupManager bannerHolder;
    public final Runnable closeTask = new Runnable() {
        @Override
        public void run() {
            VerifyInfo.this.state.start();
        }
    };

    public void initComponents(){
        // If today's key holds 0, every stored value is wiped and today is marked with 1, so
        // values such as the per-uid seconds from onVisibilityChanged are cleared on the first
        // call of each new day.
        String date = new SimpleDateFormat("yyy_MM_dd", Locale.CHINA).format(new Date());
        int status = AntiModulePrefs.getInt(date);
        if (status == 0) {
            AntiModulePrefs.clearAll();
            AntiModulePrefs.putInt(date, 1);
        }

        bannerHolder = new PopupManager(this);
        state = new HeartbeatController(this);
        watcher = new StatusPoller(this);
    }

    public void setStepSeconds(int seconds) {
        this.stepSeconds = seconds;
    }

    public void release() {
        if (bannerHolder != null) {
            bannerHolder.dismissAll();
        }
        setShowing(false);
        SdkStartup.onInitSuccess();
    }

    public final void startWatching(boolean immediate) {
        // Proceeds only when checkUidChanged returns true; it then clears everything posted on the
        // scheduler and restarts both counters at 1 before the optional immediate closeTask.
        if (!state.checkUidChanged()) {
            return;
        }
        Logger.logError("start watch");
        watcher.start();
        scheduler.removeAll();
        countdownTotal = countdown = 1;
        if (immediate) {
            scheduler.post(closeTask);
        }
    }

    public void loadAd(boolean force, boolean idle, AlResultCallback<ConfigResponse> cb){
        state.restart(force, idle, cb);
    }

    public void loadAdCallback(AlResultCallback<ConfigResponse> cb){
        state.refresh(cb);
    }

    public void restart(boolean idle){
        // destroy runs first because it stops the poller, releases popups and resets the
        // controller, which would undo a watch started before it.
        destroy();
        startWatching(idle);
        state.registerLifecycle();
    }

    public boolean isShowing(){
        // Returns false before initComponents; setShowing has no such check.
        return state != null && state.hasPendingAction;
    }

    public void setShowing(boolean showing){
        state.hasPendingAction = showing;
    }

    public int getStatusCode(){
        return state.resultCode;
    }

    public int getCountValue(){
        // Both this getter and getTotalValue return -1 before initComponents.
        if(state == null){
            return -1;
        }
        return state.serverStatus;
    }

    public int getTotalValue(){
        if(state == null){
            return -1;
        }
        return state.serverCode;
    }

    public void destroy(){
        // Does nothing before initComponents. Unlike reset, it also calls release, which closes
        // popups, clears the pending flag and calls SdkStartup.onInitSuccess.
        Logger.logError("anti destroy");
        if(watcher == null){
            return;
        }
        watcher.stop();
        release();
        cancelPending();
        countdownTotal = countdown = -1;
        state.reset();
    }

    public void reset(){
        if(watcher == null){
            return;
        }
        watcher.stop();
        cancelPending();
        countdownTotal = countdown = -1;
        state.reset();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // watching pauses CountdownTask. Only an invisible call with no pending action or dialog
        // counts: both counters and the uid's stored total gain stepSeconds. With interval 60 and
        // step 5, the total goes 1, 6 … 56, 61, and 61 % 60 = 1 < 5 posts closeTask once per
        // interval crossed.
        watching = visible;
        if (visible || state.hasPendingAction || state.dialogShowing) {
            return;
        }
        countdownTotal += stepSeconds;
        countdown += stepSeconds;
        AntiModulePrefs.addInt(state.getLastUid(), stepSeconds);
        if (countdownTotal % state.heartbeatInterval < stepSeconds) {
            scheduler.post(closeTask);
        }
    }

    @Override
    public void showBubble(Notice bubble, Map<String, Object> extras) {
        Logger.logErrorFormat("onBubbleShow->={0}", bubble);
        // Bubbles with empty content are dropped.
        if (TextUtils.isEmpty(bubble.content)) {
            return;
        }
        bannerHolder.showBubble(bubble, extras);
    }

    @Override
    public void showPopup(AgaPopupConfig popup, Map<String, Object> extras) {
        bannerHolder.showAgaPopup(popup, extras);
    }

    @Override
    public void showBanner(AuthUiConfig cfg, Map<String, Object> extras) {
        bannerHolder.showButtonDialog(cfg, extras, null);
    }

    @Override
    public void showFloat(PopupConfig popup, Map<String, Object> extras) {
        bannerHolder.showPopupDialog(popup, extras, null);
    }

    @Override
    public void showNotice(PopupResponse top, Map<String, Object> extras) {
        bannerHolder.showInfoDialog(top, extras);
    }

    @Override
    public void dismissAll() {
        bannerHolder.closeInfoDialog();
    }

    @Override
    public void scheduleBubble(AgaPopupConfig popup, Map<String, Object> extras, ConfigResponse.CountdownConfig countdown, int interval) {
        // Finishes any previous task so only one countdown runs at a time; the new one repeats
        // every 5000 ms.
        CountdownTask task = pendingTask;
        if (task != null) {
            task.finish();
        }
        pendingTask = new CountdownTask(popup, extras, countdown, interval);
        scheduler.postRepeating(pendingTask, (long) DEFAULT_STEP_SECONDS * MS_PER_SECOND);
    }

    @Override
    public void cancelPending() {
        CountdownTask task = pendingTask;
        if (task != null) {
            task.finish();
        }
    }

    @Override
    public void setExtras(Map<String, Object> map){
        state.dispatchNotice(map);
    }

    @Override
    public void stop() {
        cancelPending();
        countdownTotal = countdown = -1;
        state.reset();
    }

    @Override
    public void setAdEnabled(boolean enabled) {
        bannerHolder.setBusy(enabled);
    }

    @Override
    public int getCountdown() {
        return countdown;
    }

    @Override
    public void resetTotal() {
        countdownTotal = 1;
    }

    public class CountdownTask implements Runnable {
        public final AgaPopupConfig request;
        public final ConfigResponse.CountdownConfig listener;
        public final Map<String, Object> extras;
        public int remaining;
        public boolean finished;

        public CountdownTask(AgaPopupConfig request, Map<String, Object> extras, ConfigResponse.CountdownConfig listener, int remaining) {
            this.listener = listener;
            this.request = request;
            this.remaining = remaining;
            this.extras = extras;
        }

        @Override
        public void run() {
            // Paused while the last visibility callback reported visible.
            if (finished || watching) {
                return;
            }
            // Example with interval 30 and moments [20, 10]: remaining 25 and 15 match nothing, 20
            // and 10 show their bubbles, and 0 marks the state as showing, opens the popup and
            // ends the task.
            remaining -= DEFAULT_STEP_SECONDS;
            Logger.logErrorFormat("count down remain ={0}", remaining);
            int threshold = findThreshold(remaining, listener.moments);
            if (threshold > 0) {
                Notice bubble = listener.entriesByMoment.get(threshold);
                if (bubble != null) {
                    bannerHolder.showBubble(bubble, extras);
                }
            } else if (threshold == 0) {
                setShowing(true);
                bannerHolder.showAgaPopup(request, extras);
                finished = true;
            }
        }

        public final void finish() {
            // Cancels the scheduler's repeats, and finished also stops a run that is already
            // queued.
            finished = true;
            remaining = 0;
            scheduler.cancel(this);
        }

        // 0 when time is up, the moment whose step window contains remaining, else -1
        public final int findThreshold(int remaining, List<Integer> moments) {
            if (remaining <= 0) {
                return 0;
            }
            for (Integer moment : moments) {
                // Each window (moment - 5, moment] is one step wide, so a positive moment below
                // the starting value is matched by exactly one value of remaining.
                if (remaining > moment - DEFAULT_STEP_SECONDS && remaining <= moment) {
                    return moment;
                }
            }
            return -1;
        }
    }
}
