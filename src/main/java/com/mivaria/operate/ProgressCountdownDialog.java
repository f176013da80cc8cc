/*
 * Progress dialog with an optional countdown: the constructor starts a TimeMachine task that
 * reports OK once the tick count reaches config.last, and dismissal stops the timer after a short
 * delay.
 */
package com.mivaria.operate;

import android.app.Activity;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.mivaria.operate.provider.TimeMachine;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.app.ProgressDialog;

public class ProgressCountdownDialog extends ProgressDialog {
    public final PopupResponse config;
    public ImageView progressView;
    public TimeMachine timer;
    public TimeMachine.AbsoluteConditionTask timerTask;

    /**
     * The countdown begins during construction, before the dialog is shown.
     */
    public ProgressCountdownDialog(Activity activity, PopupResponse config, AlResultCallback<Void> callback) {
        super(activity, config.content);
        this.config = config;
        startCountdown(callback);
    }

    @Override
    public void bindContent() {
        progressView = findViewById(ResUtil.getIdResId("thee_id_iv_cpb"));
        setDimAmount(config.transparency);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        ProgressIndicator.showWithColor(
                progressView, ResUtil.getColorById(ResUtil.getColorResId("thee_color_progress")), 0);
    }

    /**
     * Waits 800 ms before stopping the timer and closing, so the countdown can still fire its
     * callback in that gap; new Handler() binds to the calling thread's Looper, so call this from
     * a Looper thread such as the main one.
     */
    @Override
    public void dismiss() {
        new Handler().postDelayed(() -> {
            stopTimer();
            ProgressCountdownDialog.super.dismiss();
        }, 800L);
    }

    public final void setDimAmount(float dimAmount) {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = dimAmount;
        window.setAttributes(lp);
    }

    public final void startCountdown(AlResultCallback<Void> callback) {
        // A second call, or a last value of 0, starts nothing; with 0 the callback never fires
        // from here.
        if (timer != null || config.last == 0) return;
        timer = new TimeMachine(1L);
        timerTask = new TimeMachine.AbsoluteConditionTask(config.last) {
            @Override
            public void onTick(boolean millisTick, long second, long tick, long tock) {
                // Stops the timer before reporting so that later ticks cannot repeat the callback.
                if (tick >= threshold) {
                    ProgressCountdownDialog.this.stopTimer();
                    callback.onResult(AlResult.OK);
                }
            }
        };
        timer.addTickListener(timerTask);
        timer.start();
    }

    public final void stopTimer() {
        if (null != timer && timerTask != null) {
            timer.stopTicking();
            timer.removeTickListener(timerTask);
            timer = null;
            timerTask = null;
        }
    }
}
