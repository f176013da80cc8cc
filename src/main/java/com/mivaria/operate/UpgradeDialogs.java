/*
 * Shows the app update prompt. showUpgrade picks a dialog class from the flags of an UpgradeModel,
 * records tracking arguments, shows the dialog and reports its exposure. The nested UpgradeDialog
 * uses a two-button or a one-button layout depending on isVip, and blocks cancelling when isVip is
 * true. Its positive button opens a game detail page through VendingAppRouter.
 * ExternalUpdateDialog reuses that dialog and overrides only the positive button binding.
 */
package com.mivaria.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;

import java.util.Locale;

public class UpgradeDialogs {

    public static void showUpgrade(UpgradeModel updateInfo, DialogInterface.OnDismissListener onDismissListener) {
        Logger.logDebugFormat("[Upgrade] %s, %s, %s, %s", updateInfo.token, updateInfo.getLoginType(), updateInfo.vendingUpgrade, updateInfo.getRegionCode());

        Activity activity = AppComponents.getInstance().getCurrentActivity();
        // Records the compel string when isVip is true and the not_compel string otherwise.
        EventTracker.EventArgs.updateType = ResUtil.getStringById(updateInfo.isVip() ? ResUtil.getStringResId("event_id_update_type_compel") : ResUtil.getStringResId("event_id_update_type_not_compel"));
        Dialog dialog;
        // The branches are tried in order and the first true flag wins; when none holds, an error
        // dialog with one confirm button is shown instead.
        if (updateInfo.isNotVendingUpgrade()) {
            // The fully qualified name selects the top-level UpgradeDialog class of this package,
            // not the nested UpgradeDialogs.UpgradeDialog used in the vending branch.
            dialog = new com.mivaria.operate.UpgradeDialog(activity, updateInfo);
            EventTracker.EventArgs.updateItemType = ResUtil.getStringById(ResUtil.getStringResId("event_id_update_item_type_inner"));
        } else if (updateInfo.isDirectUpgrade()) {
            dialog = new ExternalUpdateDialog(activity, updateInfo);
            EventTracker.EventArgs.updateItemType = ResUtil.getStringById(ResUtil.getStringResId("event_id_update_item_type_inner"));
        } else if (updateInfo.isVendingUpgrade()) {
            dialog = new UpgradeDialog(activity, updateInfo);
            EventTracker.EventArgs.updateItemType = ResUtil.getStringById(ResUtil.getStringResId("event_id_update_item_type_vending_app"));
        } else {
            dialog = createErrorDialog(activity);
        }

        // The caller's listener is attached to whichever dialog was chosen, including the error
        // dialog.
        dialog.setOnDismissListener(onDismissListener);
        dialog.show();
        EventReporter.reportGameUpdatePopupExposure();
    }

    public static Dialog createErrorDialog(Activity activity) {
        return new ConfirmDialog(activity, new AbsDialog.DialogBuilder()
                .setTitleRes(ResUtil.getStringResId("thee_ope_upd_check_error_unknown"))
                .setPositiveButtonRes(ResUtil.getStringResId("thee_action_confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }));
    }

    public static class UpgradeDialog extends AbsDialog {

        /**
         * A VIP update can only be left by two back presses less than 2000 ms apart.
         */
        public static final long BACK_PRESS_INTERVAL_MS = 2000;
        public UpgradeModel updateInfo;
        /**
         * Starts at 0, so the first back press always falls outside the interval and only shows
         * the hint.
         */
        public long lastBackPressTime = 0;

        public UpgradeDialog(@NonNull Activity activity, UpgradeModel updateInfo) {
            super(activity, new DialogBuilder()
                    .setLayout(ResUtil.getLayoutResId("thee_ope_upgrade_dialog_redirect"))
                    .setWidthRes(ResUtil.getDimenResId("thee_dialog_width_medium"))
                    .setCancelable(!updateInfo.isVip()));
            this.updateInfo = updateInfo;
            setOwnerActivity(activity);
        }

        @Override
        public void bindActions() {
            setCancelable(!updateInfo.isVip());
            setCanceledOnTouchOutside(false);
            setTitle(ResUtil.formatStringById(ResUtil.getStringResId("thee_ope_upd_title"), new Object[]{updateInfo.getTitle()}));
            inflateStub(ResUtil.getIdResId("thee_id_stub_positive_container"));
            // Non-VIP updates get a negative button that dismisses the dialog. VIP updates keep
            // only the positive button, restyled with the single-button background.
            if (!updateInfo.isVip()) {
                inflateStub(ResUtil.getIdResId("thee_id_stub_negative_container"));
                inflateStub(ResUtil.getIdResId("thee_id_stub_vertical_divider"));
                final TextView negBtn = (TextView) findViewById(ResUtil.getIdResId("thee_id_tv_negative"));
                negBtn.setText(ResUtil.getStringResId("thee_ope_upd_action_next_time"));
                negBtn.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        EventTracker.EventArgs.target = negBtn.getText().toString();
                        EventReporter.reportGameUpdatePopupClick();
                        UpgradeDialog.this.dismiss();
                    }
                });
            } else {
                TextView positiveBtn = (TextView) findViewById(ResUtil.getIdResId("thee_id_tv_positive"));
                positiveBtn.setBackgroundResource(ResUtil.getDrawableResId("thee_ope_support_dialog_btn_single_bg"));
            }

            bindExternalUpdateButton();
        }

        @Override
        public void bindContent() {
            bindMessage();

            // The value is shown in MiB with one decimal; for example, 5242880 gives "5.0M". The
            // default locale may print a comma as the decimal separator.
            String s = String.format(Locale.getDefault(), "%.1fM", updateInfo.getCreatedAt() / (1024f * 1024f));
            TextView stateBtn = (TextView) findViewById(ResUtil.getIdResId("thee_ope_upd_tv_state"));
            stateBtn.setVisibility(View.VISIBLE);

            // The size text goes in as a span argument, so it is drawn in the color resource
            // thee_ope_color_ff4f5b.
            stateBtn.setText(SpanFormatter.format(ResUtil.getStringResId("thee_ope_upd_fmt_apk_size"),
                    new Pair[]{new Pair<String, CharacterStyle[]>(s, new CharacterStyle[]{new ForegroundColorSpan(ResUtil.getColorById(ResUtil.getColorResId("thee_ope_color_ff4f5b")))})}));
        }

        @Override
        public void onBackPressed() {
            if (updateInfo.isVip()) {
                long now = System.currentTimeMillis();
                // For example, presses at 0 ms and 1500 ms dismiss the dialog and destroy. Presses
                // at 0 ms and 2500 ms show the hint twice, and the second press becomes the new
                // start time.
                if (now - lastBackPressTime < BACK_PRESS_INTERVAL_MS) {
                    dismiss();
                    TheeFacade.destroy(AppComponents.getInstance().getCurrentActivity());
                } else {
                    ActivityHelper.showToast(ResUtil.getStringResId("thee_ope_upd_force_hint"));
                    lastBackPressTime = now;
                }
            } else {
                super.onBackPressed();
            }
        }

        public void bindMessage() {
            ((TextView) findViewById(ResUtil.getIdResId("thee_ope_upd_tv_message"))).setText(Html.fromHtml(updateInfo.getAvatarUrl().replaceAll("\r\n", "<br/>")));
        }

        public void bindExternalUpdateButton() {
            final TextView positiveBtn = (TextView) findViewById(ResUtil.getIdResId("thee_id_tv_positive"));
            positiveBtn.setText(ResUtil.getStringResId("thee_ope_upd_check_external_update"));
            positiveBtn.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    EventTracker.EventArgs.target = positiveBtn.getText().toString();
                    EventReporter.reportGameUpdatePopupClick();
                    EventTracker.EventArgs.downloadPopupReferrer = ResUtil.getStringById(ResUtil.getStringResId("event_id_vending_app_download_pop_update_dialog"));
                    // Starts the router on the UI thread with the owner activity set in the
                    // constructor; the dialog itself is not dismissed.
                    new VendingAppRouter().openGameDetail()
                            .buildUrl(ResUtil.getStringResId("thee_ope_upd_check_external_update_trace"))
                            .startOnUiThread(getOwnerActivity());
                }
            });
        }
    }

    public static class ExternalUpdateDialog extends UpgradeDialog {

        public ExternalUpdateDialog(@NonNull Activity activity, UpgradeModel updateInfo) {
            super(activity, updateInfo);
        }

        /**
         * Binds the same label, tracking and game detail navigation as the parent's version.
         */
        @Override
        public void bindExternalUpdateButton() {
            final TextView positiveBtn = (TextView) findViewById(ResUtil.getIdResId("thee_id_tv_positive"));
            positiveBtn.setText(ResUtil.getStringResId("thee_ope_upd_check_external_update"));
            positiveBtn.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    EventTracker.EventArgs.target = positiveBtn.getText().toString();
                    EventReporter.reportGameUpdatePopupClick();
                    EventTracker.EventArgs.downloadPopupReferrer = ResUtil.getStringById(ResUtil.getStringResId("event_id_vending_app_download_pop_update_dialog"));
                    new VendingAppRouter()
                            .openGameDetail()
                            .buildUrl(ResUtil.getStringResId("thee_ope_upd_check_external_update_trace"))
                            .startOnUiThread(getOwnerActivity());
                }
            });
        }
    }

}
