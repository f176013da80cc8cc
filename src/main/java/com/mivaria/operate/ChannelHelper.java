/*
 * Resolves the app's channel string once and caches it in EncryptedPrefs under CHANNEL_PREF_KEY.
 * initChannel first reads the manifest meta-data entry CHANNEL_META_KEY. Only if that yields
 * nothing does it start ChannelFetchTask, which scans the APK's zip entries on a background thread
 * and stores its result when it finishes. getChannel reads the cached value, so it returns an
 * empty string until one of these paths has saved something.
 */
package com.mivaria.operate;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 渠道号读取封装
 */
public class ChannelHelper {

    /**
     * 初始化，读取渠道标志
     */
    public void initChannel() {
        // A non-empty cached value ends the work. An empty one, including the empty string saved
        // by a scan that found nothing, makes the next call try again.
        if (TextUtils.isEmpty(getChannel())) {
            final String c = readChannelFromMeta();
            if (!TextUtils.isEmpty(c)) {
                EncryptedPrefs.saveString(CHANNEL_PREF_KEY, c);
            } else {
                // Keeps repeated calls from starting more than one background scan; this class
                // only ever sets the flag to true.
                if (!channelFetching) {
                    channelFetching = true;
                    new ChannelFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    public String getChannel() {
        return EncryptedPrefs.loadString(CHANNEL_PREF_KEY, "");
    }

    /**
     * Converts the value with String.valueOf, so a numeric manifest value comes back as its
     * digits. A missing bundle, a missing key or an unknown package all yield an empty string.
     */
    public final String readChannelFromMeta() {
        final Context context = OperateSdk.getAppContext();
        try {
            final ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            final Bundle bundle = appInfo.metaData;
            if (bundle == null) {
                return "";
            }
            if (!bundle.containsKey(CHANNEL_META_KEY)) {
                return "";
            } else {
                return String.valueOf(appInfo.metaData.get(CHANNEL_META_KEY));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static final String CHANNEL_META_KEY = "FTNN_CHANNEL_ID";
    public static final String CHANNEL_PREF_KEY = "CANAL_IDENTIFIER";

    public static boolean channelFetching = false;

    /**
     * 读取渠道任务，从 apk 内的目录名中解析渠道号
     */
    public static class ChannelFetchTask extends AsyncTask<String, Integer, String> {
        @Override
        public String doInBackground(String... params) {
            try {
                final ApplicationInfo i = PackageUtils.getApplicationInfo();
                if (i != null) {
                    // 把 apk 当成 zip 读取，才可以拿到里面的文件目录。
                    final ZipFile zipFile = new ZipFile(i.sourceDir);
                    try {
                    final Enumeration entries = zipFile.entries();
                    while (entries.hasMoreElements()) {
                        final ZipEntry entry = (ZipEntry) entries.nextElement();
                        final String name = entry.getName();
                        // Zip directory names end in a slash, so for an entry named
                        // "assets/thee_abc/" the substring runs from after the first '_' to the
                        // final '/', giving "abc". Without a '_', indexOf returns -1 and the
                        // substring starts at index 0.
                        if (entry.isDirectory() && entry.getSize() == 0L && name.contains("assets/thee")) {
                            return name.substring(name.indexOf('_') + 1, name.lastIndexOf("/"));
                        }
                    }
                    } finally {
                        zipFile.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            EncryptedPrefs.saveString(CHANNEL_PREF_KEY, result);
        }
    }

}
