/*
 * Handles clicks on the upgrade dialog's positive and pause buttons, which share this listener and
 * are told apart by view id. A positive click starts the download on a non-mobile network. On
 * mobile data it first asks through a ConfirmDialog, whose continue button is a
 * TrafficConfirmListener. When offline it only toasts. A pause click cancels the download.
 */
package com.mivaria.operate;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;

public class ActionClickListener extends DebouncedClickListener {
    public final UpgradeDialog dialog;

    public ActionClickListener(UpgradeDialog d) {
        dialog = d;
    }

    @Override
    public void onDebouncedClick(View v) {
        if (v.getId() == ResUtil.getIdResId("thee_id_tv_positive")) {
            // Recorded first so the report sent at the end of the method carries this button's
            // label.
            EventTracker.EventArgs.target = ((TextView) v).getText().toString();
            if (!Device.isNetworkUnavailable()) {
                if (Device.isMobileNetwork()) {
                    // The confirm dialog belongs to the upgrade dialog's activity; its cancel
                    // button only closes it, leaving the upgrade dialog as it was.
                    new ConfirmDialog(dialog.getOwnerActivity(), new AbsDialog.DialogBuilder()
                            .setTitleRes(ResUtil.getStringResId("thee_ope_warning"))
                            .setNegativeButtonRes(ResUtil.getStringResId("thee_action_cancel"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButtonRes(ResUtil.getStringResId("thee_action_goon"), new TrafficConfirmListener(ActionClickListener.this)), ResUtil.getStringResId("thee_ope_upd_traffic_tip")).show();
                } else {
                    dialog.showDownloading();
                }
            } else {
                ActivityHelper.showToast(ResUtil.getStringResId("thee_network_error_network_retry"));
            }
        } else if (v.getId() == ResUtil.getIdResId("thee_id_tv_pause")) {
            EventTracker.EventArgs.target = ((TextView) v).getText().toString();
            dialog.showPaused();
        }

        // Runs for every click, including the offline toast path and unmatched ids.
        EventReporter.reportGameUpdatePopupClick();
    }
}
