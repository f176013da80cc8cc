/*
 * Tracks one download through the system DownloadManager. The constructor fixes the target file
 * from the url's md5. start deletes that file, enqueues a new download and remembers its id.
 * getStatus asks the manager for that id's status. The id stays -1 until start runs, and until
 * then getStatus returns -1 without a query.
 */
package com.mivaria.operate;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * One download of the system DownloadManager, keyed by its url. Status values are those of
 * DownloadManager (2 running, 8 done); -1 means not started.
 */
public class DownloadInfo {
    public final String url;
    public final String filePath;
    public long downloadId = -1;

    public DownloadInfo(String url) {
        this.url = url;
        // 以下载地址的md5命名，同一地址总是同一文件
        filePath = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), Md5Util.md5(url) + ".apk").getAbsolutePath();
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getStatus() {
        if (downloadId == -1) {
            return -1;
        }
        try (Cursor cursor = getManager().query(new DownloadManager.Query().setFilterById(downloadId))) {
            // An id the manager no longer knows, such as a removed download, also gives -1.
            return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) : -1;
        }
    }

    public void start() {
        // Removes any earlier file at this path before the new download writes there.
        FileUtils.deleteFile(filePath);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setDestinationUri(Uri.fromFile(new File(filePath)))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        downloadId = getManager().enqueue(request);
    }

    public static Context getContext() {
        return OperateSdk.getAppContext();
    }

    public static DownloadManager getManager() {
        return (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
    }
}
