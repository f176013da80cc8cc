/*
 * Ties the shared ad list to the dialog's views. bindContent shows the head ad through showFile.
 * showFile parses that ad's jump action and puts the file either in the embedded WebView (GIF) or
 * in the ImageView (PNG), or skips the ad. bindViews then wires the close button and the touch
 * handler. Both of them, and focus loss after a jump, end in showNextOrDismiss, which advances the
 * list or dismisses the dialog. The fields jumped, dismissOnFocus and jumpTarget carry state from
 * the touch handler to the focus callback and to callers of isJumped.
 */
package com.mivaria.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.HtmlDialog;

import java.io.File;

/**
 * Shows the ads in StartupAdManager.ads one at a time. The head of the list is the ad on screen, and
 * each finished ad is removed.
 */
public class ExitPopupDialog extends HtmlDialog {

    /**
     * Set to true only when a touch launches an action whose type is "sdk", and reset to false by
     * the close button.
     */
    public boolean jumped = false;
    /**
     * Set once a touch has launched the ad's action. The next loss of window focus then moves on
     * through showNextOrDismiss, which clears it again.
     */
    public boolean dismissOnFocus;
    /**
     * Action parsed from the head ad's enter field in showFile. The touch handler launches it and
     * only acts when it is non-null.
     */
    public ActionLauncher.ActionInfo jumpTarget;

    public ExitPopupDialog(@NonNull Activity context, String url, int type, AbsDialog.DialogBuilder builder) {
        super(context, url, type, builder);
        // The touch handler starts the action from getOwnerActivity(), so the owner must be the
        // activity passed in here.
        setOwnerActivity(context);
    }

    public boolean isJumped() {
        return this.jumped;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus loss is ignored unless a touch has just launched an action. Otherwise the dialog
        // would advance whenever anything briefly covered it.
        if (!hasFocus && dismissOnFocus) {
            showNextOrDismiss();
        }
    }

    @Override
    public void bindContent() {
        super.bindContent();
        // Requires at least one ad in the list, because get(0) on an empty list throws
        // IndexOutOfBoundsException.
        showFile(StartupAdManager.ads.get(0).localPath);
    }

    @Override
    public void bindActions() {
        super.bindActions();
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams p = window.getAttributes();
            // Only the height is forced to fill the screen. The width keeps whatever the parent
            // dialog set.
            p.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(p);
        }
    }

    /**
     * 不处理 JS 调用
     */
    public void handleJsCall(String json, String callback) {

    }

    @Override
    public void show() {
        super.show();
        EventReporter.reportExposureLaunchAdDialog();
    }

    public final void showFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // The action belongs to the ad on screen (the head of the list), so it is parsed for each
        // ad shown.
        if (StartupAdManager.ads.size() > 0) {
            jumpTarget = new ActionLauncher.ActionInfo();
            jumpTarget.parse(StartupAdManager.ads.get(0).enter);
            String actionType = jumpTarget.actionType;
            // Types "app" and "box" record the vending event id, and every other type records the
            // inner-jump id. actionType must be non-null after parse, since equals is called on
            // it.
            if (!actionType.equals("app")&&!actionType.equals("box")){
                EventTracker.EventArgs.launchAdThingsType = ResUtil.getStringById(ResUtil.getStringResId("event_id_exit_pop_jump_inner"));
            }else {
                EventTracker.EventArgs.launchAdThingsType = ResUtil.getStringById(ResUtil.getStringResId("event_id_exit_pop_jump_to_vending"));
            }
        }
        // The suffix check is case-sensitive, so "/sd/ad.GIF" fails both this branch and the PNG
        // branch and the ad is skipped. A GIF is shown only if the file exists and is non-empty.
        if (path.endsWith("gif") && new File(path).exists() && new File(path).length() > 0) {
            webView.setVisibility(View.VISIBLE);
            webView.showWebView();

            // The content is a local file, so the loading bar is hidden straight away.
            webView.findViewById(ResUtil.getIdResId("thee_smooth_progress_bar")).setVisibility(View.GONE);
            WebView nativeWebView = (WebView) webView.findViewById(ResUtil.getIdResId("thee_native_webview"));
            nativeWebView.loadDataWithBaseURL(null, this.buildHtml("file://" + path), null, null, null);
            findViewById(ResUtil.getIdResId("thee_ope_special_shaped_iv_pic")).setVisibility(View.GONE);
            bindViews(ResUtil.getIdResId("thee_native_webview"));
        } else if (path.endsWith("png") && StartupAdManager.helper.getBitmap(path) != null) {
            webView.setVisibility(View.GONE);
            ImageView picture = (ImageView) findViewById(ResUtil.getIdResId("thee_ope_special_shaped_iv_pic"));
            picture.setVisibility(View.VISIBLE);
            picture.setImageBitmap(StartupAdManager.helper.getBitmap(path));
            bindViews(ResUtil.getIdResId("thee_ope_special_shaped_iv_pic"));
        } else {
            // Skipping removes the bad head, and showFile then runs again on the new head. The
            // list shrinks on each pass, so a run of unusable ads ends in dismissal.
            showNextOrDismiss();
        }
    }

    public final void bindViews(int id) {
        // The close button is shown and its listener is rebound each time a new ad is displayed.
        super.setVisibleOrInvisible(ResUtil.getIdResId("thee_ope_special_shaped_iv_close"), true);

        super.setClickListener(ResUtil.getIdResId("thee_ope_special_shaped_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A manual close is never reported as a jump.
                jumped = false;
                showNextOrDismiss();
            }
        });

        findViewById(id).setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN acts. Returning false leaves the event unconsumed for the view.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The list may already have been cleared by a previous dismissal, so there is
                    // no ad to act on.
                    if (StartupAdManager.ads.size() == 0) {
                        showNextOrDismiss();
                        return false;
                    }
                    EventTracker.EventArgs.downloadPopupReferrer = ResUtil.getStringById(ResUtil.getStringResId("event_id_vending_app_download_pop_start_up_dialog"));
                    // Logged-out users get a toast and the next ad instead, and no action is
                    // launched.
                    if (!UserFacade.isLoggedIn()) {
                        showNextOrDismiss();
                        ActivityHelper.showToast(ResUtil.getStringResId("thee_ope_account_startup_please_login"));
                        return false;
                    }
                    if (jumpTarget != null) {
                        ActionLauncher.startAction(ExitPopupDialog.this.getOwnerActivity(), jumpTarget);
                        dismissOnFocus = true;
                        EventReporter.reportClickLaunchAdDialog();
                        // Only "sdk" actions count as a jump. Other launched types leave jumped
                        // false.
                        jumped = "sdk".equals(jumpTarget.actionType);
                    }
                }
                return false;
            }
        });
    }

    public final void showNextOrDismiss() {
        dismissOnFocus = false;
        // With 3 ads, the head is removed and the former second ad, now at index 0, is shown. With
        // 1 ad or none, the list is cleared and the dialog closes.
        if (StartupAdManager.ads.size() > 1) {
            StartupAdManager.ads.remove(0);
            showFile(StartupAdManager.ads.get(0).localPath);
        } else {
            StartupAdManager.ads.clear();
            // dismiss is posted to the main looper, so it runs after the current callback returns,
            // on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
        }
    }

    /**
     * The url is inserted unescaped into the src attribute, and the image is stretched to 100% of
     * the page in both dimensions.
     */
    public final String buildHtml(String url) {
        return "<!DOCTYPE html>" +
                "<html><head>" +
                "    <meta charset=\"UTF-8\">" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                "    <title>img</title>" +
                "</head><body>" +
                "    <img src=\"" + url + "\" style=\"width: 100%;height: 100%;\"/>" +
                "</body></html>";
    }
}
