/*
 * Shows a maintenance notice whose title, body text and cancelability come from the maintain
 * section of the shared AppComponents config, which getConfig reads again on every call.
 * bindContent fills the views and stores the title and an event id in static
 * EventTracker.EventArgs fields. show reports an exposure event. A tap on a link label inside the
 * text arrives in onResult, which opens that link from the owner activity.
 */
package com.mivaria.operate.main.initialize;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;

import com.mivaria.operate.EventTracker;
import com.mivaria.operate.EventReporter;
import com.mivaria.operate.LinkOpener;
import com.mivaria.operate.OperateConfig;
import com.mivaria.operate.AlResultCallback;
import com.mivaria.operate.ResUtil;
import com.mivaria.operate.AppComponents;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.app.AbsDialog;

/**
 * 维护公告弹窗
 */
public class MaintainDialog extends AbsDialog implements AlResultCallback<String> {
    public MaintainDialog(@NonNull Activity activity) {
        super(
                activity,
                new AbsDialog.DialogBuilder()
                        .setTheme(ResUtil.getStyleResId("thee.Operate.Theme.Dialog.Content.Translucent"))
                        .setLayout(ResUtil.getLayoutResId("thee_ope_maintain_dialog"))
                        .setWidthRes(ResUtil.getDimenResId("thee_dialog_width_large"))
        );
        // The owner activity is stored so onResult can hand it to LinkOpener.open.
        setOwnerActivity(activity);
    }

    @Override
    public void bindContent() {
        setTitle(getConfig().title);
        setCancelable(getConfig().cancelable);
        // The close icon is made visible and wired to dismiss only when the dialog is cancelable;
        // otherwise its visibility stays as the layout defines it.
        if (getConfig().cancelable) {
            setVisibleOrInvisible(ResUtil.getIdResId("thee_ope_id_iv_maintain_close"), true);
            setClickListener(ResUtil.getIdResId("thee_ope_id_iv_maintain_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        AlignTextView tvContent = (AlignTextView) findViewById(ResUtil.getIdResId("thee_ope_id_tv_maintain_dialog_content"));
        tvContent.applyText(getConfig().content, ResUtil.getColorResId("thee_ope_color_ffffff"), 5f, 14);
        tvContent.setAlpha(0.8f);
        // Link label clicks inside the text are routed to this dialog's onResult, whose value data
        // is the link to open.
        tvContent.setOnALabelClick(this);
        // 静态字段, 通过类型访问
        EventTracker.EventArgs.popupTitle = getConfig().title;
        // The event id resource is picked by whether the dialog offers a close action, so later
        // events can tell the two variants apart.
        EventTracker.EventArgs.popupEventId = ResUtil.getStringById(getConfig().cancelable ? ResUtil.getStringResId("event_id_maintain_pop_show_close") :  ResUtil.getStringResId("event_id_maintain_pop_not_show_close"));
    }

    @Override
    public void bindActions() {

    }

    @Override
    public void show() {
        super.show();
        // The exposure is reported only after super.show has returned.
        EventReporter.reportExposureWeihuDialog();
    }

    @Override
    public void onResult(AlResult<String> value) {
        LinkOpener.open(getOwnerActivity(), value.data());
    }

    public final OperateConfig.MaintainConfig getConfig()  {
        return AppComponents.getInstance().getConfig().maintain;
    }
}
