/*
 * Builds the exit popup's content from an optional ExitPopupModel and keeps QuitGame's static
 * state in step with it. bindContent fills the title and wires the close icon to
 * ExitButtonListener and the banner to BannerClickListener. It also publishes the banner view
 * through QuitGame.bannerImg, so a model that arrives later can reload its image. show reports an
 * exposure, and dismiss clears QuitGame.show, the flag that blocks a second exit call.
 */
package com.mivaria.operate.main;

import android.app.Activity;
import android.text.Html;
import android.widget.TextView;

import com.mivaria.operate.EventReporter;
import com.mivaria.operate.EventTracker;
import com.mivaria.operate.ResUtil;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;
import com.mivaria.operate.support.network.ImageLoaderHelper;

public class ExitDialog extends ActionDialog {

    public final QuitGame.ExitPopupModel model;
    public final TheeOperate.OnQuitGameListener listener;
    /**
     * QuitGame passes the same activity here and as the context. QuitGame.show compares this field
     * to decide whether the dialog can be reused.
     */
    public final Activity contextActivity;
    public final QuitGame quitGame;

    public ExitDialog(QuitGame quitGame, Activity context, AbsDialog.DialogBuilder builder, QuitGame.ExitPopupModel data, TheeOperate.OnQuitGameListener listener, Activity contextActivity) {
        super(context, builder);
        this.quitGame=quitGame;
        model = data;
        this.listener = listener;
        this.contextActivity = contextActivity;
    }

    @Override
    public void bindContent() {
        TextView title = findViewById(ResUtil.getIdResId("thee_ope_quit_dialog_title"));
        if (model != null) {
            title.setText(Html.fromHtml(model.title));
        }
        // With no model the title keeps the layout's own text, and that text is what gets recorded
        // as the popup title.
        EventTracker.EventArgs.popupTitle = title.getText().toString();
        setClickListener(ResUtil.getIdResId("thee_ope_quit_dialog_iv_close"), new ExitButtonListener(this));
        QuitGame.bannerImg = findViewById(ResUtil.getIdResId("thee_ope_quit_dialog_NetIv"));
        ImageLoaderHelper.create(3)
                .setUrl(model != null ? model.image : "")
                .addHeader("referer", "https://sdk.gameportal.example")
                .setDefaultImageResId(model != null ? ResUtil.getDrawableResId("ct_account_dialog_conner_bg")
                        : ResUtil.getDrawableResId("thee_ope_exit_default_ic"))
                .setErrorImageResId(ResUtil.getDrawableResId("thee_ope_exit_default_ic"))
                .applyTo(QuitGame.bannerImg);
        QuitGame.bannerImg.setOnClickListener(new BannerClickListener(this));
    }

    @Override
    public void show() {
        super.show();
        EventReporter.reportExposureExitDialog();
    }



    @Override
    public void dismiss() {
        super.dismiss();
        QuitGame.show = false;
    }

}
