/*
 * Robolectric tests of the login flows, driven through the example game's buttons, with
 * BackendServer's account, anti-addiction and label routes on the other end. Before each test,
 * start makes sure one server runs for the class, clears its records, resets the SDK's static
 * state through freshProcess, then builds a new ExampleGameActivity and waits for its init log
 * line. Tests press views by tag or resource id, type into fields, find shown dialogs by class,
 * and read the game's log TextView for each listener's result. The static helpers (dialog,
 * clickId, id, idle, waitFor) are shared with the other test classes, and a waitFor timeout lists
 * the request paths recorded so far.
 */
package com.mivaria.operate;

import static com.mivaria.operate.stubs.backend.AccountRoutes.PASSPORT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.mivaria.operate.account.AccountsSelectorDialog;
import com.mivaria.operate.account.UserProvider;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.example.ExampleGameActivity;
import com.mivaria.operate.provider.TimeMachine;
import com.mivaria.operate.stubs.backend.AccountRoutes;
import com.mivaria.operate.stubs.backend.BackendServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The login jobs from the example game against the backend stand-in's sign-in service.
 * The SDK keeps its session in statics, so each test starts from a logged-out process state.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Static, so one server serves every test of the class; waitFor also reads it to list the
     * requests when it times out.
     */
    static BackendServer server;
    AccountRoutes accounts;
    ExampleGameActivity game;

    @Before
    public void start() throws Exception {
        if (server == null) {
            // One stand-in for the class.
            server = new BackendServer();
            startServer(server);
        }
        // Clearing the records makes each request count in a test cover only that test.
        server.received.clear();
        accounts = server.accounts;
        // Every player is a verified adult to the anti-addiction stand-in, so logins go on.
        accounts.onNewUser = user -> {
            server.anti.player(user.uid).idcardStatus = 1;
            server.anti.player(user.uid).adult = true;
        };
        // The code button's countdown ticks on its own thread; a short one ends within the test.
        accounts.smsCountdown = 1;
        // The protocol text set here is the text the agreement tests expect, and the cancel func
        // "cancel" makes a decline answer code 1 instead of ending the process.
        accounts.labels.get("sdk_popup_login").remove("quick_force");
        accounts.labels.get("sdk_popup_login").put("protocol", "I agree to the user agreement");
        accounts.labels.get("sdk_popup_protocol").getJSONObject("btn_cancel").put("func", "cancel");
        // A fresh process: no stored login, no session, no half-run init.
        if (OperateSdk.getAppContext() != null) {
            new UserProvider().reset();
            EncryptedPrefs.saveBoolean(AccountLoginDialog.KEY_USERNAME_LOGIN, false);
        }
        freshProcess();
        game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        waitFor(() -> log().startsWith("init:"));
    }

    @AfterClass
    public static void stop() {
        stopWatches();
        // The server is nulled so the next class that uses start builds a new one.
        server.stop();
        server = null;
    }

    /**
     * Starts the stand-in as the API base. Classes copy the base into static finals, so the port of
     * an earlier test is kept.
     */
    static String startServer(BackendServer server) throws IOException {
        String base = ApiConfig.platformApiUrl;
        int port = base.startsWith("http://127.0.0.1:") ? Integer.parseInt(base.replaceAll(".*:(\\d+)/$", "$1")) : 0;
        String url = server.start(port);
        // Every later request of the SDK is aimed at the started server.
        ApiConfig.setBase(url);
        return url;
    }

    /** The SDK keeps its state in statics: the next init starts from a new, logged-out process. */
    static void freshProcess() {
        stopWatches();
        // Nulling the provider makes the next init build it afresh.
        AppComponents.getInstance().userProvider = null;
        // Init refuses to run again unless its state is idle.
        SdkStartup.state = SdkStartup.STATE_IDLE;
        // The heartbeat starts once per process: let the next init start it again.
        HeartbeatReporter.started = false;
        // Volley holds back a request while an identical one is in flight, and the end of a test
        // drops the delivery that would finish it: a new queue.
        RequestHelper.queue = null;
        // A new queue is built on the test's Application.
        RequestHelper.init(RuntimeEnvironment.getApplication());
        // Login flags left set by a test that ended mid-login would block the next login.
        LoginManager.getInstance().loginInProgress = false;
        LoginManager.getInstance().silentLoginRunning = false;
    }

    /** The timers of the last test tick on their own threads and would beat into the next. */
    static void stopWatches() {
        AppComponents hub = AppComponents.getInstance();
        if (hub.timeMachine != null) {
            // The ticking is stopped before the reference is dropped, since a dropped timer would
            // keep beating.
            hub.timeMachine.stopTicking();
            hub.timeMachine = null;
        }
        if (hub.verifyInfo != null) {
            hub.verifyInfo.reset();
        }
    }

    @Test
    public void policyPopupDeclineAnswersCode1AndAgreeOpensTheLoginWindow() throws Exception {
        click("login");
        // A decline answers the login listener with code 1 and the policy message, in the form
        // "login: ok code message account".
        clickId(dialog(PolicyPopups.PolicyDialog.class), "thee_id_tv_negative");
        assertEquals("login: false 1 You did not agree to the policy. ", log());

        click("login");
        clickId(dialog(PolicyPopups.PolicyDialog.class), "thee_id_tv_positive");
        dialog(AccountLoginDialog.class);
        // After agreement, the login window's labels are the third label-single request, with key
        // sdk_popup_login.
        assertEquals("sdk_popup_login", server.requests("sdk/label-single").get(2).param("key"));
    }

    @Test
    public void policyFuncKillProcessEndsTheGame() throws Exception {
        // With func kill_process, a decline kills the process, which ShadowProcess records.
        accounts.labels.get("sdk_popup_protocol").getJSONObject("btn_cancel").put("func", "kill_process");
        click("login");
        clickId(dialog(PolicyPopups.PolicyDialog.class), "thee_id_tv_negative");
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void untickedAgreementAsksForConsentFirst() throws Exception {
        Dialog login = openLoginWindow();
        text(login, "thee_ope_account_id_edt_mobile", "13800000001");
        // With the agreement unticked, the code button shows ProtocolAcceptDialog and sends no
        // SMS; accepting both sends it and ticks the box.
        clickId(login, "thee_ope_account_id_tv_code");
        Dialog consent = dialog(ProtocolAcceptDialog.class);
        assertTrue(server.requests(PASSPORT + "sms-send").isEmpty());
        clickId(consent, "thee_ope_account_accept_id_tv_accept");
        waitFor(() -> server.requests(PASSPORT + "sms-send").size() == 1);
        assertTrue(((CheckBox) login.findViewById(id("thee_ope_account_id_cb_agreement"))).isChecked());
    }

    @Test
    public void agreementWithAShortHexColourStillShowsTheLoginWindow() throws Exception {
        // The agreement carries a three-digit hex colour; the window still shows, and the markup
        // is gone from the drawn text.
        accounts.labels.get("sdk_popup_login").put("protocol", "I agree to the <font color=\"#f60\">agreement</font>");
        Dialog login = openLoginWindow();
        assertTrue(login.isShowing());
        StringBuilder shown = new StringBuilder();
        // AlignTextView draws its text as CharCells, whose texts joined give the shown string.
        for (AlignTextView.CharCell cell : ((AlignTextView) login.findViewById(id("thee_ope_account_id_atv_agreement"))).chars) {
            shown.append(cell.text);
        }
        assertEquals("I agree to the agreement", shown.toString());
    }

    @Test
    public void smsLoginWithTheIssuedCodeReachesTheListener() throws Exception {
        smsLogin("13800000001");
        waitFor(() -> log().startsWith("login:"));
        String account = account("13800000001", 0);
        // The message is empty, so two spaces separate the code and the account.
        assertEquals("login: true 0  " + account, log());
        assertTrue(TheeOperate.isLogin());
    }

    @Test
    public void wrongSmsCodeShowsTheServerMessageAndShortNumberIsStopped() throws Exception {
        Dialog login = openLoginWindow();
        agree(login);
        // A seven-digit number is stopped locally with a toast, and no SMS request goes out.
        text(login, "thee_ope_account_id_edt_mobile", "1380000");
        clickId(login, "thee_ope_account_id_tv_code");
        assertEquals("Enter an 11-digit phone number.", ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests(PASSPORT + "sms-send").isEmpty());

        text(login, "thee_ope_account_id_edt_mobile", "13800000002");
        idle(3);
        clickId(login, "thee_ope_account_id_tv_code");
        waitFor(() -> accounts.smsCodes.containsKey("13800000002"));
        // A code the server never issued gets the server's message as a toast, and no login.
        text(login, "thee_ope_account_id_edt_code", "000000");
        clickId(login, "thee_ope_account_mobile_id_tv_commit");
        waitFor(() -> "Wrong verification code".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(TheeOperate.isLogin());
    }

    @Test
    public void passwordLoginThenPickTheAccountInTheSelector() throws Exception {
        AccountRoutes.User user = accounts.addUser("", "player1", "pw1");
        EncryptedPrefs.saveBoolean(AccountLoginDialog.KEY_USERNAME_LOGIN, true);
        Dialog login = openLoginWindow();
        agree(login);
        clickId(login, "thee_ope_account_id_tv_type_password");
        text(login, "thee_ope_account_id_edt_account", "player1");
        text(login, "thee_ope_account_id_edt_password", "wrong");
        clickId(login, "thee_ope_account_mobile_id_tv_password_login");
        // A wrong password shows the server's message as a toast.
        waitFor(() -> "Wrong account or password".equals(ShadowToast.getTextOfLatestToast()));

        text(login, "thee_ope_account_id_edt_password", "pw1");
        idle(3);
        clickId(login, "thee_ope_account_mobile_id_tv_password_login");
        // The right password leads to the selector, whose first row logs in that user's first
        // account.
        pick(dialog(AccountsSelectorDialog.class), 0);
        waitFor(() -> log().startsWith("login:"));
        assertEquals("login: true 0  " + user.accounts.get(0).account, log());
    }

    @Test
    public void vendingTabWithoutTheAppOffersTheDownload() throws Exception {
        // quick_force enables the app tab; without the app present, its auth button offers a
        // download.
        accounts.labels.get("sdk_popup_login").put("quick_force", true);
        Dialog login = openLoginWindow();
        agree(login);
        clickId(login, "thee_ope_account_id_tv_type_app");
        clickId(login, "thee_ope_account_mobile_id_app_auth");
        Dialog download = dialog(UpdateDownloadDialog.class);
        assertEquals("Get the game store", text(download, "thee_id_tv_dialog_title"));
        clickId(download, "thee_id_tv_positive");
        String url = server.baseUrl() + "files/vending.apk";
        // The positive button queues the download of the file under the server's base URL.
        assertEquals(url, PopupsTest.enqueuedDownload(url));
    }

    @Test
    public void selectorCreatesSetsAndClearsTheDefaultShowsTheTipAndLogsInThePick() throws Exception {
        AccountRoutes.User user = accounts.addUser("13800000003", "", "");
        smsLogin("13800000003");
        AccountsSelectorDialog selector = dialog(AccountsSelectorDialog.class);
        ListView list = selector.findViewById(id("thee_ope_account_selector_lv"));
        // addUser gives the user one game account, so the selector has one row.
        assertEquals(1, list.getAdapter().getCount());

        clickId(selector, "thee_ope_account_selector_tv_add");
        waitFor(() -> list.getAdapter().getCount() == 2);
        // The added account is listed first: the selector's row 0 is the user's account 1.
        assertEquals(user.accounts.get(1).account, selector.accounts.get(0).account);

        View row = list.getAdapter().getView(0, null, list);
        // The first press on the default control sets row 0 as default, and the second sends
        // game-setDefault with action cancel and clears it.
        row.findViewById(id("thee_ope_account_selector_item_ll_default")).performClick();
        waitFor(() -> selector.accounts.get(0).isDefault);
        assertTrue(user.accounts.get(1).isDefault);
        list.getAdapter().getView(0, null, list).findViewById(id("thee_ope_account_selector_item_ll_default")).performClick();
        waitFor(() -> server.requests(PASSPORT + "game-setDefault").size() == 2);
        assertEquals("cancel", server.requests(PASSPORT + "game-setDefault").get(1).param("action"));
        assertFalse(user.accounts.get(1).isDefault);

        clickId(selector, "thee_ope_account_selector_iv_tip");
        // The tip is a plain Dialog, told apart by its content view.
        Dialog tip = dialog(Dialog.class, d -> d.findViewById(id("thee_ope_account_tip_id_tv_content")) != null);
        assertEquals(accounts.labels.get("sdk_popup_maxsub").getString("content"),
                ((TextView) tip.findViewById(id("thee_ope_account_tip_id_tv_content"))).getText().toString());
        tip.dismiss();

        // Row 1 now holds the user's first account, which is the one logged in.
        pick(selector, 1);
        waitFor(() -> log().startsWith("login:"));
        assertEquals("login: true 0  " + user.accounts.get(0).account, log());
    }

    @Test
    public void defaultAccountBubbleLogsInByItself() throws Exception {
        AccountRoutes.User user = accounts.addUser("13800000004", "", "");
        // With a default account, login takes it without the selector and shows the banner.
        accounts.addAccount(user).isDefault = true;
        smsLogin("13800000004");
        waitFor(() -> log().startsWith("login:"));
        assertEquals("login: true 0  " + user.accounts.get(1).account, log());
        assertTrue(QueuedTask.bannerShowing);
    }

    @Test
    public void changeUserCancelGivesCode1AndANewAccountReachesTheListener() throws Exception {
        smsLogin("13800000005");
        waitFor(() -> log().startsWith("login: true"));

        click("changeUser");
        dialog(AccountLoginDialog.class).cancel();
        waitFor(() -> log().startsWith("changeUser:"));
        // Cancelling the window opened by changeUser answers code 1 with "Login cancelled.".
        assertEquals("changeUser: false 1 Login cancelled. ", log());

        click("changeUser");
        submitSms(dialog(AccountLoginDialog.class), "13800000006");
        waitFor(() -> log().startsWith("changeUser: true"));
        assertEquals(account("13800000006", 0), TheeOperate.getUser().getAccount());
    }

    @Test
    public void selectorSwitchLogsInAnotherUserAndCallsOnSwitch() throws Exception {
        accounts.addUser("13800000007", "", "");
        smsLogin("13800000007");
        // The selector's switch button opens the login window, and a login by another user is
        // reported through onSwitch.
        clickId(dialog(AccountsSelectorDialog.class), "thee_ope_account_selector_tv_switch");
        submitSms(dialog(AccountLoginDialog.class), "13800000012");
        waitFor(() -> log().startsWith("onSwitch:"));
        assertEquals("onSwitch: " + account("13800000012", 0), log());
    }

    @Test
    public void isLoginGetUserAndSetServer() throws Exception {
        click("isLogin");
        assertEquals("isLogin: false", log());
        click("getUser");
        assertEquals("getUser: ", log());
        click("setServer");
        smsLogin("13800000008");
        waitFor(() -> log().startsWith("login:"));
        click("isLogin");
        assertEquals("isLogin: true", log());
        click("getUser");
        assertEquals("getUser: " + account("13800000008", 0), log());
        // The first label-single request carries SERVER_SERIAL "1" in its device block.
        assertEquals("1", server.requests("sdk/label-single").get(0).device().getString("SERVER_SERIAL"));
    }

    @Test
    public void logoutClearsTheSessionAndCallsOnLogout() throws Exception {
        smsLogin("13800000009");
        waitFor(() -> log().startsWith("login:"));
        click("logout");
        assertEquals("onLogout", log());
        assertFalse(TheeOperate.isLogin());
    }

    @Test
    public void nextInitWithAStoredLoginLogsInSilently() throws Exception {
        AccountRoutes.User user = accounts.addUser("13800000010", "", "");
        // Making the first account default lets the login, and the silent one after it, take that
        // account without a selector.
        user.accounts.get(0).isDefault = true;
        smsLogin("13800000010");
        waitFor(() -> log().startsWith("login:"));

        // Dropping the provider and the records while keeping stored data acts as a restart; the
        // new init logs in by game-login alone, with no SMS.
        AppComponents.getInstance().userProvider = null;
        server.received.clear();
        game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        waitFor(() -> log().startsWith("init:"));
        assertEquals("init: true 0 Initialized.", log());
        assertEquals(user.accounts.get(0).account, TheeOperate.getUser().getAccount());
        assertTrue(server.requests(PASSPORT + "sms-login").isEmpty());
        assertEquals(1, server.requests(PASSPORT + "game-login").size());
    }

    @Test
    public void nextInitWithAStaleStoredLoginStillFinishesLoggedOut() throws Exception {
        smsLogin("13800000013");
        waitFor(() -> log().startsWith("login:"));

        // With the platform tokens cleared, the stored token is refused; init still succeeds,
        // logged out, and the stored token is emptied.
        accounts.platformTokens.clear();
        AppComponents.getInstance().userProvider = null;
        game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        waitFor(() -> log().startsWith("init:"));
        assertEquals("init: true 0 Initialized.", log());
        assertFalse(TheeOperate.isLogin());
        assertEquals("", DataStore.load(com.mivaria.operate.account.LoginEntity.class).getToken());
    }

    @Test
    public void kickCheckShowsTheCountdownAndLogsOut() throws Exception {
        smsLogin("13800000011");
        waitFor(() -> log().startsWith("login:"));
        // The kick timer's onTick is called directly rather than waited for. The first check
        // passes, and the user stays logged in.
        TimeMachine.IntervalTask kick = new HeartbeatReporter().createKickTimer(1);
        kick.onTick(true, 0, 0, 1);
        waitFor(() -> server.requests("sdk/oauth-check").size() == 1);
        assertTrue(TheeOperate.isLogin());

        AccountRoutes.User user = accounts.findUser("13800000011", null);
        // A server-side game login for the same account gives out a new token, after which the
        // next check shows the countdown; its positive button logs out.
        accounts.gameLogin(user.accounts.get(0));
        kick.onTick(true, 0, 0, 1);
        Dialog countdown = dialog(CountdownDialog.class);
        clickId(countdown, "thee_id_tv_positive");
        assertEquals("onLogout", log());
        assertFalse(TheeOperate.isLogin());
    }

    // ---- helpers ----

    Dialog openLoginWindow() throws Exception {
        click("login");
        // The policy popup shows on every login click and is accepted each time.
        clickId(dialog(PolicyPopups.PolicyDialog.class), "thee_id_tv_positive");
        return dialog(AccountLoginDialog.class);
    }

    void smsLogin(String phone) throws Exception {
        submitSms(openLoginWindow(), phone);
    }

    void submitSms(Dialog login, String phone) throws Exception {
        agree(login);
        text(login, "thee_ope_account_id_edt_mobile", phone);
        clickId(login, "thee_ope_account_id_tv_code");
        // The code is read from the server's map once it has been issued.
        waitFor(() -> accounts.smsCodes.containsKey(phone));
        text(login, "thee_ope_account_id_edt_code", accounts.smsCodes.get(phone));
        clickId(login, "thee_ope_account_mobile_id_tv_commit");
    }

    void pick(AccountsSelectorDialog selector, int position) {
        ListView list = selector.findViewById(id("thee_ope_account_selector_lv"));
        // The click is performed with a freshly built view for the row.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    String account(String phone, int index) {
        return accounts.findUser(phone, null).accounts.get(index).account;
    }

    static void agree(Dialog login) {
        ((CheckBox) login.findViewById(id("thee_ope_account_id_cb_agreement"))).setChecked(true);
    }

    String log() {
        // The game's log view holds only the latest listener line.
        return game.log.getText().toString();
    }

    void click(String tag) {
        // Buttons are found by tag, and idling runs what the click posted.
        game.getWindow().getDecorView().findViewWithTag(tag).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int id(String name) {
        return ResUtil.getIdResId(name);
    }

    static void clickId(Dialog dialog, String name) {
        dialog.findViewById(id(name)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void text(Dialog dialog, String name, String text) {
        ((TextView) dialog.findViewById(id(name))).setText(text);
    }

    static String text(Dialog dialog, String name) {
        return ((TextView) dialog.findViewById(id(name))).getText().toString();
    }

    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static <T extends Dialog> T dialog(Class<T> type) throws InterruptedException {
        return dialog(type, d -> true);
    }

    @SuppressWarnings("unchecked")
    static <T extends Dialog> T dialog(Class<T> type, java.util.function.Predicate<Dialog> also) throws InterruptedException {
        Dialog[] found = new Dialog[1];
        // Each pass scans every shown dialog and keeps the last one in the shadow's list that is
        // of the type, still showing and accepted by the predicate.
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (type.isInstance(d) && d.isShowing() && also.test(d)) {
                    found[0] = d;
                }
            }
            return found[0] != null;
        });
        return (T) found[0];
    }

    /** Runs the main looper, advancing its clock, until the condition holds, for up to 15 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The 15 s limit is wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                StringBuilder sent = new StringBuilder();
                // server can be null, as after stop, so the message may list no requests.
                for (BackendServer.Request r : server == null ? new java.util.ArrayList<BackendServer.Request>() : server.received) {
                    sent.append(r.path).append(' ');
                }
                throw new AssertionError("timed out; requests: " + sent);
            }
            // Each pass moves the looper's clock 50 ms and sleeps 20 ms of real time so that
            // network threads can deliver.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
