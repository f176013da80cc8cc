/*
 * Drives the example game under Robolectric and checks the reports the SDK sends to the server:
 * tracked events, statistics heartbeats, crash uploads, a one-key trace and role info, plus what
 * destroy does. Each test starts the game through start, acts through clicks and dialogs, and then
 * polls the server's recorded requests with waitFor, because the requests arrive asynchronously.
 * The helpers at the end pick matching records out of those lists.
 */
package com.mivaria.operate;

import static com.mivaria.operate.LoginTest.clickId;
import static com.mivaria.operate.LoginTest.dialog;
import static com.mivaria.operate.LoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.mivaria.operate.example.ExampleGameActivity;
import com.mivaria.operate.main.ExitDialog;
import com.mivaria.operate.stubs.backend.AccountRoutes;
import com.mivaria.operate.stubs.backend.BackendServer;
import com.mivaria.operate.stubs.backend.PopupRoutes;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The reports the SDK sends from the example game, read back from the stand-in
 * (AnalyticsRoutes).
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends OkrTestBase {

    @Test
    public void eventsCarryWhatTheScreensRecorded() throws Exception {
        start(true);
        // Events arrive asynchronously, so the test waits before reading. The device field is JSON
        // text and is parsed again.
        waitFor(() -> event("$AppStart") != null);
        assertEquals("example-game", new JSONObject(event("$AppStart").get("device")).getString("GAME_KEY"));
        login("13900000101");
        // Each expected value is one of the SDK's own string resources, looked up by name.
        assertEquals(string("event_id_policy_default_login"), event("policy_popup_click").get("referrer"));
        assertEquals(string("event_id_policy_click_agree"), event("policy_popup_click").get("element_name"));
        assertEquals(string("event_id_login_dialog_login_button"), event("login_popup_click").get("element_name"));
        assertEquals(string("event_id_login_dialog_phone_login"), event("login_popup_click").get("element_content"));
        assertEquals(string("event_id_login_login_interface"), event("login_success").get("referrer"));

        // An exit popup with an inner action is queued so that quitting shows the ExitDialog; the
        // exit event records that dialog's close icon.
        server.popups.offerExitPopup("exit", "close", PopupRoutes.action("inner", new JSONObject().put("url", "x")));
        click("shouldQuitGame");
        clickId(dialog(ExitDialog.class), "thee_ope_quit_dialog_iv_close");
        waitFor(() -> event("click_exit_dialog") != null);
        Map<String, String> exit = event("click_exit_dialog");
        assertEquals("exit-1", exit.get("item_id"));
        assertEquals("See you soon", exit.get("item_name"));
        assertEquals(string("event_id_exit_pop_exit_button"), exit.get("element_name"));
        assertEquals(string("event_id_exit_pop_close_dialog"), exit.get("element_content"));
        assertEquals("See you soon", event("exposure_exit_dialog").get("item_name"));
    }

    @Test
    public void statsHeartbeatPostsDurationAndActionAtTheConfigInterval() throws Exception {
        start(true);
        // Sets one-second heartbeat and watcher times, with the collect and click URLs on the
        // server, so beats come fast enough to wait for.
        server.config.overrides.put("statistics", new JSONObject().put("collect_url", server.baseUrl() + "stats/heartbeat")
                .put("heartbeat_time", 1).put("watcher_time", 1).put("click_url", server.baseUrl() + "stats/click"));
        // Stops the running time machine and resets the started flag so the new activity built
        // below starts reporting under the new config. Clearing received keeps only that
        // activity's requests.
        if (AppComponents.getInstance().timeMachine != null) {
            AppComponents.getInstance().timeMachine.stopTicking();
            AppComponents.getInstance().timeMachine = null;
        }
        HeartbeatReporter.started = false;
        server.received.clear();
        game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();

        // Waits for two beats and checks the second one. With a 1 s interval its duration must be
        // at most 2, and launch is reported exactly once.
        waitFor(() -> heartbeats("APP_HEARTBEAT").size() >= 2);
        assertEquals(1, heartbeats("APP_DID_FINISH_LAUNCHING").size());
        BackendServer.Request beat = heartbeats("APP_HEARTBEAT").get(1);
        assertTrue(Integer.parseInt(beat.param("heartbeat_duration")) <= 2);
        assertEquals("example-game", beat.device().getString("GAME_KEY"));
    }

    @Test
    public void crashIsWrittenThenUploadedOnTheNextStartAndDeleted() throws Exception {
        start(true);
        File dir = new File(OperateSdk.getOptions().getMainDir(), "crash");
        // Calling the installed default handler directly writes one report file into the main
        // dir's crash folder.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertEquals(1, dir.listFiles().length);

        // Installing again acts as the next start: the saved file is uploaded and then deleted, so
        // the wait covers both steps.
        CrashHandler.install();
        waitFor(() -> server.analytics.crashes.size() == 1 && dir.listFiles().length == 0);
        Map<String, String> crash = server.analytics.crashes.get(0);
        // The message is the exception text followed by the stack trace, whose first frame is in
        // this test class.
        assertTrue(crash.get("error_msg").startsWith("java.lang.IllegalStateException: boom\n\tat com.mivaria.operate.AnalyticsTest"));
        assertEquals(AppComponents.getInstance().getDeviceInfoProvider().getDeviceIdentifier(), crash.get("device_id"));
        assertEquals("example-game", crash.get("app_game_key"));
    }

    @Test
    public void oneKeyTraceIsSentAsBuilt() throws Exception {
        start(true);
        // The trace host is a placeholder: the test's queue sends it to the stand-in instead.
        RequestQueue queue = RequestHelper.queue;
        RequestHelper.queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication(),
                new HurlStack(url -> url.replace("https://stat.sdk.example/", server.baseUrl())));
        try {
            new TraceEvent().withThirdPartyInfo("tianyi", "app-1", "key-1").withAction(TraceEvent.PRE_LOGIN_TRACE).markStart().send();
            waitFor(() -> server.analytics.traces.size() == 1);
        } finally {
            RequestHelper.queue = queue;
        }
        // The report is the first onekey_report entry, stored under Msgs and keyed by the one-key
        // login transaction id.
        JSONObject report = server.analytics.traces.get(0).getJSONObject("Msgs")
                .getJSONObject(OneKeyLoginSdk.getInstance().getTransactionId()).getJSONArray("onekey_report").getJSONObject(0);
        // Compared as text, so the keys in kv must appear in the order the builder added them.
        assertEquals("{\"traceKey\":\"onekey\",\"p3rdName\":\"tianyi\",\"mnType\":\"app-1\",\"appId\":\"key-1\",\"action\":\"pre_login\"}",
                report.getJSONObject("kv").toString());
        assertTrue(Long.parseLong(report.getString("tc")) < 5000);
        assertEquals("application/json", server.requests("trace/com.mivaria.qlogin/1.0/android/").get(0).headers.get("content-type"));
    }

    @Test
    public void sentRoleIsFiledUnderTheGameAccountForGameAccounts() throws Exception {
        start(true);
        login("13900000102");
        click("sendRoleInfo");
        // The role is filed under the game account that the user provider reports after login,
        // searched for across all server users.
        AccountRoutes.GameAccount account = gameAccount(AppComponents.getInstance().getUserProvider().getUserInfo().getAccount());
        waitFor(() -> account.roles.length() == 1);
        assertEquals("{\"serve\":\"S1\",\"role_id\":\"1001\",\"nick\":\"Hero\"}", account.roles.getJSONObject(0).toString());
    }

    @Test
    public void destroyStopsTheImServiceAndTheFacadeEndsTheApp() throws Exception {
        start(true);
        click("destroy");
        // destroy stops the IM host service, which shows up as the next stopped service.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals("com.mivaria.operate.im.port.control.service.HostService", stopped.getComponent().getClassName());

        // The facade then finishes the game activity and kills the process. Robolectric's
        // ShadowProcess records the kill rather than ending the test.
        TheeFacade.destroy(game);
        assertTrue(game.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** The last event of that name that reached the stand-in, or null. */
    Map<String, String> event(String name) {
        // A later match overwrites found, so the last one wins. The loop runs over a copy so
        // entries added meanwhile don't disturb it.
        Map<String, String> found = null;
        for (Map<String, String> e : new ArrayList<>(server.analytics.events)) {
            found = name.equals(e.get("event")) ? e : found;
        }
        return found;
    }

    AccountRoutes.GameAccount gameAccount(String account) {
        // Returns the first game account with that account string across all users, or null.
        for (AccountRoutes.User user : server.accounts.users.values()) {
            for (AccountRoutes.GameAccount a : user.accounts) {
                if (a.account.equals(account)) {
                    return a;
                }
            }
        }
        return null;
    }

    List<BackendServer.Request> heartbeats(String action) {
        List<BackendServer.Request> list = new ArrayList<>();
        // Keeps the heartbeats whose action parameter matches, in the order they were received.
        for (BackendServer.Request r : server.analytics.heartbeats()) {
            if (action.equals(r.param("action"))) {
                list.add(r);
            }
        }
        return list;
    }

    static String string(String name) {
        return ResUtil.getStringByName(name);
    }
}
