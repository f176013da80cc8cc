/*
 * Starts or finishes apk downloads through DownloadInfo tasks held in a static map, one task per
 * url. startDownload installs a finished file, leaves a running, pending or paused download alone,
 * and otherwise starts the download again. registerReceiver listens for the download-complete
 * broadcast and installs each task whose id matches and whose status is successful.
 */
package com.mivaria.operate;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * 通过系统DownloadManager下载安装包，下载完成后启动安装。
 */
public class DownloadManagerHelper {
    /**
     * Entries are added and never removed, so a url keeps the same DownloadInfo, and its last id,
     * for the life of the process.
     */
    public static final Map<String, DownloadInfo> tasks = new HashMap<>();

    public DownloadManagerHelper() {
    }

    public static DownloadInfo getOrCreateTask(String url) {
        DownloadInfo info = tasks.get(url);
        if (info == null) {
            info = new DownloadInfo(url);
            tasks.put(url, info);
        }
        return info;
    }

    public void startDownload(String url) {
        handleDownload(getOrCreateTask(url));
    }

    /**
     * 默认：已下载完成则安装，未在下载则开始下载。
     */
    public void handleDownload(DownloadInfo info) {
        int status = info.getStatus();
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            PackageUtils.installApk(info.getFilePath());
        } else if (status != DownloadManager.STATUS_RUNNING && status != DownloadManager.STATUS_PENDING
                && status != DownloadManager.STATUS_PAUSED) {
            info.start();
        }
    }

    public static void registerReceiver() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An id of -1 can match a task that was never started, but that task's status is
                // then -1, so nothing is installed.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                for (DownloadInfo info : tasks.values()) {
                    if (info.downloadId == id && info.getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
                        PackageUtils.installApk(info.getFilePath());
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // 下载完成广播来自下载服务，Android 13 起需声明导出
        if (Build.VERSION.SDK_INT >= 33) {
            DownloadInfo.getContext().registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            DownloadInfo.getContext().registerReceiver(receiver, filter);
        }
    }
}
