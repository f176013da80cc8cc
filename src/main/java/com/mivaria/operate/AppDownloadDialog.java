/*
 * Holds one shared AppVersionInfo filled by applyJson, and shows an UpdateDownloadDialog bound to
 * the download task for its apkDownloadUrl.
 */
package com.mivaria.operate;

import android.app.Activity;

import org.json.JSONObject;

/**
 * 盒子（vending app）下载弹窗，文案与下载地址来自配置 box 段。
 */
public class AppDownloadDialog {
    /**
     * Static, so every instance reads and fills the same info.
     */
    public static final AppVersionInfo info = new AppVersionInfo();

    public static AppVersionInfo getInfo() {
        return info;
    }

    public void applyJson(JSONObject json) {
        info.parseJson(json);
    }

    public void show(Activity activity) {
        // Same as show(activity, false).
        show(activity, false);
    }

    public void show(Activity activity, boolean isUpdate) {
        new UpdateDownloadDialog(activity, DownloadManagerHelper.getOrCreateTask(info.apkDownloadUrl), isUpdate).show();
    }
}
