/*
 * Bridge object that the user center web page's script calls. JavascriptInterface calls arrive on
 * a WebView background thread, so each method except switchAccount passes its work to the
 * activity's UI thread. It switches the account either directly from a JSON payload or by querying
 * game accounts and opening a selector through AccountsResultCallback. It also confirms logout,
 * hides the placeholder in rootView, closes the window through UserCenterWindowHelper's broadcast,
 * opens full-screen images and forwards page updates to the floating button controller.
 */
package com.mivaria.operate.extension.index;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.AppComponents;
import com.mivaria.operate.EventReporter;
import com.mivaria.operate.EventTracker;
import com.mivaria.operate.ResUtil;
import com.mivaria.operate.UserFacade;
import com.mivaria.operate.account.AccountApi;
import com.mivaria.operate.account.AccountsSelectorCloseDialog;
import com.mivaria.operate.account.LoginEntity;
import com.mivaria.operate.account.PlatformUserInfoEntity;
import com.mivaria.operate.account.UserInfoEntity;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeUser;
import com.mivaria.operate.api.TheeUserListener;
import com.mivaria.operate.component.FullscreenImgDialog;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;
import com.mivaria.operate.support.component.webview.AlWebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户中心窗口接收js 事件
 */
@Keep
public class UserCenterJsInterface {

    /**
     * Runs the UI-thread work and owns the dialogs and broadcasts this bridge creates.
     */
    private final Activity activity;
    /**
     * Read only for its current URL, which goes to the full-screen image dialog.
     */
    private final AlWebView alWebView;
    /**
     * The view that hidePlaceholder searches for the placeholder layer.
     */
    private final View rootView;

    public UserCenterJsInterface(Activity activity, @NonNull AlWebView alWebView, View rootView){
        this.activity = activity;
        this.alWebView = alWebView;
        this.rootView = rootView;
    }

    /**
     * Expects a JSON object string with account and token. Parsing happens on the bridge thread,
     * so malformed input throws JSONException to the caller before any UI work is queued. Missing
     * keys become empty strings through optString.
     */
    @JavascriptInterface
    public void switchAltAccount(String str) throws JSONException {
        ((EventTracker.Event) null).loginAccountEventId = ResUtil.getStringById(
                ResUtil.getStringResId("event_id_login_account_manager_account"));
        JSONObject jsonObject = new JSONObject(str);
        // Steps run in order: store the account, notify the change, tell the host listener, and
        // finally send the window close broadcast.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                EventReporter.reportLoginAccount();
                AppComponents.getInstance().getUserProvider().setUserInfo(new UserInfoEntity(jsonObject.optString("account")
                        ,jsonObject.optString("token")));
                AppComponents.getInstance().getUserProvider().notifyAccountChange();
                TheeUserListener userListener = TheeOperate.getUserListener();
                TheeUser param = new TheeUser(jsonObject.optString("account"),jsonObject.optString("token"));
                if( userListener != null ){
                    userListener.onSwitch(param);
                }
                UserCenterWindowHelper.sendCloseBroadcast(activity);
            }
        });
    }

    /**
     * Runs entirely on the calling bridge thread. It uses the login entry's token for the account
     * query, and the query result goes to AccountsResultCallback, which opens the selector.
     */
    @JavascriptInterface
    public void switchAccount() {
        ((EventTracker.Event) null).loginEventId = ResUtil.getStringById(
                ResUtil.getStringResId("event_id_login_mine_tab"));
        ((EventTracker.Event) null).loginAccountEventId =
                ResUtil.getStringById(
                        ResUtil.getStringResId("event_id_login_account_mine_tab_account"));
        AccountsSelectorCloseDialog.sendCloseBroadcast(AppComponents.getInstance().getCurrentActivity());
        LoginEntity loginEntity = AppComponents.getInstance().getUserProvider().getLoginInfo();
        PlatformUserInfoEntity platformUserInfo = AppComponents.getInstance().getUserProvider().getPlatformUserInfo();
        new AccountApi().queryGameAccounts(
                loginEntity.getToken(),
                new AccountsResultCallback(this, loginEntity, platformUserInfo));
    }

    /**
     * Only the positive button clears the session and reports minetab_quit; the negative button
     * just dismisses.
     */
    @JavascriptInterface
    public void logoutClick() {
        activity.runOnUiThread(
                new Runnable() {
                    public void run() {
                        AbsDialog absDialog =
                                new ConfirmDialog(
                                        activity,
                                        new AbsDialog.DialogBuilder()
                                                .setPositiveButtonRes(
                                                        ResUtil.getStringResId(
                                                                "thee_ope_uc_action_logout"),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(
                                                                    DialogInterface dialogInterface,
                                                                    int i) {
                                                                dialogInterface.dismiss();
                                                                UserFacade.clearSession();
                                                                EventReporter.reportEvent(
                                                                        "minetab_quit");
                                                            }
                                                        })
                                                .setTitleRes(
                                                        ResUtil.getStringResId(
                                                                "thee_ope_uc_logout_warning_msg"))
                                                .setNegativeButtonRes(
                                                        ResUtil.getStringResId(
                                                                "thee_action_cancel"),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(
                                                                    DialogInterface dialogInterface,
                                                                    int i) {
                                                                dialogInterface.dismiss();
                                                            }
                                                        }));
                        absDialog.show();
                    }
                });
    }

    /**
     * Uses the View overload of setPlaceholderVisibility on rootView. GONE also frees the
     * placeholder's layout space.
     */
    @JavascriptInterface
    public void hidePlaceholder() {
        activity.runOnUiThread(
                new Runnable() {
                    public void run() {
                        UserCenterWindowHelper.setPlaceholderVisibility(rootView, View.GONE);
                    }
                });
    }

    /**
     * Closes through the broadcast rather than directly. Receivers from createCloseReceiver then
     * cancel the dialog or finish the activity, and a close_ball duration event is reported.
     */
    @JavascriptInterface
    public void hideWindow() {
        activity.runOnUiThread(
                new Runnable() {
                    public void run() {
                        UserCenterWindowHelper.sendCloseBroadcast(activity);
                    }
                });
    }

    /**
     * The string is handed unchanged, with the WebView's current URL, to the full-screen image
     * dialog.
     */
    @JavascriptInterface
    public void openFullscreenImg(final String str) {
        activity.runOnUiThread(
                new Runnable() {
                    public void run() {
                        new FullscreenImgDialog(activity, alWebView.getUrl(), str).show();
                    }
                });
    }

    /**
     * Passes the page's string to the floating button controller's logEvent on the UI thread.
     */
    @JavascriptInterface
    public void updatePage(final String str) {
        activity.runOnUiThread(
                new Runnable() {
                    public void run() {
                        AppComponents.getInstance().getFabController().logEvent(str);
                    }
                });
    }
}
