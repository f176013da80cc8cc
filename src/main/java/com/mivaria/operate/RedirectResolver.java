/*
 * Resolves a download URL on a background thread: a HEAD request with redirects off reads the
 * Location header, and actionArgs.url is replaced by it only when it contains .apk, otherwise it
 * is set back to the original url. Whatever happens, including a failed request, the finally block
 * dismisses the progress dialog and hands actionArgs to routeApkDownload on the UI thread.
 */
package com.mivaria.operate;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.network.Method;
import com.mivaria.operate.support.network.RequestBuilder;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class RedirectResolver implements Runnable {
    public final String url;
    public final JSONObject actionArgs;
    public final Activity activity;
    public final ProgressDialog dialog;

    public RedirectResolver(String url, JSONObject actionArgs, Activity activity, ProgressDialog dialog) {
        this.url = url;
        this.actionArgs = actionArgs;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        try {
            final HttpURLConnection conn = Method.HEAD.openConnection(RequestBuilder.head().setUrl(url));
            try {
                conn.setInstanceFollowRedirects(false);
                String location = conn.getHeaderField("Location");
                actionArgs.put("url", !TextUtils.isEmpty(location) && location.contains(".apk") ? location : url);
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Switching to the UI thread is needed because dismissing the dialog and the dialogs
            // opened by downloadApk touch views.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                    ActionLauncher.routeApkDownload(activity, actionArgs);
                }
            });
        }
    }
}
