package com.mivaria.operate;

import static com.mivaria.operate.LoginTest.clickId;
import static com.mivaria.operate.LoginTest.dialog;
import static com.mivaria.operate.LoginTest.id;
import static com.mivaria.operate.LoginTest.text;
import static com.mivaria.operate.LoginTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.CheckBox;

import com.mivaria.operate.example.ExampleGameActivity;
import com.mivaria.operate.stubs.backend.BackendServer;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The example game against the backend stand-in, for the recharge, anti-addiction and one-key
 * tests: start() inits the game from a logged-out process state.
 */
public abstract class OkrTestBase {
    BackendServer server;
    ActivityController<ExampleGameActivity> controller;
    ExampleGameActivity game;

    void start(boolean adult) throws Exception {
        server = new BackendServer();
        LoginTest.startServer(server);
        server.accounts.onNewUser = user -> {
            server.anti.player(user.uid).idcardStatus = adult ? 1 : 0;
            server.anti.player(user.uid).adult = adult;
        };
        // Its time stamp is from the last test's clock, and the app context is the last test's
        // application, whose process list (the foreground check) is gone.
        PackageUtils.foregroundCache = null;
        OperateSdk.appContext = RuntimeEnvironment.getApplication();
        LoginTest.freshProcess();
        controller = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        game = controller.get();
        waitFor(() -> log().startsWith("init:"));
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The phone login of LoginTest, to the game's listener. */
    void login(String phone) throws Exception {
        submitLogin(phone);
        waitFor(() -> log().startsWith("login: true"));
    }

    void submitLogin(String phone) throws Exception {
        click("login");
        clickId(dialog(PolicyPopups.PolicyDialog.class), "thee_id_tv_positive");
        Dialog login = dialog(AccountLoginDialog.class);
        ((CheckBox) login.findViewById(id("thee_ope_account_id_cb_agreement"))).setChecked(true);
        text(login, "thee_ope_account_id_edt_mobile", phone);
        clickId(login, "thee_ope_account_id_tv_code");
        waitFor(() -> server.accounts.smsCodes.containsKey(phone));
        text(login, "thee_ope_account_id_edt_code", server.accounts.smsCodes.get(phone));
        clickId(login, "thee_ope_account_mobile_id_tv_commit");
    }

    String log() {
        return game.log.getText().toString();
    }

    void click(String tag) {
        game.getWindow().getDecorView().findViewWithTag(tag).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
