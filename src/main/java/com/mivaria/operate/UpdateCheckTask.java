/*
 * Checks for an app upgrade off the main thread. Before running it resets the callback; in the
 * background it locates the installed APK, picks a directory, hashes the APK with Md5Utils.fileMd5
 * and passes all three to UpgradeChecker.checkUpgrade. Afterwards it forwards that result's code,
 * message and data to the callback.
 */
package com.mivaria.operate;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;

import com.mivaria.operate.support.AlResult;

import java.io.File;

public class UpdateCheckTask extends AsyncTask<Void, Void, AlResult<UpgradeModel>> {

    public final OperateResult<AuthResult> callback;

    public UpdateCheckTask(OperateResult<AuthResult> callback) {
        this.callback = callback;
    }

    @Override
    public void onPreExecute() {
        callback.onReset();
    }

    @Override
    public void onPostExecute(AlResult<UpgradeModel> result) {
        callback.onComplete(result.code(), result.message(), result.data());
    }

    @Override
    public AlResult<UpgradeModel> doInBackground(Void... voids) {
        final String sourceApk = getSourceApkPath();
        // Without installed application info there is no APK to compare, so the task ends with
        // code 3 and an error string resource id.
        if (sourceApk == null) {
            return new AlResult<>(3, false, ResUtil.getStringResId("thee_ope_upd_check_source_error"));
        }
        final String targetDir = resolveTargetDir(sourceApk);
        final String md5Source = Md5Utils.fileMd5(new File(sourceApk));
        return UpgradeChecker.checkUpgrade(sourceApk, md5Source, targetDir);
    }

    public final String getSourceApkPath() {
        String sourceDir = null;
        ApplicationInfo appInfo = PackageUtils.getApplicationInfo();
        if (appInfo != null) {
            sourceDir = appInfo.sourceDir;
        }
        return sourceDir;
    }

    public final String resolveTargetDir(String apkPath) {
        final String dirName = OperateSdk.getOptions().sdkName;
        Context context = OperateSdk.getAppContext();
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            final File cacheDir = context.getExternalFilesDir(null);
            if (cacheDir != null && cacheDir.exists()) {
                // 计算目标存储目录剩余空间
                StatFs sf = new StatFs(cacheDir.getPath());
                // Both sides are in MiB: the APK length is shifted by 20, and available blocks and
                // block size are each shifted by 10. A 30 MiB APK needs more than 45 MiB free;
                // 1,048,576 free blocks of 4096 bytes give 1024 x 4 = 4096 MiB, which passes.
                final long sourceSize = new File(apkPath).length() >> 20;
                final long availableSpace = (sf.getAvailableBlocks() >> 10) * (sf.getBlockSize() >> 10);
                if (availableSpace > sourceSize * 1.5) { // 有可用空间的150%，保存安装包
                    return cacheDir.getAbsolutePath() + File.separator + dirName;
                }
            }
        }
        // Fallback when external storage is unmounted, missing or too small: a subfolder of the
        // internal cache, created and made world-accessible here.
        String site = context.getCacheDir().getAbsolutePath() + File.separator + dirName;
        FileUtils.makeDirs(site, new String[0]);
        FileUtils.makeWorldAccessible(site);
        return site;
    }
}
