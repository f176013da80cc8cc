/*
 * Shows one banner view at a time as a panel window over the current activity and queues the rest.
 * Callers chain the setters to fill layoutParams and wire the buttons, then call show; while the
 * static bannerShowing flag is true, show pushes the instance onto EventQueue instead. dismiss
 * removes the view, clears the flag and shows the next queued banner. The countdown setters tick
 * once per second on the button's own message queue and end in a delayed dismiss.
 */
package com.mivaria.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.support.Device;

public class QueuedTask {
    /**
     * Key of a counter in EncryptedPrefs that the countClose path of setCloseCountdown never
     * raises past MAX_CLOSE_CLICKS; DELAY_MS is both the tick length and the last delay before
     * dismissal.
     */
    public static final String CLOSE_COUNTER_KEY = "KEY_CLOSE_COUNTER";
    public static final int MAX_CLOSE_CLICKS = 3;
    public static final long DELAY_MS = 1000L;

    /**
     * Shared by every instance: true from a successful addView until dismiss, and show tests it to
     * choose between adding and queueing.
     */
    public static boolean bannerShowing = false;
    public View contentView;
    public WindowManager windowManager;
    public final WindowManager.LayoutParams layoutParams;
    /**
     * Static, so the side chosen by the latest show call is reused by dismiss for the next queued
     * banner.
     */
    public static boolean alignLeft = false;
    /**
     * Set by showDelayed; it skips the default left margin in show and, for a banner shown from
     * the queue, schedules its removal after 5000 ms.
     */
    public boolean autoDismiss = false;
    /**
     * Per instance; true only after this instance's addView succeeded, so dismiss does nothing on
     * banners that were queued or never shown.
     */
    public boolean added = false;
    public int topMargin;
    public boolean dismissOnTouch;

    public QueuedTask(){
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.width =  WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height =  WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.TOP | Gravity.END;
        layoutParams.windowAnimations =  ResUtil.getStyleResId("thee.Operate.Banner.Animation.Style");
    }

    public static QueuedTask create(){
        return new QueuedTask();
    }

    public QueuedTask setContentView(View view){
        contentView = view;
        return this;
    }

    public QueuedTask setAnimation(int animationResId){
        layoutParams.windowAnimations = animationResId;
        return this;
    }

    public QueuedTask setGravity(int gravity){
        layoutParams.gravity = gravity;
        return this;
    }

    public QueuedTask setWidth(int width){
        layoutParams.width = width;
        return this;
    }

    public QueuedTask setX(int xOffset){
        layoutParams.x = xOffset;
        return this;
    }

    public QueuedTask setTopMargin(int topMargin){
        this.topMargin = topMargin;
        return this;
    }

    // 点击横幅以外的区域时关闭
    public QueuedTask setDismissOnTouch(boolean dismissOnTouch){
        this.dismissOnTouch = dismissOnTouch;
        return this;
    }

    public QueuedTask setPositiveListener(View.OnClickListener listener){
        return setClickListener(ResUtil.getIdResId("thee_ope_id_banner_action_positive"), listener);
    }

    public void setPositiveAction(Spanned text, View.OnClickListener cb){
        if (contentView != null) {
            TextView tx = contentView.findViewById(ResUtil.getIdResId("thee_ope_id_banner_action_positive"));
            if (tx == null) {
                return;
            }
            if(!TextUtils.isEmpty(text)) {
                tx.setText(text);
            }
            tx.setOnClickListener(cb);
        }
    }

    /**
     * Needs setContentView first, since contentView is read without a null check. With millis 5000
     * the text shows 5, 4, 3, 2 and 1, a second apart; the tick that finds 1 calls dismissDelayed,
     * so the banner goes about 6 s after the call. Below 1000 ms, seconds is 0 and no tick branch
     * matches, so only a click dismisses; at 0 or less, format is shown as plain text. format must
     * take one long argument.
     */
    public QueuedTask setNegativeCountdown(final String format,long millis){
        final TextView negative = contentView.findViewById(ResUtil.getIdResId("thee_ope_id_banner_action_negative"));
        if(negative == null){
            return this;
        }
        if(millis > 0){
            final long seconds = millis / 1000L;
            negative.setText(Html.fromHtml(String.format(format, seconds)));
            final Runnable tick = new Runnable() {
                private long remaining = seconds;
                @Override
                public void run() {
                    if(remaining > 1){
                        negative.setText(Html.fromHtml(String.format(format,--remaining)));
                        negative.postDelayed(this,DELAY_MS);
                    }else if(remaining == 1){
                        negative.removeCallbacks(this);
                        dismissDelayed(DELAY_MS);
                    }
                }
            };
            negative.postDelayed(tick,DELAY_MS);
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    negative.removeCallbacks(tick);
                    dismiss();
                }
            });
        }else{
            negative.setText(format);
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        return this;
    }

    /**
     * Same tick pattern as setNegativeCountdown, using the thee_ope_close_count string but without
     * the millis > 0 branch, so millis under 1000 shows 0 and never dismisses by itself.
     */
    public QueuedTask setCloseCountdown(long millis, final boolean countClose){
        final TextView negative = contentView.findViewById(ResUtil.getIdResId("thee_ope_id_banner_action_negative"));
        if(negative == null){return this;}
        final long seconds = millis / 1000L;
        negative.setText(ResUtil.formatStringById(ResUtil.getStringResId("thee_ope_close_count"), seconds));
        final Runnable tick = new Runnable() {
            private long remaining = seconds;
            @Override
            public void run() {
                if(remaining > 1){
                    negative.setText(  ResUtil.formatStringById(ResUtil.getStringResId("thee_ope_close_count"),--remaining));
                    negative.postDelayed(this,DELAY_MS);
                }else if(remaining == 1){
                    negative.removeCallbacks(this);
                    dismissDelayed(DELAY_MS);
                }
            }
        };
        negative.postDelayed(tick,DELAY_MS);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts a manual close only when countClose is set; once the stored value reaches
                // 3 the test fails, so it stays at most MAX_CLOSE_CLICKS.
                if(countClose && EncryptedPrefs.loadInt(CLOSE_COUNTER_KEY,0) < MAX_CLOSE_CLICKS){
                    EncryptedPrefs.saveInt(CLOSE_COUNTER_KEY, EncryptedPrefs.loadInt(CLOSE_COUNTER_KEY,0) + 1);
                }
                negative.removeCallbacks(tick);
                dismiss();
            }
        });
        return this;
    }

    public QueuedTask setClickListener(int viewId, View.OnClickListener callback){
        if (contentView != null) {
            final View negative = contentView.findViewById(viewId);
            if(negative == null){
                return this;
            }
            negative.setOnClickListener(callback);
        }
        return this;
    }

    @SuppressLint("WrongConstant")
    public QueuedTask show(boolean fromLeft) {
        try{
            alignLeft = fromLeft;
            final Activity activity = AppComponents.getInstance().getCurrentActivity();
            if(contentView == null){
                return this;
            }
            if(!AppChecks.isActivityAlive(activity)){
                return this;
            }
            windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
            // Another banner is on screen, so this one is parked; dismiss will poll it and call
            // show again.
            if(bannerShowing){
                EventQueue.getInstance().push(this);
                return this;
            }
            if(windowManager != null){
                 // FLAG_NOT_FOCUSABLE keeps key input with the activity, and FLAG_LAYOUT_NO_LIMITS
                 // lets a negative x place the window past the screen edge for the slide-in.
                 layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
                layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                layoutParams.format = PixelFormat.TRANSLUCENT;
                // ACTION_OUTSIDE is only delivered with FLAG_WATCH_OUTSIDE_TOUCH; returning false
                // leaves the event unconsumed.
                if(dismissOnTouch){
                    layoutParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                    contentView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if(event.getAction() == MotionEvent.ACTION_OUTSIDE){
                                dismiss();
                            }
                            return false;
                        }
                    });
                }
                layoutParams.token = activity.getWindow().getDecorView().getWindowToken();

                int width = activity.getResources().getDimensionPixelOffset(ResUtil.getDimenResId("thee_ope_banner_width"));
                // An x of 0 means setX was never called, so the margin dimension is used instead,
                // except for showDelayed banners.
                if(layoutParams.x == 0 && !autoDismiss){
                    layoutParams.x = activity.getResources().getDimensionPixelOffset(ResUtil.getDimenResId("thee_ope_banner_margin_left"));
                }
                // realX keeps the resting x; with alignLeft the window starts one banner width to
                // the left and animateSlide moves it back to realX.
                int realX = layoutParams.x;
                if(alignLeft){
                    layoutParams.x = -width;
                }
                // y reuses the left-margin dimension plus topMargin; in portrait it is pushed down
                // by the status bar height on notched screens and on one listed device model.
                layoutParams.y = activity.getResources().getDimensionPixelOffset(ResUtil.getDimenResId("thee_ope_banner_margin_left")) + topMargin;

                if(TheeOperate.getOptions().isPortrait()){
                    if(DisplayUtils.getNotchState() != 0){
                        layoutParams.y+=DisplayUtils.getStatusBarHeight(activity);
                    }else if(Device.MODEL.equals("ZTE A7000")){
                        layoutParams.y+= DisplayUtils.getStatusBarHeight(activity);
                    }
                }

                layoutParams.setTitle("BannerNotification:" + System.currentTimeMillis());
                // If addView throws, the catch below leaves bannerShowing and added false, so
                // later banners are not queued behind one that never appeared.
                windowManager.addView(contentView, layoutParams);
                if(alignLeft){
                    animateSlide(width,realX);
                }
                bannerShowing = true;
                added = true;
            }
        }catch (Exception e){e.printStackTrace();}
        return this;
    }

    /**
     * autoDismiss is set at once, before the post; show then runs on the main thread after
     * delayMs.
     */
    public QueuedTask showDelayed(long delayMs){
        autoDismiss = true;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                show(false);
            }
        },delayMs);
        return this;
    }

    public QueuedTask dismiss() {
        if(!added){
            return this;
        }
        if(windowManager != null && contentView != null){
            try{
                windowManager.removeView(contentView);
            }catch (Exception e){e.printStackTrace();}
        }
        // Both flags are cleared before polling, so the next banner's show finds no banner showing
        // and adds itself instead of going back into the queue.
        bannerShowing = false;
        added = false;

        QueuedTask next = EventQueue.getInstance().poll();
        if(next != null){
            // Uses the static alignLeft from the last show, not a value stored with the queued
            // banner.
            next.show(alignLeft);
            if(next.autoDismiss){
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(next.added){
                            next.dismiss();
                        }
                    }
                },5000L);
            }
        }
        return this;
    }

    public QueuedTask dismissDelayed(long delayMs){
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        },delayMs);
        return this;
    }

    /**
     * Empties the queue first so that dismiss has no next banner to show.
     */
    public  void hide(){
        EventQueue.getInstance().clear();
        dismiss();
    }

    // slides the banner in from the left edge until it reaches the target x
    public final void animateSlide(final int offset, final int target){
        // new Handler() binds to the calling thread's Looper, so the calling thread must have one.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each 20 ms tick moves x right by offset/8, and once x is -1 or more it snaps to
                // target. With offset 400 starting at -400, x goes -350, -300 … -50, 0, and then 0
                // becomes target, eight ticks after the first 10 ms delay.
                getLayoutParams(QueuedTask.this).x +=offset/8;
                getLayoutParams(QueuedTask.this).x = getLayoutParams(QueuedTask.this).x >= -1? target:getLayoutParams(QueuedTask.this).x;
                try {
                    getWindowManager(QueuedTask.this).updateViewLayout(getContentView(QueuedTask.this), getLayoutParams(QueuedTask.this));
                }catch (Throwable e){e.printStackTrace();}
                if(getLayoutParams(QueuedTask.this).x < -1){
                    handler.postDelayed(this,20);
                }else{
                    handler.removeCallbacks(this);
                }
            }
        },10);
    }

    private static WindowManager.LayoutParams getLayoutParams(QueuedTask bg){
        return bg.layoutParams;
    }

    private static WindowManager getWindowManager(QueuedTask bg) {
        return bg.windowManager;
    }

    private static View getContentView(QueuedTask bg){
        return bg.contentView;
    }
}
