/*
 * Handles the retry button of the network error dialog by reloading the config through the
 * manager, at most once every five seconds.
 */
package com.mivaria.operate;

import android.app.Activity;
import android.content.DialogInterface;

public class RetryClickListener implements DialogInterface.OnClickListener {

    public final ConfigManager manager;
    public final Activity activity;
    public final AlResultCallback callback;

    public RetryClickListener(ConfigManager manager, Activity activity, AlResultCallback callback) {
        this.manager = manager;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        long now = System.currentTimeMillis();

        // lastRetryTime lives on the manager, so the throttle covers every dialog the manager
        // shows, and while it is 0 the first click passes. After a reload at 10000 ms, a click at
        // 13000 ms shows a toast and one at 15001 ms reloads.
        if (now - manager.lastRetryTime > 5000) {
            manager.lastRetryTime = now;
            // load reuses the manager's existing loader and wraps the callback so that this dialog
            // closes on success.
            manager.load(activity, new RetryCallback(this, dialog));
        } else {
            ActivityHelper.showToast(ResUtil.getStringResId("thee_ope_init_retry_to_much"));
        }
    }

}
