/*
 * Rebuilds a full APK on a background thread by applying a downloaded patch to the source APK
 * through the native applyPatch, then launches the package installer. The listener gets
 * onUpdate(4) before the merge and onUpdate(5) after a successful one. On failure it gets
 * onComplete with code 1 for file access or creation errors, 2 for a failed merge, or 3 when the
 * installer cannot be launched.
 */
package com.mivaria.operate.main.upgrade;

import android.os.AsyncTask;
import android.support.annotation.Keep;

import com.mivaria.operate.FileUtils;
import com.mivaria.operate.Logger;
import com.mivaria.operate.OperateResult;
import com.mivaria.operate.PackageUtils;
import com.mivaria.operate.ResUtil;
import com.mivaria.operate.support.AlResult;

import java.io.File;

/**
 * 升级进度及状态-合成
 */
class TaskMerge extends AsyncTask<String, Void, AlResult<Void>> {

    public OperateResult<Void> listener;
    public String patchPath;

    public TaskMerge() {}

    public void setListener(OperateResult<Void> listener) {
        this.listener = listener;
    }

    @Override
    public void onPreExecute() {
        if (listener != null) listener.onUpdate(4L);
    }

    @Override
    public AlResult<Void> doInBackground(String... params) {
        // params[0] is the source APK and params[1] the patch, e.g. patch "/x/new.apk.patch" gives
        // output "/x/new.apk", because every ".patch" in the path is removed.
        String sourceApk = params[0];
        String patchApk = params[1];
        if (!FileUtils.isReadable(patchApk) || !FileUtils.isReadable(sourceApk)) {
            return new AlResult<Void>(1, false, ResUtil.getStringResId("thee_ope_upd_error_file_access"));
        } else {
            // 新文件名
            patchPath = patchApk.replace(".patch", "");
            // 删除存在老包
            FileUtils.deleteFile(patchPath);
            if (!FileUtils.createFile(patchPath)) {
                return new AlResult<Void>(1, false, ResUtil.getStringResId("thee_ope_upd_error_merge_io"));
            } else {
                FileUtils.makeWorldAccessible(patchPath);
                // applyPatch takes the patch, the old APK and the output path in that order, and a
                // result of 0 means success.
                if (applyPatch(patchApk, sourceApk, patchPath) == 0) return AlResult.OK;
                else return new AlResult<Void>(2, false, ResUtil.getStringResId("thee_ope_upd_error_merge_xdelta3"));
            }
        }
    }

    @Override
    public void onPostExecute(AlResult<Void> value) {
        if (listener != null) {
            if (value.success()) {
                // 合并成功
                listener.onUpdate(5L);
                // 启动安装器
                if (!PackageUtils.installApk(new File(patchPath))) {
                    listener.onComplete(3, ResUtil.getStringById(ResUtil.getStringResId("thee_ope_upd_error_launch_apk_installer")), null);
                }
            } else {
                listener.onComplete(value.code(), value.message(), null);
                // patchPath is still null when the readability check failed, so only an output
                // file that this task created is deleted.
                if (patchPath != null) FileUtils.deleteFile(patchPath);
            }
        } else {
            Logger.logDebug("Patch merge finished, bug progress listener is null");
        }
    }

    @Keep
    public static native int applyPatch(String diff, String old, String merged);
}
