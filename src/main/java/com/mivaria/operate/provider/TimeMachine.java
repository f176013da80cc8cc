/*
 * Measures app run time and foreground time by ticking every intervalSecs seconds. A single-thread
 * scheduled executor runs TickRunnable, which samples PackageUtils.isAppForeground and posts the
 * result to a main-looper Handler. MessageCallback then, on the main thread, updates the active
 * flag and activeTime, sends an Action on each foreground/background switch, and passes every tick
 * to the TickListeners. Ticks begin only after start or startTicking, and stopTicking ends them.
 */
package com.mivaria.operate.provider;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.mivaria.operate.AppComponents;
import com.mivaria.operate.PackageUtils;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 计时器
 */
public  class TimeMachine {

    public static final int TICK_WHAT = 0xFF;

    public final CopyOnWriteArrayList<TickListener> tickListeners = new CopyOnWriteArrayList<TickListener>();
    public final CopyOnWriteArrayList<ActionListener> actionListeners = new CopyOnWriteArrayList<ActionListener>();

    /**
     * Taken at construction, so durationSecs counts from creation rather than from start, and
     * elapsedRealtime keeps counting through deep sleep.
     */
    public final long startTime;
    public final long intervalSecs;
    public final Handler handler;

    public ScheduledFuture<?> tickFuture;
    private ScheduledExecutorService tickExecutor;

    public boolean started;
    public boolean active;
    /**
     * Approximate foreground seconds, changed only on the main thread by MessageCallback.
     */
    public long activeTime;

    public TimeMachine(long intervalSecs) {
        startTime = SystemClock.elapsedRealtime();
        this.intervalSecs = intervalSecs;
        handler = new Handler(Looper.getMainLooper(), new MessageCallback());
    }

    public boolean isActive() {
        return active;
    }

    public void start() {
        this.startTicking(0);
    }

    public void startTicking(long initialDelaySecs) {
        // started is never cleared in the shown code, so this body runs at most once per instance
        // and a stopped instance does not tick again.
        if (!started) {
            // Sent synchronously on the caller's thread before scheduling, so only action
            // listeners added before start receive it.
            notifyAction(Action.APP_DID_FINISH_LAUNCHING);// 通知 启动
            // active starts true, so a first tick that finds the app in the foreground counts as
            // staying active.
            active = true;
            tickExecutor = Executors.newScheduledThreadPool(1);
            tickFuture = tickExecutor.scheduleAtFixedRate(new TickRunnable(), initialDelaySecs, intervalSecs, TimeUnit.SECONDS);
            started = true;
        }
    }

    public void addTickListener(TickListener tickListener) {
        tickListeners.add(tickListener);
    }

    public void removeTickListener(TickListener tickListener) {
        tickListeners.remove(tickListener);
    }

    public void stopTicking() {
        if (tickFuture != null) {
            // cancel(true) may interrupt a running tick; shutdown then lets the executor thread
            // end.
            tickFuture.cancel(true);
        }
        if (tickExecutor != null) {
            tickExecutor.shutdown();
        }
    }

    public void addActionListener(ActionListener actionListener) {
        actionListeners.add(actionListener);
    }

    public class TickRunnable implements Runnable {

        @Override
        public void run() {
            // Runs on the executor thread; the foreground flag is boxed into the message object
            // and unboxed in handleMessage.
            Message message = getHandler(TimeMachine.this).obtainMessage(TICK_WHAT, PackageUtils.isAppForeground());
            message.sendToTarget();
        }
    }

    public class MessageCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(@NonNull Message msg) {
            boolean foreground = (boolean)msg.obj;
            // With intervalSecs 10, ticks of foreground, foreground, background, background,
            // foreground add 10, 10, 5, 0, 5 to activeTime. A switch is credited half an interval,
            // and a steady background adds nothing.
            if (foreground != getActiveFlag(TimeMachine.this)) {
                // 切换前后台, 在时间上增加半个时间间隔,记在上一个状态
                addActiveTime(TimeMachine.this, getInterval(TimeMachine.this) / 2);
                // 前后台转化通知
                dispatchAction(TimeMachine.this, foreground ? Action.APP_DID_BECOME_ACTIVE : Action.APP_WILL_RESIGN_ACTIVE);
                setActive(TimeMachine.this, foreground);
            } else if (foreground) {
                addActiveTime(TimeMachine.this, getInterval(TimeMachine.this));
            }
            dispatchTick(TimeMachine.this, foreground);
            // Returning false also runs the Handler's own handleMessage, which does nothing for a
            // plain Handler.
            return false;
        }
    }

    public final void notifyTick(boolean foreground) {
        // Whole seconds by integer division, e.g. 12500 ms gives 12.
        long duration = (SystemClock.elapsedRealtime() - startTime) / 1000; // 秒
        // Iteration walks a snapshot of the list, so a listener may unregister itself inside
        // onTick without disturbing the loop.
        for (TickListener tickListener : tickListeners) tickListener.onTick(foreground, activeTime, duration, intervalSecs);
    }

    public final void notifyAction(Action action) {
        for (ActionListener actionListener : actionListeners) actionListener.onAction(action);
    }

    public static abstract class IntervalTask implements TickListener {
        public final long threshold; // 任务阈值,执行条件
        public long elapsed;     // 当前增长点

        public IntervalTask(long threshold) {
            this.threshold = threshold;
        }
    }

    public interface TickListener {
        void onTick(boolean foreground, long activeSecs, long durationSecs, long intervalSecs);
    }

    public static abstract class RelativeConditionTask implements TickListener {

        public final long threshold; // 任务阈值,执行条件
        public long activeSecs;      // 当前增长点

        public RelativeConditionTask(long threshold, long activeSecs) {
            this.threshold = threshold;
            this.activeSecs = activeSecs;
        }

        public RelativeConditionTask(long threshold) {
            this(threshold, 0);
        }

        public final void unregister() {
            // Removes from the TimeMachine held by AppComponents, so it only takes effect for
            // tasks registered on that instance.
            AppComponents.getInstance().getTimeMachine().removeTickListener(this);
        }

        @NonNull
        @Override
        public String toString() {
            // Produces text such as "RelativeConditionTask 1234: [threshold: 60, activeSecs = 0]".
            return String.format(Locale.CHINA,"RelativeConditionTask " + this.hashCode() +": [threshold: %d, activeSecs = %d]", this.threshold, this.activeSecs);
        }
    }

    public static abstract class AbsoluteConditionTask implements TickListener {

        public final long threshold; // 任务阈值,执行条件

        public AbsoluteConditionTask(long threshold) {
            this.threshold = threshold;
        }

        public final void unregister() {
            AppComponents.getInstance().getTimeMachine().removeTickListener(this);
        }

        @NonNull
        @Override
        public String toString() {
            return String.format(Locale.CHINA,"AbsoluteConditionTask " + this.hashCode() +": [threshold: %d]", this.threshold);
        }
    }

    public enum Action {
        APP_DID_FINISH_LAUNCHING, APP_WILL_RESIGN_ACTIVE, APP_DID_BECOME_ACTIVE
    }

    public interface ActionListener {
        void onAction(Action action);
    }

    /**
     * Static accessors used by the inner classes; setActive and addActiveTime return the new
     * value.
     */
    public static Handler getHandler(TimeMachine timeMachine) {
        return timeMachine.handler;
    }

    public static void dispatchTick(TimeMachine timeMachine, boolean b) {
        timeMachine.notifyTick(b);
    }

    public static boolean setActive(TimeMachine timeMachine, boolean active) {
        return timeMachine.active = active;
    }

    public static boolean getActiveFlag(TimeMachine timeMachine) {
        return timeMachine.active;
    }

    public static long getInterval(TimeMachine timeMachine) {
        return timeMachine.intervalSecs;
    }

    public static long addActiveTime(TimeMachine timeMachine, long addition) {
        return timeMachine.activeTime += addition;
    }

    public static void dispatchAction(TimeMachine timeMachine, Action a) {
        timeMachine.notifyAction(a);
    }
}
