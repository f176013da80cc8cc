/*
 * Handles the dialog's left (negative) button, choosing its behaviour by the func field of the
 * model's left_button object. With no model, or with func "kill_process", the game ends:
 * LeftButtonKillTask tells the quit listener true and runs TheeFacade.destroy, 600 ms later on the
 * main thread. Any other func keeps the game running and reports quit false. When func is
 * "3387APP", the enter action is launched first.
 */
package com.mivaria.operate.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.mivaria.operate.ActionLauncher;
import com.mivaria.operate.AppComponents;
import com.mivaria.operate.EventReporter;
import com.mivaria.operate.EventTracker;
import com.mivaria.operate.ResUtil;
import com.mivaria.operate.api.TheeOperate;

public class LeftButtonListener implements DialogInterface.OnClickListener {

    public final QuitGame.ExitPopupModel model;
    public final Activity activity;
    public final TheeOperate.OnQuitGameListener listener;
    public final QuitGame quitGame;

    public LeftButtonListener(QuitGame quitGame, QuitGame.ExitPopupModel data, Activity activity, TheeOperate.OnQuitGameListener listener) {
        this.quitGame=quitGame;
        model = data;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        EventTracker.EventArgs.elementId = ResUtil.getStringById(ResUtil.getStringResId("event_id_exit_pop_left_button"));
        // The verify info is reset on every left click, whichever branch follows.
        AppComponents.getInstance().getVerifyInfo().reset();
        dialog.dismiss();
        if (model != null && !"kill_process".equals(model.leftButton.optString("func"))) {
            if ("3387APP".equals(model.leftButton.optString("func"))) {
                EventTracker.EventArgs.downloadPopupReferrer = ResUtil.getStringById(ResUtil.getStringResId("event_id_vending_app_download_pop_exit_dialog"));
                ActionLauncher.ActionInfo info = new ActionLauncher.ActionInfo();
                info.parse(model.leftButton.optJSONObject("enter"));
                ActionLauncher.startAction(activity, info);
                listener.onQuitGame(false);
            } else {
                EventTracker.EventArgs.eventId = ResUtil.getStringById(ResUtil.getStringResId("event_id_exit_pop_close_dialog"));
                listener.onQuitGame(false);
            }
        } else {
            EventTracker.EventArgs.eventId = ResUtil.getStringById(ResUtil.getStringResId("event_id_exit_pop_exit_game"));
            // The click report below is made before this task can run, because the task waits 600
            // ms on the main looper.
            new Handler(Looper.getMainLooper()).postDelayed(new LeftButtonKillTask(this), 600);
        }
        EventReporter.reportClickExitDialog();
    }

}
