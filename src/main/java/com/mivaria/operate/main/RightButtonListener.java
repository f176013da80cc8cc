/*
 * Handles the dialog's right (positive) button, choosing among four outcomes by the func field of
 * the model's right_button object. "3387APP" launches the enter action, "kill_process" ends the
 * game through RightButtonKillTask after 600 ms, and "dismiss" only closes the dialog. Any other
 * case, including no model, opens the VendingAppRouter launch intent. Every outcome except the
 * kill reports quit false to the listener at once.
 */
package com.mivaria.operate.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.mivaria.operate.ActionLauncher;
import com.mivaria.operate.EventReporter;
import com.mivaria.operate.EventTracker;
import com.mivaria.operate.ResUtil;
import com.mivaria.operate.VendingAppRouter;
import com.mivaria.operate.api.TheeOperate;

public class RightButtonListener implements DialogInterface.OnClickListener {

    public final QuitGame.ExitPopupModel model;
    public final Activity activity;
    public final TheeOperate.OnQuitGameListener listener;
    public final QuitGame quitGame;

    public RightButtonListener(QuitGame quitGame, QuitGame.ExitPopupModel data, Activity activity, TheeOperate.OnQuitGameListener listener) {
        this.quitGame=quitGame;
        model = data;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        EventTracker.EventArgs.elementId = ResUtil.getStringById(ResUtil.getStringResId("event_id_exit_pop_right_button"));
        dialog.dismiss();
        // Each branch repeats the model null check, so a missing model falls through to the last
        // branch.
        if (model != null && "3387APP".equals(model.rightButton.optString("func"))) {
            EventTracker.EventArgs.downloadPopupReferrer = ResUtil.getStringById(ResUtil.getStringResId("event_id_vending_app_download_pop_exit_dialog"));
            ActionLauncher.ActionInfo info = new ActionLauncher.ActionInfo();
            info.parse(model.rightButton.optJSONObject("enter"));
            ActionLauncher.startAction(activity, info);
            listener.onQuitGame(false);
        } else if (model != null && "kill_process".equals(model.rightButton.optString("func"))) {
            EventTracker.EventArgs.eventId = ResUtil.getStringById(ResUtil.getStringResId("event_id_exit_pop_exit_game"));
            new Handler(Looper.getMainLooper()).postDelayed(new RightButtonKillTask(this), 600);
        } else if (model != null && "dismiss".equals(model.rightButton.optString("func"))) {
            EventTracker.EventArgs.eventId = ResUtil.getStringById(ResUtil.getStringResId("event_id_exit_pop_close_dialog"));
            listener.onQuitGame(false);
        } else {
            new VendingAppRouter().useLaunchIntent().startOnUiThread(activity);
            EventTracker.EventArgs.eventId = ResUtil.getStringById(ResUtil.getStringResId("event_id_exit_pop_jump_to_vending"));
            listener.onQuitGame(false);
        }
        // Each branch sets its own event fields before this single report call.
        EventReporter.reportClickExitDialog();
    }

}
