/*
 * Shows an app upgrade prompt that moves through three render states: check, resume download and
 * install-ready. Each state is an inner class that rewrites this dialog's title, size text,
 * progress block and buttons. bindContent starts in the check state. A successful fetch picks
 * install-ready when a local package exists, otherwise resume, which starts a download at once or
 * after a mobile-data confirmation. Download events arrive through downloadCallback, whose success
 * moves to install-ready with automatic install, and installs report through installCallback. A
 * VIP model makes the dialog non-cancelable and needs a double back press to exit.
 */
package com.mivaria.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivaria.operate.main.upgrade.UpgradeManager;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;

import java.util.Locale;

public class UpgradeDialog extends AbsDialog {
    public static final long BACK_PRESS_INTERVAL_MS = 2000;
    // Set once an install-ready state has been created; the state text is then restored on focus changes.
    public static boolean sizeShown;
    /**
     * Shared by the download and install failure paths; only a failed download increments it.
     */
    public final RetryCounter retryCounter = new RetryCounter();
    /**
     * Replaced by the fetched model when the check succeeds, so every later state reads the new
     * data.
     */
    public UpgradeModel updateInfo;
    /**
     * Bound by ResumeState and by the download retry path, so the positive button goes through the
     * network checks before downloading and the pause button pauses.
     */
    public final DebouncedClickListener actionListener = new ActionClickListener(this);
    /**
     * Receives download events from UpgradeManager.startDownload; showDownloading always passes
     * this same instance, so its fields live across downloads.
     */
    public final OperateResult<Void> downloadCallback = new OperateResult<Void>() {
        // Created lazily on the first progress update.
        public DownloadProgress progress;

        @Override
        public void onReset() {
            // A reset hides the info block while the progress block takes over.
            setVisibleOrInvisible(ResUtil.getIdResId("thee_ope_upd_ll_container_info"), false);
        }

        @Override
        public void onUpdate(long... values) {
            // values[0] is the bytes done and values[1] the total; only the first update builds
            // the view holder and starts its refresh loop, later ones just move currentSize.
            if (progress == null) {
                progress = new DownloadProgress(values[0], values[1]);
                progress.scheduleRefresh();
            }
            progress.setCurrentSize(values[0]);
        }

        @Override
        public void onComplete(int code, String message, Void data) {
            // Codes 0 and -1 both count as a finished download and go to install-ready with
            // automatic install; any other code is a failure.
            if (code == 0 || code == -1) {
                runState(new InstallReadyState(true));
            } else {
                // False shows the positive button and hides pause, so the retry label set below is
                // visible.
                setButtonsVisible(false);
                ActivityHelper.showToast(message);

                // canRetry holds for counts 0 through 5, so six failures rebind the normal
                // download action; from the seventh on, the button only shows the limit toast.
                if (retryCounter.canRetry()) {
                    retryCounter.incrementRetry();
                    bindButtons(ResUtil.getStringResId("thee_action_retry"), actionListener);
                } else {
                    // Past the limit both buttons only report the click and toast; nothing
                    // restarts the download.
                    bindButtons(ResUtil.getStringResId("thee_action_retry"), new DebouncedClickListener() {
                        @Override
                        public void onDebouncedClick(View v) {
                            EventTracker.EventArgs.target = ((TextView) v).getText().toString();
                            EventReporter.reportGameUpdatePopupClick();
                            ActivityHelper.showToast(ResUtil.getStringResId("thee_ope_upd_retry_exceed"));
                        }
                    });
                }
            }
        }
    };
    /**
     * Install-now action rebound after install progress code 5 or an install failure; it reuses
     * installCallback, so its results come back to the same handlers.
     */
    public final DebouncedClickListener upgradeListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            EventTracker.EventArgs.target = ((TextView) v).getText().toString();
            EventReporter.reportGameUpdatePopupClick();
            UpgradeManager.installDownloaded(updateInfo, installCallback);
        }
    };
    /**
     * Receives events from UpgradeManager.installDownloaded, whether started by a click or by the
     * automatic install of InstallReadyState.
     */
    public final OperateResult<Void> installCallback = new OperateResult<Void>() {
        @Override
        public void onReset() {
            setTextResource(ResUtil.getIdResId("thee_ope_upd_tv_state"), ResUtil.getStringResId("thee_ope_upd_install_state_preparing"));
        }

        @Override
        public void onUpdate(long... values) {
            // Only codes 4 and 5 change the view: 4 shows the merge text, 5 clears the state text
            // and rebinds install-now with the positive button visible; other codes are ignored.
            if (values[0] == 4) {
                setTextResource(ResUtil.getIdResId("thee_ope_upd_tv_state"), ResUtil.getStringResId("thee_ope_upd_state_merge"));
            } else if (values[0] == 5) {
                setButtonsVisible(false);
                setText(ResUtil.getIdResId("thee_ope_upd_tv_state"), "");
                bindButtons(ResUtil.getStringResId("thee_ope_upd_install_now"), upgradeListener);
            }
        }

        @Override
        public void onComplete(int code, String message, Void data) {
            // Code 0 leaves the view unchanged; any other code toasts the message.
            if (code != 0) {
                ActivityHelper.showToast(message);

                // Install failures read the counter but never increment it, so the install-now
                // button is rebound until the download path has exhausted it.
                if (retryCounter.canRetry()) {
                    setButtonsVisible(false);
                    bindButtons(ResUtil.getStringResId("thee_ope_upd_install_now"), upgradeListener);
                }
            }
        }
    };
    public long lastBackPressTime = 0;

    /**
     * VIP models get a dialog that cannot be cancelled; width and layout come from named
     * resources.
     */
    public UpgradeDialog(@NonNull Activity context, UpgradeModel info) {
        super(context, new DialogBuilder().setCancelable(!info.isVip()).setWidthRes(ResUtil.getDimenResId("thee_dialog_width_medium")).setLayout(ResUtil.getLayoutResId("thee_ope_upgrade_dialog_native")));
        // Needed because the confirm dialogs and the store router call getOwnerActivity.
        setOwnerActivity(context);
        updateInfo = info;
    }

    /**
     * Starts the transfer with downloadCallback, shows the progress block, and switches to pause
     * mode with the positive button hidden. It also relabels the negative button as cancel.
     */
    public final void showDownloading() {
        UpgradeManager.startDownload(updateInfo, downloadCallback);
        setVisibleOrInvisible(ResUtil.getIdResId("thee_ope_upd_ll_container_progress"), true);
        setButtonsVisible(true);
        setTextResource(ResUtil.getIdResId("thee_id_tv_negative"), ResUtil.getStringResId("thee_action_cancel"));
    }

    /**
     * Cancels the download and brings back the positive button labelled continue-download; its
     * click listener stays whatever was last bound.
     */
    public final void showPaused() {
        UpgradeManager.cancelDownload();
        setTextResource(ResUtil.getIdResId("thee_id_tv_positive"), ResUtil.getStringResId("thee_ope_upd_action_continue_download"));
        setButtonsVisible(false);
    }

    /**
     * Both buttons get the same listener and are re-enabled, but only the positive one gets the
     * label. ActionClickListener tells them apart by id; other listeners treat a pause click like
     * a positive one.
     */
    public final void bindButtons(int textRes, View.OnClickListener listener) {
        TextView c = findViewById(ResUtil.getIdResId("thee_id_tv_positive"));
        c.setEnabled(true);
        c.setText(textRes);
        c.setOnClickListener(listener);
        c = findViewById(ResUtil.getIdResId("thee_id_tv_pause"));
        c.setEnabled(true);
        c.setOnClickListener(listener);
    }

    /**
     * The flag means download mode: true shows only the pause button, false shows only the
     * positive button.
     */
    public final void setButtonsVisible(boolean downloading) {
        setVisibleOrInvisible(ResUtil.getIdResId("thee_id_tv_positive"), !downloading);
        setVisibleOrInvisible(ResUtil.getIdResId("thee_id_tv_pause"), downloading);
    }

    /**
     * States keep no view references; render writes straight into this dialog's views.
     */
    public final void runState(UpdateState state) {
        state.render();
    }

    /**
     * Uses the default locale, so the decimal separator in sizes and speeds follows the device.
     */
    public final String formatText(String format, Object... args) {
        return String.format(Locale.getDefault(), format, args);
    }

    @Override
    public void bindActions() {
        // Outside touches never close the dialog; only buttons or back presses do.
        setCanceledOnTouchOutside(false);
        inflateStub(ResUtil.getIdResId("thee_id_stub_positive_container"));
        // Non-VIP dialogs get a next-time button and divider; VIP dialogs keep the single positive
        // button with a single-button background.
        if (!updateInfo.isVip()) {
            inflateStub(ResUtil.getIdResId("thee_id_stub_negative_container"));
            inflateStub(ResUtil.getIdResId("thee_id_stub_vertical_divider"));
            final TextView nextTimeView = findViewById(ResUtil.getIdResId("thee_id_tv_negative"));
            nextTimeView.setText(ResUtil.getStringResId("thee_ope_upd_action_next_time"));
            nextTimeView.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    EventTracker.EventArgs.target = nextTimeView.getText().toString();
                    EventReporter.reportGameUpdatePopupClick();
                    // Dismissing also cancels any running download through showPaused.
                    dismiss();
                    showPaused();
                }
            });
        } else {
            findViewById(ResUtil.getIdResId("thee_id_tv_positive")).setBackgroundResource(ResUtil.getDrawableResId("thee_ope_support_dialog_btn_single_bg"));
        }
    }

    @Override
    public void bindContent() {
        View boxUpgrade = findViewById(ResUtil.getIdResId("thee_ope_id_ll_box_upgrade"));
        // The store box appears only for verified models; clicking it opens the game detail route
        // through VendingAppRouter on the owner activity.
        boxUpgrade.setVisibility(updateInfo.isVerified() ? View.VISIBLE : View.GONE);
        boxUpgrade.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                EventTracker.EventArgs.target = ResUtil.getStringById(ResUtil.getStringResId("event_id_update_click_goto_update"));
                EventTracker.EventArgs.downloadPopupReferrer = ResUtil.getStringById(ResUtil.getStringResId("event_id_vending_app_download_pop_update_dialog"));
                new VendingAppRouter().openGameDetail().buildUrl(ResUtil.getStringResId("thee_ope_upd_check_external_update_trace")).startOnUiThread(getOwnerActivity());
                EventReporter.reportGameUpdatePopupClick();
            }
        });
        TextView msg = findViewById(ResUtil.getIdResId("thee_ope_upd_tv_message"));
        // CRLF breaks become br tags because Html.fromHtml treats bare newlines as whitespace.
        msg.setText(Html.fromHtml(updateInfo.getAvatarUrl().replaceAll("\r\n", "<br/>")));

        // Every bind starts in the check state, which also clears sizeShown.
        runState(new CheckState());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        ImageView progress = findViewById(ResUtil.getIdResId("thee_id_iv_cpb"));
        // Regaining focus calls ProgressIndicator.show again only for a visible spinner; missing
        // or hidden views are skipped.
        if (progress != null && progress.getVisibility() == View.VISIBLE) {
            ProgressIndicator.show(progress);
        }

        // The flag is static and cleared by the check state, so once an install-ready state exists,
        // regaining focus rewrites the state text to the downloaded message.
        if (UpgradeDialog.sizeShown) {
            int color = ResUtil.getColorById(ResUtil.getColorResId("thee_ope_color_ff4f5b"));
            // getCreatedAt() is read as a byte count: 15728640 gives 15.0M.
            String apkSize = formatText("%.1fM", updateInfo.getCreatedAt() / 1024f / 1024f);
            setText(ResUtil.getIdResId("thee_ope_upd_tv_state"), SpanFormatter.format(ResUtil.getStringResId("thee_ope_upd_fmt_apk_size_downloaded"),
                    new Pair[]{new Pair(apkSize, new CharacterStyle[]{new ForegroundColorSpan(color)}),
                            new Pair(ResUtil.getStringById(ResUtil.getStringResId("thee_ope_upd_fmt_downloaded")),
                                    new CharacterStyle[]{new ForegroundColorSpan(color)})}));
        }
    }

    @Override
    public void onBackPressed() {
        // lastBackPressTime starts at 0, so the first press always shows the hint. Presses at 0 ms
        // and 1500 ms leave; at 0 ms and 2500 ms, both show the hint and the window restarts from
        // the second.
        if (updateInfo.isVip()) {
            // A forced upgrade needs a second back press within the interval to leave
            long current = System.currentTimeMillis();
            if (current - lastBackPressTime < BACK_PRESS_INTERVAL_MS) {
                dismiss();
                // Besides closing the dialog, the current activity from AppComponents is passed to
                // TheeFacade.destroy.
                TheeFacade.destroy(AppComponents.getInstance().getCurrentActivity());
            } else {
                ActivityHelper.showToast(ResUtil.getStringResId("thee_ope_upd_force_hint"));
                lastBackPressTime = current;
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Each state is a one-shot renderer applied through runState; none knows the previous state.
     */
    public interface UpdateState {
        void render();
    }

    /**
     * Holds the progress views and redraws speed, size and bar every 600 ms until the download
     * reaches its total.
     */
    public class DownloadProgress {
        public static final int REFRESH_INTERVAL_MS = 600;
        public final float totalSize;
        public final TextView speedView;
        public final TextView sizeView;
        public final ProgressBar progressBar;
        /**
         * startSize is the count at the last redraw and the baseline for speed; currentSize is the
         * latest reported count.
         */
        public long startSize;
        public long currentSize;

        public DownloadProgress(long current, float total) {
            totalSize = total;
            speedView = findViewById(ResUtil.getIdResId("thee_ope_upd_tv_speed"));
            sizeView = findViewById(ResUtil.getIdResId("thee_ope_upd_tv_completed_size"));
            progressBar = findViewById(ResUtil.getIdResId("thee_ope_upd_progress"));
            startSize = current;
            currentSize = current;
        }

        public void scheduleRefresh() {
            // Zero delay draws the first frame right away. Each run then resets the baseline and
            // reposts only while currentSize is below the total, so the loop ends itself at
            // completion.
            speedView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateViews();
                    startSize = currentSize;
                    if (currentSize < totalSize) {
                        speedView.postDelayed(this, REFRESH_INTERVAL_MS);
                    }
                }
            }, 0);
        }

        public void setCurrentSize(long current) {
            currentSize = current;
            // The final update redraws at once, so the full bar shows without waiting for the next
            // tick.
            if (current == totalSize) {
                updateViews();
            }
        }

        public final void updateViews() {
            speedView.setText(formatSpeed());
            sizeView.setText(formatText("%.1fM / %.1fM", currentSize / 1024f / 1024f,
                    totalSize / 1024f / 1024f));
            // totalSize is a float, so the division is fractional: 5242880 of 20971520 bytes gives
            // 25.
            progressBar.setProgress((int) (currentSize / totalSize * 100));
        }

        /**
         * Divides by 0.6 s to match REFRESH_INTERVAL_MS: 614400 new bytes give 600 KB / 0.6 =
         * 1000.0 KB/S, while 1228800 give 2000 KB, shown as 2.0 M/S.
         */
        public final String formatSpeed() {
            // bytes received since the last refresh, per second
            float speed = (currentSize - startSize) / 1024f / (600 / 1000f);

            return speed < 1024 ? formatText("%.1f KB/S", speed) : formatText("%.1f M/S", speed / 1024);
        }
    }

    /**
     * Counts download retries for the dialog's lifetime; nothing resets count.
     */
    public static class RetryCounter {
        public static final int MAX_RETRY = 5;
        public int count;

        public boolean canRetry() {
            return count <= MAX_RETRY;
        }

        public void incrementRetry() {
            count++;
        }
    }

    public class CheckState implements UpdateState {
        @Override
        public void render() {
            // Clearing the flag stops onWindowFocusChanged from overwriting this size text with
            // the downloaded message.
            UpgradeDialog.sizeShown = false;
            setVisibleOrInvisible(ResUtil.getIdResId("thee_ope_upd_ll_container_info"), true);
            int color = ResUtil.getColorById(ResUtil.getColorResId("thee_ope_color_ff4f5b"));
            String size = formatText("%.1fM", updateInfo.getCreatedAt() / 1024f / 1024f);
            setText(ResUtil.getIdResId("thee_ope_upd_tv_state"), SpanFormatter.format(ResUtil.getStringResId("thee_ope_upd_fmt_apk_size"),
                    new Pair[]{new Pair(size, new CharacterStyle[]{new ForegroundColorSpan(color)})}));
            setVisibleOrInvisible(ResUtil.getIdResId("thee_ope_upd_ll_container_progress"), false);
            setTitle(ResUtil.formatStringById(ResUtil.getStringResId("thee_ope_upd_title"), new Object[]{updateInfo.getTitle()}));

            // Both buttons start a fresh update check.
            bindButtons(ResUtil.getStringResId("thee_ope_upd_now"), new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    EventTracker.EventArgs.target = ((TextView) v).getText().toString();
                    EventReporter.reportGameUpdatePopupClick();
                    startCheck();
                }
            });
        }

        public final void startCheck() {
            // Offline, only a toast is shown and the view stays as it is.
            if (!Device.isNetworkUnavailable()) {
                UpgradeManager.fetchUpdateInfo(new OperateResult<AuthResult>() {
                    @Override
                    public void onReset() {
                        // Reset hides the positive button and shows pause while the request runs,
                        // with checking text and a cancel label.
                        setButtonsVisible(true);
                        setTextResource(ResUtil.getIdResId("thee_ope_upd_tv_state"), ResUtil.getStringResId("thee_ope_upd_check_state"));
                        setTextResource(ResUtil.getIdResId("thee_id_tv_negative"), ResUtil.getStringResId("thee_action_cancel"));
                    }

                    @Override
                    public void onComplete(int code, String message, AuthResult data) {
                        if (code == 0) {
                            // The result is cast to UpgradeModel and replaces updateInfo before
                            // the state choice.
                            updateInfo = (UpgradeModel) data;
                            // Patch upgrades look for a local patch, full upgrades for a local
                            // APK. A hit goes to install-ready without auto install, a miss to
                            // resume.
                            UpdateState ready = (updateInfo.isPatchUpgrade() ? updateInfo.hasLocalPatch() : updateInfo.hasLocalApk()) ? new InstallReadyState(false) : new ResumeState();
                            runState(ready);
                        } else {
                            ActivityHelper.showToast(message);
                            // The positive button returns labelled retry; its listener is still
                            // the check listener, so a click checks again.
                            setTextResource(ResUtil.getIdResId("thee_id_tv_positive"), ResUtil.getStringResId("thee_action_retry"));
                            setButtonsVisible(false);
                        }
                    }
                });
            } else {
                ActivityHelper.showToast(ResUtil.getStringResId("thee_network_error_network_retry"));
            }
        }
    }

    /**
     * Binds actionListener with the continue label, then downloads right away off mobile data, or
     * after the traffic confirmation on it.
     */
    public class ResumeState implements UpdateState {
        @Override
        public void render() {
            setTitle(ResUtil.formatStringById(ResUtil.getStringResId("thee_ope_upd_title"), new Object[]{updateInfo.getTitle()}));
            setVisibleOrInvisible(ResUtil.getIdResId("thee_ope_upd_ll_container_info"), true);
            setVisibleOrInvisible(ResUtil.getIdResId("thee_ope_upd_ll_container_progress"), false);
            ((TextView) findViewById(ResUtil.getIdResId("thee_ope_upd_tv_state"))).setText(buildSizeText());
            setTextResource(ResUtil.getIdResId("thee_id_tv_negative"), ResUtil.getStringResId("thee_ope_upd_action_next_time"));
            // The positive button is shown first, so a cancelled confirmation leaves a usable
            // continue button.
            setButtonsVisible(false);
            bindButtons(ResUtil.getStringResId("thee_ope_upd_action_continue_download"), actionListener);

            if (!Device.isMobileNetwork()) {
                showDownloading();
            } else {
                new ConfirmDialog(getOwnerActivity(), new AbsDialog.DialogBuilder()
                        .setTitleRes(ResUtil.getStringResId("thee_ope_warning"))
                        .setNegativeButtonRes(ResUtil.getStringResId("thee_action_cancel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButtonRes(ResUtil.getStringResId("thee_action_goon"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                showDownloading();
                            }
                        }), ResUtil.getStringResId("thee_ope_upd_traffic_tip")).show();
            }
        }

        /**
         * Patch upgrades show the patch size and the full size struck through. getCity() must
         * parse as a float byte count, or Float.parseFloat throws NumberFormatException. For
         * example, 2097152 and 31457280 give 2.0M and 30.0M.
         */
        public final CharSequence buildSizeText() {
            String downloadedSize = formatText("%.1fM", updateInfo.getCreatedAt() / 1024f / 1024f);
            int color = ResUtil.getColorById(ResUtil.getColorResId("thee_ope_color_ff4f5b"));

            if (updateInfo.isPatchUpgrade()) {
                String patchSize = formatText("%.1fM", Float.parseFloat(updateInfo.getCity()) / 1024f / 1024f);
                return SpanFormatter.format(ResUtil.getStringResId("thee_ope_upd_fmt_patch_size"),
                        new Pair[]{new Pair(patchSize, new CharacterStyle[]{new ForegroundColorSpan(color)}),
                                new Pair(downloadedSize, new CharacterStyle[]{new ForegroundColorSpan(color), new StrikethroughSpan()})});
            }

            return SpanFormatter.format(ResUtil.getStringResId("thee_ope_upd_fmt_apk_size"),
                    new Pair[]{new Pair(downloadedSize, new CharacterStyle[]{new ForegroundColorSpan(color)})});
        }
    }

    /**
     * autoInstall is true after a finished download and false when the check found a local
     * package.
     */
    public class InstallReadyState implements UpdateState {
        public final boolean autoInstall;

        public InstallReadyState(boolean autoInstall) {
            this.autoInstall = autoInstall;
            // Set at construction, before render, so later focus changes restore the downloaded
            // text.
            UpgradeDialog.sizeShown = true;
        }

        @Override
        public void render() {
            setTitle(ResUtil.formatStringById(ResUtil.getStringResId("thee_ope_upd_install_title"), new Object[]{updateInfo.getTitle()}));
            setVisibleOrInvisible(ResUtil.getIdResId("thee_ope_upd_ll_container_info"), true);
            setVisibleOrInvisible(ResUtil.getIdResId("thee_ope_upd_ll_container_progress"), false);
            setTextResource(ResUtil.getIdResId("thee_id_tv_negative"), ResUtil.getStringResId("thee_ope_upd_action_next_time"));

            TextView stateView = findViewById(ResUtil.getIdResId("thee_ope_upd_tv_state"));
            String size = formatText("%.1fM", updateInfo.getCreatedAt() / 1024f / 1024f);
            int color = ResUtil.getColorById(ResUtil.getColorResId("thee_ope_color_ff4f5b"));
            stateView.setText(SpanFormatter.format(ResUtil.getStringResId("thee_ope_upd_fmt_apk_size_downloaded"),
                    new Pair[]{new Pair(size, new CharacterStyle[]{new ForegroundColorSpan(color)}),
                            new Pair(ResUtil.getStringById(ResUtil.getStringResId("thee_ope_upd_fmt_downloaded")),
                                    new CharacterStyle[]{new ForegroundColorSpan(color)})}));
            setButtonsVisible(false);
            // Installs through installCallback, so progress codes and failures come back to it.
            bindButtons(ResUtil.getStringResId("thee_ope_upd_install_now"), new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    EventTracker.EventArgs.target = ((TextView) v).getText().toString();
                    EventReporter.reportGameUpdatePopupClick();
                    UpgradeManager.installDownloaded(updateInfo, installCallback);
                }
            });

            // After a download, the install starts by itself one second later on the main thread.
            if (autoInstall) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UpgradeManager.installDownloaded(updateInfo, installCallback);
                    }
                }, 1000);
            }
        }
    }
}
