/*
 * Non-cancelable dialog that tells the user the network failed. It has a title, a fixed width and
 * a button that opens the Wi-Fi settings screen.
 */
package com.mivaria.operate.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.View;

import com.mivaria.operate.Logger;
import com.mivaria.operate.ResUtil;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;

public class NetworkErrorDialog extends ActionDialog {

    public NetworkErrorDialog(@NonNull Activity context, AbsDialog.DialogBuilder builder) {
        super(context, builder
                .setWidthRes(ResUtil.getDimenResId("thee_dialog_width_304"))
                .setLayout(ResUtil.getLayoutResId("thee_ope_network_error_dialog"))
                .setCancelable(false)
                .setTitleRes(ResUtil.getStringResId("thee_ope_network_error_dialog_title")));
    }

    @Override
    public void bindContent() {
        setClickListener(ResUtil.getIdResId("thee_id_btn_check_network"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = getContext();
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                // Checks that some activity handles the Wi-Fi settings intent before starting it,
                // because startActivity throws when none does. Without a handler the failure is
                // only logged and the dialog stays open.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                } else {
                    Logger.logErrorAlways("can not open wifi settings");
                }
            }
        });

    }
}
