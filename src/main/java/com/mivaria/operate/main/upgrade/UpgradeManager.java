/*
 * Static entry points for the upgrade flow: fetching upgrade info, showing the dialog,
 * downloading, cancelling and installing. startDownload writes to the file at model.channel
 * through a DownloadTask kept in currentTask. It marks the model locally ready when the download
 * ends with code 0 or -1. installDownloaded then installs a full APK from that path directly, or
 * first merges a patch through TaskMerge. Once the merge reports step 5, it switches the model to
 * full-APK download. Code 3 is reported for file, missing-file and installer failures.
 */
package com.mivaria.operate.main.upgrade;

import android.content.DialogInterface;
import android.os.AsyncTask;

import com.mivaria.operate.AuthResult;
import com.mivaria.operate.DownloadTask;
import com.mivaria.operate.FileUtils;
import com.mivaria.operate.OperateResult;
import com.mivaria.operate.PackageUtils;
import com.mivaria.operate.ResUtil;
import com.mivaria.operate.AlResultCallback;
import com.mivaria.operate.TaskListener;
import com.mivaria.operate.UpdateCheckTask;
import com.mivaria.operate.UpgradeChecker;
import com.mivaria.operate.UpgradeDialogs;
import com.mivaria.operate.UpgradeModel;
import com.mivaria.operate.support.AlResult;

import java.io.File;

/**
 * 升级管理类
 */
public class UpgradeManager {

    /**
     * 1024 × 1024 as a float, so bytes divided by it give megabytes, e.g. 5242880 / BYTES_PER_MB =
     * 5.0.
     */
    public static final float BYTES_PER_MB = 1048576.0F;

    /**
     * Holds the most recently started download so cancelDownload can reach it; each startDownload
     * call replaces it.
     */
    public static DownloadTask currentTask;

    // =====================================================================================================================

    // 查询升级信息
    public static void fetchUpdateInfo(final OperateResult<AuthResult> listener) {
        // Runs on the thread pool executor, so the check does not queue behind other AsyncTasks on
        // the serial default executor.
        new UpdateCheckTask(listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // 请求升级信息
    public static void checkForUpgrade(AlResultCallback<UpgradeModel> callback) {
        new UpgradeChecker().requestUpgrade(callback);
    }

    // 弹出升级
    public static void showUpgradeDialog(UpgradeModel model, DialogInterface.OnDismissListener focus) {
        UpgradeDialogs.showUpgrade(model, focus);
    }

    // 开始下载
    public static void startDownload(final UpgradeModel model, final OperateResult<Void> listener) {

        // model.channel is the local file path the download is written to and that
        // installDownloaded later reads.
        final String dest = model.channel;

        TaskListener<Void> taskListener = new TaskListener<Void>() {
            @Override
            public void onReset() {
                listener.onReset();
            }

            @Override
            public void onUpdate(long... params) {
                listener.onUpdate(params);
            }

            @Override
            public void onResult(AlResult<Void> value) {
                int code = value.code();
                listener.onComplete(code, value.message(), value.data());
                // The listener hears every result first; only codes 0 and -1 then mark the model
                // ready.
                if (code == 0 || code == -1) {
                    model.markLocalReady();
                }
            }
        };

        currentTask = new DownloadTask(taskListener);

        if (FileUtils.createFile(dest)) {
            FileUtils.makeWorldAccessible(dest);
            // The three task parameters differ by whether the model is a patch upgrade; the
            // destination path is the second in both cases.
            if (model.isPatchUpgrade()) {
                currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, model.getAddress(), dest, model.getEmail());
            } else {
                currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, model.getPhone(), dest, model.getSessionId());
            }
        } else {
            listener.onComplete(3, ResUtil.getStringById(ResUtil.getStringResId("thee_download_error_io")), null);
        }
    }

    // 取消下载
    public static void cancelDownload() {
        if (currentTask != null) {
            // cancel(true) lets the worker thread be interrupted; clearing the field makes a
            // second call do nothing.
            currentTask.cancel(true);
            currentTask = null;
        }
    }



    // 安装 下载apk  patch
    public static void installDownloaded(final UpgradeModel model, final OperateResult<Void> listener) {
        // A full local APK takes precedence over a patch when the model reports both.
        if (model.hasLocalApk()) {
            listener.onUpdate(5L);
            if (!PackageUtils.installApk(new File(model.channel))) {
                listener.onComplete(3, ResUtil.getStringById(ResUtil.getStringResId("thee_ope_upd_error_launch_apk_installer")), null);
            }
        } else if (model.hasLocalPatch()) {
            TaskMerge taskMerge = new TaskMerge();
            taskMerge.setListener(new OperateResult<Void>() {
                @Override
                public void onReset() {
                    listener.onReset();
                }

                @Override
                public void onUpdate(long... params) {
                    listener.onUpdate(params);
                    // Step 5 is the merge-success update that TaskMerge sends just before
                    // launching the installer.
                    if (params[0] == 5L) {
                        // 合并成功
                        model.useFullApkDownload();
                    }
                }

                @Override
                public void onComplete(int code, String msg, Void nullValue) {
                    listener.onComplete(code, msg, null);
                }
            });
            taskMerge.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, model.getSourceDir(), model.channel);
        } else {
            listener.onComplete(3, ResUtil.getStringById(ResUtil.getStringResId("thee_ope_upd_error_no_file")), null);
        }
    }

}
