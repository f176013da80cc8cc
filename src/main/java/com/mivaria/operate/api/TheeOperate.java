/*
 * Static entry point that forwards login, user, payment, quit and role calls to TheeFacade. It
 * keeps process-wide state in two static fields: the options passed to init and a user listener.
 * Most methods are one-line delegations; destroy instead logs out of ImManager and stops
 * HostService. Nothing here checks that init ran before the other calls.
 */
package com.mivaria.operate.api;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.mivaria.operate.AppComponents;
import com.mivaria.operate.ImManager;
import com.mivaria.operate.TheeFacade;
import com.mivaria.operate.im.port.control.service.HostService;

public class TheeOperate {

    /**
     * Null until setUserListener is called, and shared by every caller because it is static.
     */
    public static TheeUserListener userListener;
    public static TheeOptions options;

    @SuppressWarnings("unused")
    public static String getVersion() {
        return AppComponents.getSdkVersion();
    }

    public static void setOptions(TheeOptions theeOptions) {
        options = theeOptions;
    }

    @SuppressWarnings("unused")
    public static TheeOptions getOptions() {
        return options;
    }

    @SuppressWarnings("unused")
    public static void setUserListener(TheeUserListener userListener) {
        TheeOperate.userListener = userListener;
    }

    @Nullable
    public static TheeUserListener getUserListener() {
        return userListener;
    }

    public static void init(Activity activity, TheeOptions opts, TheeListener listener) {
        // Options are stored before TheeFacade.init runs, so getOptions already returns them while
        // initialization is in progress.
        setOptions(opts);
        TheeFacade.init(activity, opts, listener);
    }

    public static void login(Activity activity, TheeDataListener<TheeUser> listener) {
        TheeFacade.login(activity, listener);
    }

    public static void changeUser(Activity activity, TheeDataListener<TheeUser> listener) {
        TheeFacade.autoLogin(activity, listener);
    }

    public static boolean isLogin() {
        return TheeFacade.isLoggedIn();
    }

    public static TheeUser getUser() {
        return TheeFacade.getCurrentUser();
    }

    public static void setServer(String serverId) {
        TheeFacade.removeAccount(serverId);
    }

    public static void logout() {
        TheeFacade.openUserCenter();
    }

    public static void recharge(Activity activity, TheeOrder order, TheeListener listener) {
        TheeFacade.pay(activity, order, listener);
    }

    public static void shouldQuitGame(Activity activity, OnQuitGameListener listener) {
        TheeFacade.exitGame(activity, listener);
    }

    public static void sendRoleInfo(TheeRoleInfo theeRoleInfo) {
        TheeFacade.submitRoleInfo(theeRoleInfo);
    }

    public static void destroy(Activity activity) {
        // With a null activity nothing happens: the IM logout and the HostService stop both need
        // an activity to run.
        if (activity != null) {
            ImManager.getInstance().logout();
            activity.stopService(new Intent(activity, HostService.class));
        }
    }

    /**
     * Callback handed to TheeFacade.exitGame through shouldQuitGame.
     */
    public interface OnQuitGameListener {
        void onQuitGame(boolean lastChance);
    }
}
