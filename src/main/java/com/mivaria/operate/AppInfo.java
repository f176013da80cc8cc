/*
 * Holds package name, version and channel for the running app, filled by create from the SDK's
 * application context. isInForeground reads the process importance through processTask, a
 * per-instance ExpiringCache built with 1000, whose load scans running processes for one named
 * after packageName. Because load reads packageName, create must have set it before the first
 * foreground query, or no process will match.
 */
package com.mivaria.operate;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class AppInfo {

    /**
     * 渠道
     */
    public static final String CHANNEL_ORIGIN = "Origin";
    public static final String CHANNEL_YIWAN = "YiWan";
    public static final String CHANNEL_GAME_CONTENT = "GameContent";

    /**
     * package name
     */
    public String packageName;

    /**
     * version name
     */
    public String versionName;

    /**
     * version code
     */
    public int versionCode;

    /**
     * 渠道
     */
    public String channel;

    /**
     * True only for foreground, visible or perceptible importance; the 0 that load returns when no
     * process matches fits none of these, so the app then counts as not in foreground.
     */
    public boolean isInForeground() {
        int importance = processTask.getCached();
        return importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
                || importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE;
    }

    /**
     * 查询本应用进程的 importance
     */
    public class ProcessImportanceTask extends ExpiringCache<Integer> {
        public ProcessImportanceTask() {
            super(1000);
        }

        @Override
        public Integer load() {
            // Stays 0 when the service, the process list or a matching process is missing, or when
            // any Throwable is thrown.
            int importance = 0;
            try {
                ActivityManager am = (ActivityManager) OperateSdk.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) {
                    List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
                    if (appProcesses != null && appProcesses.size() > 0) {
                        for (ActivityManager.RunningAppProcessInfo ps : appProcesses) {
                            if(ps.processName.equals(packageName)) {
                                importance = ps.importance;
                                break;
                            }
                        }
                    }
                }
            } catch (Throwable e) {
            }
            return importance;
        }
    }

    public ProcessImportanceTask processTask = new ProcessImportanceTask();

    /**
     * 直接创建App信息
     */
    public static AppInfo create() {
        AppInfo info = new AppInfo();
        Context context = OperateSdk.getAppContext();
        info.packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        PackageInfo pi;
        try {
            // Version fields come from PackageInfo; if the package cannot be found the whole
            // result is null, so callers must check for it.
            pi = pm.getPackageInfo(info.packageName, PackageManager.GET_CONFIGURATIONS);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        info.versionName = pi.versionName;
        info.versionCode = pi.versionCode;
        // Channel is always set to Origin here; the other channel constants are not assigned
        // anywhere in this class.
        info.channel = CHANNEL_ORIGIN;

        return info;
    }
}
