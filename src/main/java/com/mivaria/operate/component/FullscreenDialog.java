/*
 * Abstract base for non-cancelable full-screen dialogs that show a subclass's content with a back
 * button over it. The constructor fixes the theme, the layout and full width. bindContent looks up
 * the container, lets the subclass fill it, then wires the back button to onBackClick.
 */
package com.mivaria.operate.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.mivaria.operate.ResUtil;
import com.mivaria.operate.support.app.AbsDialog;

public abstract class FullscreenDialog extends AbsDialog {

    public FullscreenDialog(@NonNull Context context) {
        super(context, new DialogBuilder()
                .setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .setLayout(ResUtil.getLayoutResId("thee_ope_fullscreen_dialog"))
                .setWidthRes(ViewGroup.LayoutParams.MATCH_PARENT)
                .setCancelable(false));
    }

    @Override
    public void bindActions() {
    }

    @Override
    public final void bindContent() {
        final FrameLayout container = (FrameLayout) findViewById(ResUtil.getIdResId("thee_ope_id_fl_container"));
        fillContainer(container);
        final ImageButton backButton = (ImageButton) findViewById(ResUtil.getIdResId("thee_ope_id_ibtn_back"));
        // Raised after fillContainer so that views the subclass adds cannot cover the button.
        backButton.bringToFront();
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClick();
            }
        });
    }

    public abstract void fillContainer(@NonNull FrameLayout container);

    public abstract void onBackClick();
}
