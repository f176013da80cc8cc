/*
 * Keeps the current session's three entities (account and token, platform profile, login result)
 * plus a server id, and writes each replacement to DataStore. Changes in login state are sent to
 * java.util.Observable observers as LoginStatus values through the notify methods, which callers
 * invoke separately from the setters. reset swaps in empty entities and persists those too.
 */
package com.mivaria.operate.account;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.mivaria.operate.DataStore;
import com.mivaria.operate.EventReporter;
import com.mivaria.operate.UserFacade;
import com.mivaria.operate.api.TheeDataListener;
import com.mivaria.operate.api.TheeUser;

import java.util.Observable;

public class UserProvider extends Observable {
    public enum LoginStatus {
        onLogin,onLogout,onAccountChange;
    }
    public UserProvider() {
        user = new UserInfoEntity();
        platUser = new PlatformUserInfoEntity();
        login = new LoginEntity();
    }

    public UserInfoEntity user;
    public PlatformUserInfoEntity platUser;
    public LoginEntity login;
    public String mServer;
    /**
     * Does not register an Observer; the listener is passed to UserFacade.fetchUser.
     */
    public void addListener(TheeDataListener<TheeUser> o) {
        UserFacade.fetchUser(o);
    }

    public void setUserInfo(UserInfoEntity user) {
        this.user = user;
        DataStore.save(user);
    }

    public void setLoginInfo(LoginEntity loginInfo) {
        this.login = loginInfo;
        DataStore.save(loginInfo);
        // Storing a login result also reports a login-success event.
        EventReporter.reportLoginSuccess();
    }

    public void setToken(String token) {
        // When the in-memory login has no token, the stored login is loaded first so its uid and
        // register flag are kept when the new token is saved.
        if (TextUtils.isEmpty(login.getToken())) {
            login = DataStore.load(LoginEntity.class);
        }
        login.setToken(token);
        DataStore.save(login);
    }

    public void setPlatformUserInfo(PlatformUserInfoEntity platUser) {
        this.platUser = platUser;
        DataStore.save(platUser);
    }

    public void reset() {
        login = new LoginEntity();
        user = new UserInfoEntity();
        platUser = new PlatformUserInfoEntity();
        DataStore.save(login);
        DataStore.save(user);
        DataStore.save(platUser);
    }

    public void notifyLogout() {
        // Observable only notifies after setChanged, so each notify method sets it first.
        setChanged();
        notifyObservers(LoginStatus.onLogout);
    }

    public void notifyLogin() {
        setChanged();
        notifyObservers(LoginStatus.onLogin);
    }

    public void notifyAccountChange() {
        setChanged();
        notifyObservers(LoginStatus.onAccountChange);
    }
    public LoginEntity getLoginInfo() {
        return login;
    }

    public UserInfoEntity getUserInfo() {
        return user;
    }

    public PlatformUserInfoEntity getPlatformUserInfo() {
        return platUser;
    }

    public String getServer() {
        // An unset or empty server id reads as "0".
        return TextUtils.isEmpty(mServer) ? "0" : mServer;
    }

    public void setServer(String server) {
        mServer = server;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints mServer as stored, so an unset server shows as null here rather than the "0" that
        // getServer returns.
        return "UserProvider{ " +
                " uAccount" + user.getAccount() +
                ", uToken=" + user.getToken() +
                ", nick=" + platUser.getNick() +
                ", avatar=" + platUser.getAvatar() +
                ", uid=" + login.getUid() +
                ", ptToken=" + login.getToken() +
                ", isRegister=" + login.isRegister() +
                ", mServer=" + mServer +
                " }";
    }
}
