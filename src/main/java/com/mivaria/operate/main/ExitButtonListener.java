/*
 * Handles the exit dialog's close icon: it records the element and close-dialog event ids, reports
 * the click, dismisses the dialog and tells the listener the game is not quitting.
 */
package com.mivaria.operate.main;

import android.view.View;

import com.mivaria.operate.EventReporter;
import com.mivaria.operate.EventTracker;
import com.mivaria.operate.ResUtil;

public class ExitButtonListener implements View.OnClickListener {

    public final ExitDialog dialog;

    public ExitButtonListener(ExitDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        EventTracker.EventArgs.elementId = ResUtil.getStringById(ResUtil.getStringResId("event_id_exit_pop_exit_button"));
        EventTracker.EventArgs.eventId = ResUtil.getStringById(ResUtil.getStringResId("event_id_exit_pop_close_dialog"));
        EventReporter.reportClickExitDialog();
        // ExitDialog.dismiss clears QuitGame.show before the listener runs, so the listener can
        // call QuitGame.exit again.
        dialog.dismiss();
        dialog.listener.onQuitGame(false);
    }

}
