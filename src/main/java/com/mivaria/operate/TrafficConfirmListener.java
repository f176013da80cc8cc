/*
 * Continue button of the mobile-data confirmation: closes the confirm dialog, then starts the
 * download on the upgrade dialog held by the given listener.
 */
package com.mivaria.operate;

import android.content.DialogInterface;

public class TrafficConfirmListener implements DialogInterface.OnClickListener {
    public final ActionClickListener listener;

    public TrafficConfirmListener(ActionClickListener l) {
        listener = l;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        listener.dialog.showDownloading();
    }
}
