/*
 * Decides when the floating ball for the current Activity is shown, hidden or rebuilt, and opens
 * the user-center dialog from it. It observes the host for login and logout; both close the dialog
 * and hide the ball, and login then brings the ball back and attaches this controller as its
 * callback. Three flags record what is covering the ball (user center, pay dialog, account
 * switch). A long press reaches onTimeout, which opens the dialog and rebuilds it when the
 * orientation or Activity changed or it is marked stale.
 */
package com.mivaria.operate.extension.fab;

import android.content.DialogInterface;

import com.mivaria.operate.AppChecks;
import com.mivaria.operate.AppComponents;
import com.mivaria.operate.ErrorReporter;
import com.mivaria.operate.EventReporter;
import com.mivaria.operate.account.UserProvider;
import com.mivaria.operate.extension.index.UserCenterDialog;

import java.util.Observable;
import java.util.Observer;

/**
 * 浮球绑定控制器
 */
public class FabController implements
        FabSession.FabCallback, Observer {
    public FabPopup popup;
    /**
     * Static, so it is shared by all controllers; updated by createPopup and by
     * orientationChanged.
     */
    public static int lastOrientation = -1;
    public UserCenterDialog userCenterDialog;
    public boolean userCenterShowing;
    public boolean payDialogShowing;
    public boolean accountSwitching;
    /**
     * While true, onTimeout does nothing, so a long press opens no dialog.
     */
    public boolean suppressed;
    /**
     * Set from outside to make showUserCenter build a new dialog; cleared once one is built.
     */
    public boolean dialogStale;

    public FabController() {
        // 注册登录事件监听
        getHost().addObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof UserProvider.LoginStatus) {
            UserProvider.LoginStatus loginStatus = (UserProvider.LoginStatus) data;
            // Order matters: showPopup inside resumeFor may create a new popup, and attachCallback
            // must run afterwards so that popup gets this controller as its callback.
            if (loginStatus == UserProvider.LoginStatus.onLogin) {
                dismissUserCenter();
                resumeFor(ShowSource.ACCOUNT_SWITCH);
                attachCallback();
            } else if (loginStatus == UserProvider.LoginStatus.onLogout) {
                suspendFor(ShowSource.ACCOUNT_SWITCH);
                dismissUserCenter();
            }
        }
    }

    @Override
    public void onTimeout() {
        if (suppressed) return;
        final String url = getHost().getConfig().assist.enterUrl;
        showUserCenter(url);
        EventReporter.reportOpenBall();
    }

    public boolean isPopupShowing() {
        // True only when a popup exists and FabPopup.isRunning reports its view attached.
        return null != popup && popup.isRunning();
    }

    public enum ShowSource {
        USER_CENTER,
        ACCOUNT_SWITCH,
        PAY_DIALOG
    }

    /**
     * Each source sets its own flag and hides through hideTemporarily. The popup instance is kept,
     * so restore can bring it back.
     */
    public void suspendFor(ShowSource source) {
        switch (source) {
            case USER_CENTER:
                userCenterShowing = true;
                if(null != popup){
                    popup.hideTemporarily();
                }
                break;
            case PAY_DIALOG:
                payDialogShowing = true;
                if(null != popup){
                    popup.hideTemporarily();
                }
                break;
            case ACCOUNT_SWITCH:
                accountSwitching = true;
                if(null != popup){
                    popup.hideTemporarily();
                }
                break;
        }
    }

    /**
     * For USER_CENTER and PAY_DIALOG the flag is cleared, but the ball stays hidden while either
     * other flag is set: closing the user center while a pay dialog is open leaves the ball hidden
     * until PAY_DIALOG resumes. ACCOUNT_SWITCH shows the ball regardless of the other flags and
     * then fetches a notice for it.
     */
    public void resumeFor(ShowSource source) {
        switch (source) {
            case USER_CENTER:
                userCenterShowing = false;
                if (payDialogShowing || accountSwitching) return;
                showPopup();
                logEvent("");
                break;
            case PAY_DIALOG:
                payDialogShowing = false;
                if (userCenterShowing || accountSwitching) return;
                showPopup();
                break;
            case ACCOUNT_SWITCH:
                accountSwitching = false;
                showPopup();
                if(null != popup){
                    popup.trackView();
                }
                break;
        }
    }

    /**
     * Records the current requested orientation as a side effect, so a second call right after a
     * change returns false.
     */
    public boolean orientationChanged(){
        final int requestedOrientation = getHost().getCurrentActivity().getRequestedOrientation();
        if(lastOrientation != requestedOrientation){
            lastOrientation = requestedOrientation;
            return true;
        }else{
            return false;
        }
    }


    public void logEvent(String value) {
        FabNoticeManager manager = FabNoticeManager.getInstance();
        manager.onTabChanged(value);
    }


    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }

    public void setDialogStale(boolean dialogStale) {
        this.dialogStale = dialogStale;
    }


    public final synchronized void showUserCenter(String url) {
        final FabNoticeManager manager = FabNoticeManager.getInstance();
        // A pending notice dialog takes the place of the user center on this call.
        if (manager.showNoticeDialog(getHost().getCurrentActivity())) return;

        // A dialog built under another orientation or for another activity, or marked stale, is
        // dropped and rebuilt for the current one.
        if(orientationChanged() || dialogStale
                || (userCenterDialog != null && userCenterDialog.getOwnerActivity() != getHost().getCurrentActivity())){
            this.userCenterDialog = null;
        }

        // A dialog left on a page other than its entry page is closed, blanked and replaced, so
        // each opening starts at url.
        if (this.userCenterDialog == null) {
            this.userCenterDialog = new UserCenterDialog(getHost().getCurrentActivity(), url);
            this.dialogStale = false;
        } else if (!this.userCenterDialog.isOnEntryPage()) {
            this.userCenterDialog.dismiss();
            this.userCenterDialog.loadBlankPage();
            this.userCenterDialog = null;
            this.userCenterDialog = new UserCenterDialog(getHost().getCurrentActivity(), url);
        }


        if (this.userCenterDialog.isShowing()) {
            this.userCenterDialog.dismiss();
        }
        // Cancelling the dialog lets the ball come back through resumeFor.
        this.userCenterDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                resumeFor(ShowSource.USER_CENTER);
            }
        });
        this.userCenterDialog.show();
        // markTimerActive sets timing, which lets the popup's next hidden event update or reset
        // its display-time figures.
        if (popup != null) {
            suspendFor(ShowSource.USER_CENTER);
            popup.markTimerActive();
        }

    }

    public final AppComponents getHost() {
        return AppComponents.getInstance();
    }

    /**
     * Replaces any existing popup: the old one is hidden, which saves its position if still
     * attached and detaches its watcher, and a new one is built for the current Activity and
     * shown. Disabled assist or a dead Activity returns with nothing changed; any exception is
     * reported under its event name and swallowed.
     */
    public final void createPopup() {
        try {
            if (!getHost().getConfig().assist.enabled) return;
            if (!AppChecks.isActivityAlive(getHost().getCurrentActivity())) {
                return;
            }

            FabNoticeManager manager = FabNoticeManager.getInstance();
            manager.registerPush();

            if(null != popup){
                popup.hide();
            }

            FabSession.ActivityRef weakRef = FabSession.wrap(getHost().getCurrentActivity());
            popup = new FabPopup(weakRef);
            popup.show();

            // Recorded so the next showUserCenter compares against the orientation the ball was
            // built under.
            lastOrientation = getHost().getCurrentActivity().getRequestedOrientation();
        } catch (Exception e) {
            new ErrorReporter().setEvent("operate.popwindow.create").setThrowable(e).report();
            e.printStackTrace();
        }
    }


    public final void attachCallback() {
        if(null != popup){
            popup.setCallback(this);
        }
    }

    /**
     * An existing popup is restored rather than rebuilt, and the hidden event with fromLifecycle
     * false resets any running display timing.
     */
    public final void showPopup() {
        if (isPopupShowing()) return;
        if (!getHost().getConfig().assist.enabled) return;
        if (!AppChecks.isActivityAlive(getHost().getCurrentActivity())) return;
        if(null != popup){
            popup.restore();
            popup.onVisibilityChanged(false, false);
        }else {
            createPopup();
        }
    }

    /**
     * Clears the user-center and pay-dialog flags but leaves accountSwitching as it is.
     */
    public final void dismissUserCenter() {
        if (userCenterDialog != null) {
            userCenterDialog.dismiss();
            userCenterDialog.loadBlankPage();
            userCenterDialog = null;
        }
        payDialogShowing = false;
        userCenterShowing = false;
    }
}
