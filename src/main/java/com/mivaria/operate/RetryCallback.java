/*
 * Wraps the caller's config callback for a retry: a successful reload dismisses the retry dialog,
 * and every result is passed on to the callback that the RetryClickListener holds.
 */
package com.mivaria.operate;

import android.content.DialogInterface;

import com.mivaria.operate.support.AlResult;

public class RetryCallback implements AlResultCallback<OperateConfig> {

    public final RetryClickListener listener;
    public final DialogInterface dialog;

    public RetryCallback(RetryClickListener listener, DialogInterface dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onResult(AlResult<OperateConfig> result) {
        // The dialog is dismissed only on success; any other result leaves it open.
        if (result.success()) {
            dialog.dismiss();
        }

        listener.callback.onResult(result);
    }

}
