/*
 * Downloads a url to a file on a background thread and checks the file against an md5. The
 * listener is reset before the work starts, receives progress as the bytes so far and the total,
 * and finally gets the result. A file that already matches the md5 skips the download entirely.
 */
package com.mivaria.operate;

import android.os.AsyncTask;

import com.mivaria.operate.support.AlResult;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载文件，参数依次为下载地址、保存路径、文件md5。结果码 0 下载完成，-1 文件已存在，其他为失败。
 */
public class DownloadTask extends AsyncTask<String, Long, AlResult<Void>> {

    public final TaskListener<Void> listener;

    public DownloadTask(TaskListener<Void> listener) {
        this.listener = listener;
    }

    @Override
    public void onPreExecute() {
        listener.onReset();
    }

    @Override
    public AlResult<Void> doInBackground(String... params) {
        String url = params[0];
        String dest = params[1];
        String md5 = params[2];
        if (Md5Utils.verifyFileMd5(dest, md5)) {
            return new AlResult<Void>(-1, true, "");
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // This is -1 when the server sends no length, so the listener can receive a negative
            // total.
            long total = conn.getContentLength();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[8192];
                long current = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked once per buffer. A cancelled task's result goes to onCancelled, not
                    // onPostExecute, so the listener gets no result for code 2, and the partly
                    // written file stays on disk.
                    if (isCancelled()) {
                        return new AlResult<Void>(2, false, "");
                    }
                    out.write(buffer, 0, n);
                    current += n;
                    publishProgress(current, total);
                }
            }
        } catch (Exception e) {
            Logger.logError(e);
            // Code 1 covers both a failure to connect or read and, below, a finished file whose
            // md5 doesn't match.
            return new AlResult<Void>(1, false, ResUtil.getStringResId("thee_download_error_io"));
        }
        // 校验下载文件的md5
        if (!Md5Utils.verifyFileMd5(dest, md5)) {
            return new AlResult<Void>(1, false, ResUtil.getStringResId("thee_download_error_parameter"));
        }
        return AlResult.OK;
    }

    @Override
    public void onProgressUpdate(Long... values) {
        listener.onUpdate(values[0], values[1]);
    }

    @Override
    public void onPostExecute(AlResult<Void> result) {
        listener.onResult(result);
    }
}
