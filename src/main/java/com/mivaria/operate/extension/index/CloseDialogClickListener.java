/*
 * Handles taps on the account selector's close button. It sets the shared action id to the
 * exit-button event string, reports the popup click and then dismisses the dialog it was built
 * for.
 */
package com.mivaria.operate.extension.index;

import android.view.View;

import com.mivaria.operate.EventReporter;
import com.mivaria.operate.EventTracker;
import com.mivaria.operate.ResUtil;

/**
 * 用户中心 选角色关闭按钮
 */
public class CloseDialogClickListener implements View.OnClickListener {

    public final CloseableAccountSelectorDialog dialog;

    public CloseDialogClickListener(CloseableAccountSelectorDialog dialog){
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        EventTracker.EventArgs.actionId = ResUtil.getStringById(ResUtil.getStringResId("event_id_exit_pop_exit_button"));
        EventReporter.reportAccountPopupClick();
        dialog.dismiss();
    }
}
