/*
 * Shows the protocol acceptance dialog: title and tips render rich text whose link clicks open
 * through LinkOpener, the close icon only dismisses, and the accept button reports OK to the
 * caller before dismissing. Both buttons first write a button id into the shared event args and
 * report a login popup click.
 */
package com.mivaria.operate;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.app.AbsDialog;

public class ProtocolAcceptDialog extends AbsDialog implements AlResultCallback<String> {
    public final LoginConfig.AcceptProtocolConfig info;
    public final AlResultCallback<Void> callback;

    public ProtocolAcceptDialog(Activity activity, LoginConfig.AcceptProtocolConfig info, AlResultCallback<Void> callback) {
        super(activity, new AbsDialog.DialogBuilder().setLayout(ResUtil.getLayoutResId("thee_ope_account_accept_protocol_dialog")).
                setWidthRes(ResUtil.getDimenResId("thee_ope_account_accept_dialog_width"))) ;
        // getOwnerActivity is read when a link is clicked, so the owner must be set here.
        setOwnerActivity(activity);
        this.info = info;
        this.callback = callback;
    }

    @Override
    public void bindContent() {
        ImageView closeView = findViewById(ResUtil.getIdResId("thee_ope_account_accept_id_iv_close"));
        AlignTextView titleView = findViewById(ResUtil.getIdResId("thee_ope_account_accept_id_atv_title"));
        AlignTextView tipView = findViewById(ResUtil.getIdResId("thee_ope_account_accept_id_atv_tips"));
        TextView acceptBtn = findViewById(ResUtil.getIdResId("thee_ope_account_accept_id_tv_accept"));
        closeView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                EventTracker.EventArgs.Current.buttonId = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_dialog_policy_close"));
                EventReporter.reportLoginPopupClick();
                // Closing never calls callback, so the caller gets no result on decline.
                dismiss();
            }
        });
        titleView.applyText(info.title, ResUtil.getColorResId("thee_ope_color_de000000"), 4.5F, 18);
        titleView.setOnALabelClick(this);
        tipView.applyText(info.tips, ResUtil.getColorResId("thee_ope_color_de000000"), 3.0f, 12);
        tipView.setOnALabelClick(this);
        acceptBtn.setText(info.buttonName);

        // An empty buttonName hides the accept button, which leaves close as the only way out and
        // callback uncalled.
        acceptBtn.setVisibility(TextUtils.isEmpty(info.buttonName) ? View.GONE : View.VISIBLE);
        acceptBtn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                EventTracker.EventArgs.Current.buttonId = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_dialog_policy_agree"));

                EventReporter.reportLoginPopupClick();
                // The callback runs before dismiss, while the dialog is still showing.
                callback.onResult(AlResult.OK);
                dismiss();
            }
        });
    }

    @Override
    public void bindActions() {
        updateWidth();
    }

    /**
     * Link clicks from the title or tips arrive here; result.data() is the link target passed to
     * LinkOpener.
     */
    @Override
    public void onResult(AlResult<String> result) {
        LinkOpener.open(getOwnerActivity(), result.data());
    }
}
