/*
 * Shows a non-cancelable dialog that offers to quit the game or retry crypto initialization. The
 * static shown flag limits the process to one such dialog. show moves to the UI thread before
 * building the dialog, and the flag is set only once the dialog's own show has run.
 */
package com.mivaria.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.Nullable;

import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;

public class ExitPrompt {

    /**
     * Set by the dialog and not reset anywhere in this class, so once a dialog has appeared, later
     * show calls return at once.
     */
    public static boolean shown;

    public void show(final Activity activity, final int theme) {
        if (shown) return;
        // The dialog must be built and shown on the UI thread, whatever thread calls show.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showQuitDialog(activity, theme);
            }
        });
    }

    public final void showQuitDialog(final Activity activity, final int theme) {
        ConfirmDialog dialog = new ConfirmDialog(activity, new AbsDialog.DialogBuilder()
                .setCancelable(false)
                .setNegativeButton(ResUtil.getStringByName("thee_ope_quit_game"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        TheeFacade.destroy(activity);
                    }
                })
                .setPositiveButton(ResUtil.getStringByName("thee_ope_retry"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        // Retry keeps the dialog open until CryptInitializer reports errCode 0;
                        // any other code only toasts errMsg, so the user can retry again.
                        new CryptInitializer().init(new CompletionCallback() {
                            @Override
                            public void onComplete(int errCode, @Nullable String errMsg) {
                                if (errCode == 0) {
                                    dialog.dismiss();
                                } else {
                                    ActivityHelper.showToast(errMsg);
                                }
                            }
                        });
                    }
                }), theme) {
            @Override
            public void show() {
                super.show();
                // Set after super.show so the flag records a dialog that was actually displayed.
                shown = true;
            }
        };
        dialog.show();
    }
}
