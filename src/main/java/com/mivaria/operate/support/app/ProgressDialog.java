/*
 * Small dialog showing a colored progress indicator and an optional message, built from a fixed
 * layout and theme through AbsDialog.DialogBuilder. bindContent starts the indicator and
 * bindActions fills the message text. onWindowFocusChanged starts the indicator again with the
 * same color whenever focus changes.
 */
package com.mivaria.operate.support.app;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mivaria.operate.ProgressIndicator;
import com.mivaria.operate.ResUtil;

public class ProgressDialog extends AbsDialog {
    public final CharSequence message;

    public ProgressDialog(Activity activity, int messageId) {
        // Both constructors share this layout, wrap-content width and theme; they differ only in
        // how the message is obtained.
        super(activity, new AbsDialog.DialogBuilder()
                .setLayout(ResUtil.getLayoutResId("thee_ope_support_dialog_progress_layout"))
                .setWidthRes(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setTheme(ResUtil.getStyleResId("thee.Theme.Dialog.Base")));
        // The id is resolved to text once here; setMessage later writes to the view directly and
        // leaves this field unchanged.
        this.message = ResUtil.getStringById(messageId);
    }

    public ProgressDialog(Activity activity, CharSequence message) {
        super(activity, new AbsDialog.DialogBuilder()
                .setLayout(ResUtil.getLayoutResId("thee_ope_support_dialog_progress_layout"))
                .setWidthRes(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setTheme(ResUtil.getStyleResId("thee.Theme.Dialog.Base")));
        this.message = message;
    }

    public static ProgressDialog show(Activity activity, int messageId) {
        ProgressDialog progressDialog = new ProgressDialog(activity, messageId);
        progressDialog.show();
        return progressDialog;
    }

    @Override
    public void bindContent() {
        ImageView imageView = (ImageView) findViewById(ResUtil.getIdResId("thee_id_iv_cpb"));
        int colorId = ResUtil.getColorById(ResUtil.getColorResId("thee_color_progress"));
        // The color id is resolved to a color value before being passed to the indicator, with 0
        // as the last argument.
        ProgressIndicator.showWithColor(imageView, colorId, 0);
    }

    @Override
    public void bindActions() {
        // A null or empty message leaves the layout's own text in place.
        if (!TextUtils.isEmpty(message)) {
            setText(ResUtil.getIdResId("thee_id_tv_progress_message"), message);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Repeats bindContent's indicator setup on every focus change, whether focus is gained or
        // lost.
        ImageView imageView = (ImageView) findViewById(ResUtil.getIdResId("thee_id_iv_cpb"));
        int colorId = ResUtil.getColorById(ResUtil.getColorResId("thee_color_progress"));
        ProgressIndicator.showWithColor(imageView, colorId, 0);
    }

    public void setMessage(int messageId) {
        setTextResource(ResUtil.getIdResId("thee_id_tv_progress_message"), messageId);
    }
}
