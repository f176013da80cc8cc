/*
 * A modal dialog for a manual identity check, whose texts, visibility and dim level all come from
 * a PopupConfig. The constructor picks the layout and a width resource by screen orientation.
 * onCreate finds the views, fills them through populateViews and then wires clicks through
 * bindListeners, so the close and account listeners must be set before the dialog is created to
 * take effect. A click on the link text opens customer service, and onResult opens the string a
 * result carries as a link.
 */
package com.mivaria.operate;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivaria.operate.anti.CloseDialog;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.app.AbsDialog;

public class AuthCheckDialog extends CloseDialog implements View.OnClickListener, AlResultCallback<String> {
    public final PopupConfig info;
    public View.OnClickListener closeListener;
    public View.OnClickListener accountListener;

    public AuthCheckDialog(Activity ownerActivity, PopupConfig info) {
        // The width resource depends on the orientation reported by TheeOperate options: one
        // dimension for portrait, another for landscape.
        super(ownerActivity, new AbsDialog.DialogBuilder().setLayout(ResUtil.getLayoutResId("thee_ope_anti_auth_manual_check_dialog"))
                .setWidthRes(TheeOperate.getOptions().isPortrait() ? ResUtil.getDimenResId("thee_ope_aga_guest_auth_w_port") : ResUtil
                        .getDimenResId("thee_ope_aga_guest_auth_w_land")));
        // Needed so getOwnerActivity returns this activity in onClick and onResult.
        setOwnerActivity(ownerActivity);
        this.info = info;
    }

    @Override
    public void onCreate(Bundle saveState) {
        super.onCreate(saveState);
        // Taps outside the window do not cancel the dialog.
        setCanceledOnTouchOutside(false);

        ImageView ivClose = findViewById(ResUtil.getIdResId("thee_ope_id_iv_close"));
        LinearLayout llAccount = findViewById(ResUtil.getIdResId("thee_ope_id_ll_account"));
        TextView tvAccount = findViewById(ResUtil.getIdResId("thee_ope_id_tv_account"));
        AlignTextView atTitle = findViewById(ResUtil.getIdResId("thee_ope_id_atv_title"));
        AlignTextView atWarnTip = findViewById(ResUtil.getIdResId("thee_ope_id_atv_warn_tip"));
        AlignTextView atvTip = findViewById(ResUtil.getIdResId("thee_ope_id_atv_tip"));
        AlignTextView atvForeign = findViewById(ResUtil.getIdResId("thee_ope_id_atv_foreign"));
        AlignTextView atvLink = findViewById(ResUtil.getIdResId("thee_ope_id_atv_link"));
        TextView tvManualCheck = findViewById(ResUtil.getIdResId("thee_ope_id_tv_review"));
        AlignTextView atDestroy = findViewById(ResUtil.getIdResId("thee_ope_id_atv_destroy"));

        populateViews(ivClose, llAccount, tvAccount, atTitle, atWarnTip, atvTip, tvManualCheck, atvForeign, atvLink, atDestroy);

        // bindListeners reads closeListener and accountListener at this moment; calling the
        // setters after onCreate does not rebind the views.
        bindListeners(ivClose, llAccount, atTitle, atWarnTip, atvTip, tvManualCheck, atvLink, atvForeign, atDestroy);
        // The config's transparency becomes the window dim amount, where 0 means no dimming and 1
        // fully dark.
        setDimAmount(info.transparency);
    }

    @Override
    public void onClick(View view) {
        // Only the link view opens something; review and foreign clicks do nothing here
        if (view.getId() != ResUtil.getIdResId("thee_ope_id_tv_review")
                && view.getId() != ResUtil.getIdResId("thee_ope_id_atv_foreign")
                && view.getId() == ResUtil.getIdResId("thee_ope_id_atv_link")) {
            CustomerServiceEntry.getInstance().open(getOwnerActivity());
        }
    }

    /**
     * Returns this so calls can be chained; the value only reaches the view if set before
     * onCreate.
     */
    public AuthCheckDialog setCloseListener(View.OnClickListener closeListener) {
        this.closeListener = closeListener;
        return this;
    }

    public AuthCheckDialog setAccountListener(View.OnClickListener accountListener) {
        this.accountListener = accountListener;
        return this;
    }

    @Override
    public void onResult(AlResult<String> result) {
        // The result's string data is passed to LinkOpener together with the owner activity.
        LinkOpener.open(getOwnerActivity(), result.data());
    }

    public final void populateViews(ImageView ivClose, LinearLayout llAccount, TextView tvAccount, AlignTextView atTitle,
                               AlignTextView atWarnTip, AlignTextView atvTip, TextView tvManualCheck, AlignTextView atvForeign,
                               AlignTextView atvLink, AlignTextView atDestroy) {
        // With no func configured for the close button, the close icon is removed from the layout.
        ivClose.setVisibility(TextUtils.isEmpty(info.closeButton.func) ? View.GONE : View.VISIBLE);

        PopupConfig.SwitchAccountButton account = info.switchAccountButton;
        // INVISIBLE rather than GONE keeps the account row's space, so the rest of the layout does
        // not shift when it is hidden.
        llAccount.setVisibility(account.show ? View.VISIBLE : View.INVISIBLE);
        tvAccount.setText(account.name);
        atTitle.applyText(info.title, ResUtil.getColorResId("thee_ope_color_333333"), 3, 15);

        ImageView ivWarnTip = findViewById(ResUtil.getIdResId("thee_ope_id_iv_warn_tip"));
        atWarnTip.applyText(info.errTips, ResUtil.getColorResId("thee_ope_color_ff5b45"), 2, 12);
        // The warning icon shows only when errTipsIcon equals 1; any other value hides it.
        ivWarnTip.setVisibility(info.errTipsIcon == 1 ? View.VISIBLE : View.GONE);
        View llWarnTip = findViewById(ResUtil.getIdResId("thee_ope_id_ll_warn_tip"));
        // The warning row collapses only when both icon and text are hidden; the text's visibility
        // is read after applyText ran on it, so this must stay after that call.
        llWarnTip.setVisibility(ivWarnTip.getVisibility() == View.VISIBLE || atWarnTip.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

        atvTip.applyText(info.tips, ResUtil.getColorResId("thee_ope_color_bbbbbb"), 2, 13);

        atvForeign.applyText(info.authLink.name, ResUtil.getColorResId("thee_ope_color_primary"), 2, 13);
        atvLink.applyText(info.link.name, ResUtil.getColorResId("thee_ope_color_primary"), 2, 13);
        View lineLink = findViewById(ResUtil.getIdResId("thee_ope_id_view_line"));
        // The divider needs both links visible; with only the link text visible the divider is
        // GONE while the row below stays VISIBLE.
        lineLink.setVisibility(atvForeign.getVisibility() == View.VISIBLE && atvLink.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        View llLink = findViewById(ResUtil.getIdResId("thee_ope_id_ll_link"));
        llLink.setVisibility(atvForeign.getVisibility() == View.VISIBLE || atvLink.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

        // The review button disappears when the config gives it no name.
        setTextOrHide(tvManualCheck, info.buttons.name);

        atDestroy.applyText(info.lawContent.content, ResUtil.getColorResId("thee_ope_color_bbbbbb"), 2, 11);
    }

    /**
     * Null or empty text hides the view entirely; otherwise the text is set and the view is made
     * visible again in case it was hidden before.
     */
    public final void setTextOrHide(TextView textView, String text) {
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
    }

    /**
     * Window attributes are edited on a copy-like object and only take effect once passed back
     * through setAttributes.
     */
    public final void setDimAmount(float dimAmount) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = dimAmount;
        window.setAttributes(params);
    }

    public final void bindListeners(ImageView ivClose, LinearLayout llAccount, AlignTextView atTitle,
                               AlignTextView atWarnTip, AlignTextView atvTip, TextView tvManualCheck,
                               AlignTextView atvLink, AlignTextView atvForeign, AlignTextView atDestroy) {
        ivClose.setOnClickListener(closeListener);
        llAccount.setOnClickListener(accountListener);

        // These three views all route taps to onClick, where only the link view acts.
        atvLink.setOnClickListener(this);
        tvManualCheck.setOnClickListener(this);
        atvForeign.setOnClickListener(this);

        // Label clicks inside all six aligned text views are handed to this dialog.
        atTitle.setOnALabelClick(this);
        atWarnTip.setOnALabelClick(this);
        atvTip.setOnALabelClick(this);
        atvLink.setOnALabelClick(this);
        atvForeign.setOnALabelClick(this);
        atDestroy.setOnALabelClick(this);
    }
}
