/*
 * Public SDK entry points for a host game. Each method checks its arguments and whether SdkStartup
 * reports ready, logs an error under AppComponents.LOG_TAG for a failed check, and then hands the
 * work to other components. Calls that touch the UI are moved onto the activity's UI thread. login
 * and autoLogin report code 6 with a not-initialized message to their listener when the activity
 * is invalid or the SDK is not ready, and pay does the same only when the SDK is not ready. The
 * check helpers return booleans so they can be chained with &&.
 */
package com.mivaria.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.mivaria.operate.account.UserInfoEntity;
import com.mivaria.operate.api.TheeDataListener;
import com.mivaria.operate.api.TheeListener;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.api.TheeOrder;
import com.mivaria.operate.api.TheeRoleInfo;
import com.mivaria.operate.api.TheeUser;
import com.mivaria.operate.im.port.control.service.HostService;
import com.mivaria.operate.main.QuitGame;

public class TheeFacade {

    public static void init(final Activity activity, TheeOptions options, TheeListener listener) {
        // The checks run left to right and stop at the first failure, so only that failure is
        // logged. init is then skipped, and the listener is never called.
        if (isActivityValid(activity) && checkNotNull(options, "TheeOptions options")
                && checkNotEmpty(options.getGameId(), "String TheeOptions.getGameId")
                && checkNotNull(listener, "TheeListener listener")) {

            // SdkStartup.init runs later on the UI thread, so isReady may still be false right
            // after this method returns.
            activity.runOnUiThread(() -> SdkStartup.init(activity, options, listener));
        }
    }

    public static void login(final Activity activity, TheeDataListener<TheeUser> listener) {
        // Without a listener there is nowhere to report, so the call only logs and returns.
        if (!checkNotNull(listener, "TheeDataListener<TheeUser> listener")) {
            return;
        }
        if (!isActivityValid(activity) || !isSdkInited()) {
            // An invalid activity also gets code 6. getInitErrorMessage then falls back to the
            // plain LOG_TAG text, because it reads resources only from a valid activity.
            listener.onResult(false, 6, getInitErrorMessage(activity), new TheeUser());
            return;
        }
        // The login event id goes into the shared static EventTracker.EventArgs.eventId before the
        // login work is posted; autoLogin does not set it.
        String eventName = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_login_interface"));
        EventTracker.EventArgs.eventId = eventName;
        activity.runOnUiThread(() -> UserFacade.fetchUserFromActivity(activity, listener));
    }

    public static String getInitErrorMessage(final Activity activity) {
        String initErrorMessage = AppComponents.LOG_TAG + " not init";
        if (isActivityValid(activity)) {
            Resources resources = activity.getResources();
            if (resources != null) {
                // The string is looked up by name in the host app's package at run time.
                // getIdentifier returns 0 when no such string exists, and activity.getString(0)
                // then throws Resources.NotFoundException.
                @SuppressLint("DiscouragedApi") int resId =
                        resources.getIdentifier("thee_ope_init_not_yet", "string", activity.getPackageName());
                initErrorMessage = activity.getString(resId);
            }
        }
        return initErrorMessage;
    }

    public static void autoLogin(final Activity activity, TheeDataListener<TheeUser> listener) {
        if (!checkNotNull(listener, "TheeDataListener<TheeUser> listener")) {
            return;
        }
        if (!isActivityValid(activity) || !isSdkInited()) {
            listener.onResult(false, 6, getInitErrorMessage(activity), new TheeUser());
            return;
        }
        // Same guards as login, but the work goes through fetchUserFromActivityOption with true.
        activity.runOnUiThread(() -> UserFacade.fetchUserFromActivityOption(activity, true, listener));
    }

    public static boolean isLoggedIn() {
        if (!isSdkInited()) {
            return false;
        }
        UserInfoEntity userInfo = AppComponents.getInstance().getUserProvider().getUserInfo();
        // A user counts as logged in only when the provider holds user info with a non-empty
        // token.
        return userInfo != null && !TextUtils.isEmpty(userInfo.getToken());
    }

    public static TheeUser getCurrentUser() {
        if (!isSdkInited()) {
            // Before init, or when no user info is stored, an empty TheeUser is returned instead
            // of null.
            return new TheeUser();
        }
        UserInfoEntity session = AppComponents.getInstance().getUserProvider().getUserInfo();
        if (session == null) {
            return new TheeUser();
        }
        return new TheeUser(session.getAccount(), session.getToken());
    }

    public static void removeAccount(String account) {
        if (isSdkInited()) {
            // Passes the account string to the user provider's setServer, and only once the SDK is
            // ready; otherwise the call does nothing.
            AppComponents.getInstance().getUserProvider().setServer(account);
        }
    }

    public static void openUserCenter() {
        if (isSdkInited()) {
            // Calls only UserFacade.clearSession, and only once the SDK is ready.
            UserFacade.clearSession();
        }
    }
    public static void exitGame(final Activity activity, final TheeOperate.OnQuitGameListener listener) {
        // Any failed check returns without calling the listener.
        if (isActivityValid(activity) && isSdkInited() && checkNotNull(listener, "TheeOptions.OnQuitGameListener")) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    QuitGame.exit(activity, listener);
                }
            });
        }
    }

    public static void pay(Activity activity, TheeOrder order, TheeListener listener) {
        if (!checkNotNull(listener, "TheeListener listener")) {
            return;
        }
        // An invalid activity ends the call without telling the listener, while a missing init
        // reports code 6.
        if (!isActivityValid(activity)) {
            return;
        }
        if (isSdkInited()) {
            activity.runOnUiThread(() -> RechargeController.getInstance().startRecharge(activity, order, listener));
        } else {
            listener.onResult(false, 6, getInitErrorMessage(activity));
        }
    }


    public static void submitRoleInfo(final TheeRoleInfo data) {
        // Forwards the role data with no null check and no init check.
        RoleUpdater.getInstance().updateRole(data);
    }


    public static void destroy(Activity activity) {
        // With a null activity the IM logout and the service stop are skipped, but exitApp still
        // runs and receives null.
        if (activity != null) {
            ImManager.getInstance().logout();
            activity.stopService(new Intent(activity, HostService.class));
        }
        PackageUtils.exitApp(activity);
    }

    public static boolean isActivityValid(Activity activity) {
        boolean valid = AppChecks.isActivityAlive(activity);
        if (!valid) {
            Log.e(AppComponents.LOG_TAG, "Activity cannot be null or isFinishing");
        }
        return valid;
    }

    public static boolean checkNotNull(Object object, String name) {
        boolean b = object != null;
        if (!b) {
            Log.e(AppComponents.LOG_TAG, name + " cannot be null");
        }
        return b;
    }

    public static boolean isSdkInited() {
        boolean b = SdkStartup.isReady();
        if (!b) {
            Log.e(AppComponents.LOG_TAG, AppComponents.LOG_TAG + " not inited");
        }
        return b;
    }

    public static boolean checkNotEmpty(String content, String info) {
        boolean b = !TextUtils.isEmpty(content);
        if (!b) {
            Log.e(AppComponents.LOG_TAG, info + " cannot be empty");
        }
        return b;
    }
}
