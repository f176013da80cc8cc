/*
 * Shows an app download or upgrade prompt built from the shared AppDownloadDialog info: title,
 * buttons and message use the upgrade or download texts, the positive button starts the download,
 * and links in the message or promo card open in a full-screen HTML page. Each button press and
 * each show reports an event; texts come from getConfig, which reads the shared info again on
 * every call.
 */
package com.mivaria.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.component.HtmlJsFullScreenFragment;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;
import com.mivaria.operate.support.app.HtmlFragment;
import com.mivaria.operate.support.network.ImageLoaderHelper;
import com.mivaria.operate.support.network.NetworkImageView;

public class UpdateDownloadDialog extends ActionDialog implements AlResultCallback<String> {
    public final String message;

    public UpdateDownloadDialog(Activity activity, final DownloadInfo info, final boolean isUpdate) {
        super(activity, createBuilder(info, isUpdate));
        // isUpdate selects upgrade tips over download tips; bindContent replaces an empty result
        // with the download tips.
        this.message = isUpdate ? getConfig().upgrade.tips : getConfig().download.tips;
        setOwnerActivity(activity);
    }

    /**
     * Lets callers supply their own builder and message; the layout, medium width and cancelable
     * flag are forced onto it and override any the caller set.
     */
    public UpdateDownloadDialog(Activity activity, AbsDialog.DialogBuilder builder, String content) {
        super(activity, builder.setLayout(ResUtil.getLayoutResId("thee_ope_box_download_dialog_layout"))
                .setWidthRes(ResUtil.getDimenResId("thee_dialog_width_medium")).setCancelable(true));
        message = content;
        setOwnerActivity(activity);
    }

    private static AbsDialog.DialogBuilder createBuilder(final DownloadInfo info, final boolean isUpdate) {
        return new AbsDialog.DialogBuilder().setLayout(ResUtil.getLayoutResId("thee_ope_box_download_dialog_layout"))
                .setWidthRes(ResUtil.getDimenResId("thee_dialog_width_medium")).setCancelable(true)
                .setTitle(isUpdate ? AppDownloadDialog.getInfo().upgrade.title : AppDownloadDialog.getInfo().download.title)
                .setNegativeButton(isUpdate ? AppDownloadDialog.getInfo().upgrade.firstButtonName : AppDownloadDialog.getInfo().download.firstButtonName,

                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only dismisses and reports; the download is not started.
                        dialog.dismiss();
                        EventTracker.EventArgs.downloadPopupElementName = ResUtil.getStringById(ResUtil.getStringResId("event_id_update_click_cancel"));
                        EventReporter.reportDownloadAppPopupClick();
                    }
                }).setPositiveButton(isUpdate ? AppDownloadDialog.getInfo().upgrade.secondButtonName : AppDownloadDialog.getInfo().download.secondButtonName,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The reported element name depends on isUpdate: the
                                // download-click id for a fresh download, the update-now id for an
                                // upgrade.
                                if(!isUpdate){
                                    EventTracker.EventArgs.downloadPopupElementName = ResUtil.getStringById(ResUtil.getStringResId("event_id_vending_app_download_pop_click_download"));
                                }else{
                                    EventTracker.EventArgs.downloadPopupElementName = ResUtil.getStringById(ResUtil.getStringResId("event_id_update_click_immediately"));
                                }
                                EventReporter.reportDownloadAppPopupClick();
                                dialog.dismiss();
                                // Any exception from info.start() swaps the running toast for a
                                // parameter-error toast; the dialog is already dismissed in either
                                // case.
                                try {
                                    info.start();
                                    ActivityHelper.showToast(ResUtil.getStringResId("thee_download_toast_running"));
                                } catch (Exception e) {
                                    ActivityHelper.showToast(ResUtil.getStringResId("thee_download_error_parameter"));
                                }
                            }
                        });
    }

    public static void reportEvent(int eventId, String eventName) {}

    @Override
    public void bindContent() {
        AlignTextView tvMessage = findViewById(ResUtil.getIdResId("thee_ope_box_download_dialog_content"));
        tvMessage.applyText(TextUtils.isEmpty(message) ? getConfig().download.tips : message
                , ResUtil.getColorResId("thee_ope_color_de000000"), 2f, 14);
        tvMessage.setOnALabelClick(this);
        // The promo card appears only when both the logo and card texts are non-empty; otherwise
        // the card area keeps its layout visibility.
        if(StringUtils.allNotEmpty(getConfig().logo,getConfig().card)){
            setVisibleOrInvisible(ResUtil.getIdResId("thee_ope_box_download_dialog_card_ll"), true);
            NetworkImageView networkImageView = findViewById(ResUtil.getIdResId("thee_ope_box_download_dialog_NetIv"));
            // Loads the logo with a referer header and uses the same placeholder drawable while
            // loading and on error.
            ImageLoaderHelper.create(3).setUrl(getConfig().logo)
                    .addHeader("referer", "https://sdk.example")
                    .setDefaultImageResId(ResUtil.getDrawableResId("thee_ope_net_ic_non_default"))
                    .setErrorImageResId(ResUtil.getDrawableResId("thee_ope_net_ic_non_default")).applyTo(networkImageView);
            AlignTextView cardTv = findViewById(ResUtil.getIdResId("thee_ope_box_download_dialog_card_content"));
            cardTv.applyText(getConfig().card, ResUtil.getColorResId("thee_ope_color_bind_skip"), 2f, 11);
            cardTv.setOnALabelClick(this);
        }
    }

    @Override
    public void show() {
        super.show();
        // Exposure is reported after super.show(), once per show call.
        EventReporter.reportDownloadAppPopupExposure();
    }

    @Override
    public void onResult(AlResult<String> result) {
        // Splits an optional title off the link. For example, 'page?a=1&android-custom-title=Help'
        // gives title 'Help', entry URL 'page?a=1' and navigation 0. Without the marker,
        // navigation is 1, no title is set and the whole link is the entry URL. The title is
        // everything after the first marker, with any marker text removed, and result.data() must
        // not be null.
        String param = "&android-custom-title=";
        String title = null;
        if (result.data().contains(param)) title = result.data().substring(result.data().indexOf(param)).replace(param, "");
        HtmlFragment.newBuilder().setFragmentClass(HtmlJsFullScreenFragment.class)
                .setNavigation(title == null ? 1 : 0).setTitle(title).setEntryUrl(null == title ? result.data() : result.data().replace(param + title, ""))
                .start(getOwnerActivity(), OperateActivity.class);

    }

    /**
     * Not cached: each call fetches AppDownloadDialog.getInfo() again, so texts reflect the info
     * current at that moment.
     */
    public final AppVersionInfo getConfig() {
        return AppDownloadDialog.getInfo();
    }
}
