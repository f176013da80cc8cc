/*
 * Reports app actions and periodic heartbeats to the statistics collect URL. start registers, once
 * per process, an action listener and two tick tasks on the session's TimeMachine: a heartbeat
 * task that reports APP_HEARTBEAT while in foreground, and a KickStateChecker. Each report posts
 * the common params plus the action and the whole seconds since the previous report, tracked in
 * the shared static lastBeatTime.
 */
package com.mivaria.operate;

import com.mivaria.operate.provider.TimeMachine;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.network.RequestBuilder;

/**
 * 心跳上报器
 */
public class HeartbeatReporter {
    public static boolean started = false;

    /** 上次发送心跳的时间戳 */
    public static long lastBeatTime = 0;

    public static void sendAction(final String action) {
        // 两次心跳间隔的秒数
        long now = System.currentTimeMillis();
        int delta = 0;
        // The first report sends 0; after that the gap is in whole seconds, e.g. reports 5500 ms
        // apart send 5.
        if (lastBeatTime != 0) {
            delta = (int) ((now - lastBeatTime) / 1000);
        }
        lastBeatTime = now;

        ChainedMap params = AppComponents.getInstance().getCommonParams();
        params.put("heartbeat_duration", String.valueOf(delta));
        params.put("action", action);
        // Fire-and-forget: the response and any failure are not handled here.
        RequestBuilder.post().setUrl(AppComponents.getInstance().getConfig().statistics.collectUrl).addBodyParams(params).executeAndForget();
    }

    /**
     * 上报到服务端:
     * <pre>
     *     {
     *         "action": "EVENT"
     *         "heartbeat_duration": "5"
     *     }
     * </pre>
     */
    public static void reportAction(String action) {
        HeartbeatReporter.sendAction(action);
    }

    //---------------------------------------------------------------------------------

    public void start() {
        // started is static, so a second reporter or a second call never registers the listeners
        // again.
        if (!started) {
            started = true;

            TimeMachine machine = getSession().getTimeMachine();
            TimeMachine timer = machine;
            timer.addActionListener(createActionListener());
            OperateConfig config = getSession().getConfig();
            // Both tasks are built with the same heartbeatTime value from the statistics config.
            timer.addTickListener(createHeartbeatTimer(config.statistics.heartbeatTime));
            timer.addTickListener(createKickTimer(config.statistics.heartbeatTime));
            machine.start();
        }
    }

    public final TimeMachine.ActionListener createActionListener() {
        return new TimeMachine.ActionListener() {
            @Override
            public void onAction(TimeMachine.Action action) {
                reportAction(action.name());
            }
        };
    }

    /**
     * 心跳检测定时器
     */
    public final TimeMachine.IntervalTask createHeartbeatTimer(int intervalMs) {
        return new TimeMachine.IntervalTask(intervalMs) {

            public long lastReportTime;    // 上次上报心跳的时间戳

            @Override
            public void onTick(boolean foreground, long sinceStart, long sinceLastTick, long interval) {
                // Background ticks neither add time nor report, so time spent in background does
                // not count toward the threshold.
                if (foreground) {
                    elapsed += interval;
                    if (elapsed >= threshold) {
                        // 超过阈值了
                        elapsed -= threshold;

                        // 再次校准时间
                        long now = System.currentTimeMillis();
                        // Guards against reporting too soon: with threshold 30, a report needs at
                        // least 29000 ms since the last one; otherwise the accumulated time is
                        // discarded and counting restarts.
                        if (now - lastReportTime >= (threshold - 1) * 1000) {
                            reportAction(HEARTBEAT_ACTION);

                            lastReportTime = now;
                            Logger.logDebug("******> My heart beating...");
                        } else {
                            elapsed = 0;
                            Logger.logDebugFormat("======> heartbeat condition: %s - %s < %s(secs)", now, lastReportTime, threshold);
                        }
                    }
                }
            }

            public static final String HEARTBEAT_ACTION = "APP_HEARTBEAT";
        };
    }

    /**
     * 踢人状态的检测.
     */
    public final TimeMachine.IntervalTask createKickTimer(int intervalMs) {
        return new KickStateChecker(this, intervalMs);
    }

    public final AppComponents getSession() {
        return AppComponents.getInstance();
    }
}
