/*
 * Shows a loading dialog that cannot be cancelled by the cancel flag or by touching outside, with
 * a chosen image spinning in a fixed layout. The constructor stores the image and installs key
 * handling, onCreate sets the layout, and onWindowFocusChanged applies the image and starts the
 * rotation.
 */
package com.mivaria.operate.account.onekey.cm.attr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.mivaria.operate.ResUtil;

@SuppressWarnings("all")
public class CmProgressDialog extends AlertDialog {
    public final int imageResId;

    public CmProgressDialog(Context context, int imageResId) {
        super(context);
        this.imageResId = imageResId;

        setCancelable(false);
        setCanceledOnTouchOutside(false);
        //监听返回键
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Releasing any key dismisses the dialog, not only back. Returning true for the
                // back key consumes it, so the default back handling does not run.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    dialog.dismiss();
                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtil.getLayoutResId("umcsdk_loading_alert"));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // This runs on each focus change, whether focus is gained or lost, so the image is set
        // again and the rotation restarts every time.
        ImageView view = findViewById(ResUtil.getIdResId("ct_account_login_loading"));
        view.setImageResource(imageResId);
        view.startAnimation(AnimationUtils.loadAnimation(getContext(),
                ResUtil.getAnimResId("ct_account_rotate_anim_iv")));
    }
}
