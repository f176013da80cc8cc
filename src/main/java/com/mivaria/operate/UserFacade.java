/*
 * Static entry points that forward user and login requests to the LoginManager and
 * AccountController singletons. Login state is checked through the UserProvider held by
 * AppComponents. The class holds no state. Each call delegates once, and the fetch and refresh
 * methods deliver their results through the listener.
 */
package com.mivaria.operate;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.account.AccountController;
import com.mivaria.operate.account.LoginEntity;
import com.mivaria.operate.account.PlatformUserInfoEntity;
import com.mivaria.operate.account.UserInfoEntity;
import com.mivaria.operate.account.UserProvider;
import com.mivaria.operate.api.TheeDataListener;
import com.mivaria.operate.api.TheeUser;

public class UserFacade {

    public static void fetchUser(TheeDataListener<TheeUser> listener) {
        LoginManager.getInstance().autoLogin(listener);
    }

    public static void fetchUserFromActivity(Activity activity, TheeDataListener<TheeUser> listener) {
        LoginManager.getInstance().loginInteractive(activity, listener);
    }

    /**
     * Same as fetchUserFromActivityOption with force set to false.
     */
    public static void fetchUserFromActivityDefault(Activity activity, TheeDataListener<TheeUser> listener) {
        fetchUserFromActivityOption(activity, false, listener);
    }

    public static void fetchUserFromActivityOption(Activity activity, boolean force, TheeDataListener<TheeUser> listener) {
        LoginManager.getInstance().loginForSwitch(activity, force, listener);
    }

    public static void refreshUser(TheeDataListener<TheeUser> listener) {
        LoginManager.getInstance().switchAccount(listener);
    }

    /**
     * Delegates to AccountController.showAccountSelector. The LoginManager logout call is in
     * clearSession.
     */
    public static void logoutAccount() {
        AccountController.getInstance().showAccountSelector();
    }

    public static void clearSession() {
        LoginManager.getInstance().logout();
    }

    /**
     * True only when login info and user info both exist with non-empty tokens, where null and ""
     * both count as empty, and platform info is non-null. Platform info's own fields are not
     * checked.
     */
    public static boolean isLoggedIn() {
        UserProvider provider = AppComponents.getInstance().getUserProvider();
        LoginEntity loginEntity = provider.getLoginInfo();
        PlatformUserInfoEntity platformInfo = provider.getPlatformUserInfo();
        UserInfoEntity userInfo = provider.getUserInfo();
        return loginEntity != null &&
                !TextUtils.isEmpty(loginEntity.getToken()) &&
                platformInfo != null &&
                userInfo != null &&
                !TextUtils.isEmpty(userInfo.getToken());
    }
}
