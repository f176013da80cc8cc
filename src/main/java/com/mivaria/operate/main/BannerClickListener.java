/*
 * Handles a tap on the exit dialog's banner image. It sets the shared static event fields, then
 * opens one of two things: the action described by the popup model's enter object, or, when there
 * is no model, the launch intent from VendingAppRouter. It then reports the click. The dialog
 * stays open and the quit listener is not called.
 */
package com.mivaria.operate.main;

import android.view.View;

import com.mivaria.operate.ActionLauncher;
import com.mivaria.operate.EventReporter;
import com.mivaria.operate.EventTracker;
import com.mivaria.operate.ResUtil;
import com.mivaria.operate.VendingAppRouter;

public class BannerClickListener implements View.OnClickListener {

    public final ExitDialog dialog;

    public BannerClickListener(ExitDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        EventTracker.EventArgs.downloadPopupReferrer = ResUtil.getStringById(ResUtil.getStringResId("event_id_vending_app_download_pop_exit_dialog"));
        EventTracker.EventArgs.elementId = ResUtil.getStringById(ResUtil.getStringResId("event_id_exit_pop_banner"));
        ActionLauncher.ActionInfo info = new ActionLauncher.ActionInfo();
        if (dialog.model != null) {
            info.parse(dialog.model.enter);
            ActionLauncher.startAction(dialog.contextActivity, info);
        } else {
            new VendingAppRouter().useLaunchIntent().startOnUiThread(dialog.contextActivity);
        }
        EventReporter.reportClickExitDialog();
    }

}
