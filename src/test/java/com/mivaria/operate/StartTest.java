/*
 * Checks TheeOperate.init as the example game starts it when its activity is set up: success with
 * its later requests, an empty game id, and a server that cannot be reached. startBackend creates
 * and starts a fresh server and calls LoginTest.freshProcess before any activity is built, and
 * stopBackend stops that server after each test. Init reports success, code and message in the
 * game's log TextView.
 */
package com.mivaria.operate;

import static com.mivaria.operate.LoginTest.text;
import static com.mivaria.operate.LoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.mivaria.operate.example.ExampleGameActivity;
import com.mivaria.operate.stubs.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * TheeOperate.init from the example game against the backend stand-in. The SDK keeps its
 * state in statics, so every test starts a new init from the idle state.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = new BackendServer();
        LoginTest.startServer(server);
        LoginTest.freshProcess();
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    @Test
    public void initReachesSuccessThroughTheStandIn() throws Exception {
        // A title set on the server lets the test see the customer-config response reach
        // CustomerServiceEntry.
        server.config.customer.put("title", "Help desk");
        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();

        waitFor(() -> game.log.getText().toString().startsWith("init:"));
        assertEquals("init: true 0 Initialized.", game.log.getText().toString());
        // The config request carries a device block whose GAME_KEY is the example game's key.
        assertEquals("example-game", server.requests("stk/sdk/v2.0/conf").get(0).device().getString("GAME_KEY"));
        assertEquals(1, server.requests("sdk/check-upgrade").size());
        // The startup ad, customer config and first heartbeat follow init asynchronously, so the
        // test waits for them.
        waitFor(() -> server.requests("sdk/startupAd").size() == 1
                && server.requests("sdk/customer-config").size() == 1
                && server.requests("stats/heartbeat").size() >= 1);
        assertEquals("APP_DID_FINISH_LAUNCHING", server.requests("stats/heartbeat").get(0).param("action"));
        waitFor(() -> "Help desk".equals(CustomerServiceEntry.getInstance().getConfig().title));
        // The customer page URL is built from the server's base URL.
        assertEquals(server.baseUrl() + "pages/customer.html", CustomerServiceEntry.getInstance().getConfig().enterUrl);
    }

    @Test
    public void missingGameIdStopsInitBeforeAnyRequest() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleGameActivity.class)
                .putExtra(ExampleGameActivity.EXTRA_GAME_ID, "");
        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class, intent).setup().get();
        // Idling, waiting 300 ms and idling again gives any request time to reach the server, so
        // the empty checks below rule one out.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        // TheeFacade.init only logs a failed check: no callback, no config request.
        assertEquals("", game.log.getText().toString());
        assertTrue(server.requests("stk/sdk/v2.0/conf").isEmpty());
    }

    @Test
    public void unreachableBackendOffersRetryAndQuitEndsTheGame() throws Exception {
        // With the server stopped before the activity exists, the config load fails and a Retry or
        // Quit game dialog is shown.
        server.stop();
        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();

        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Retry", text(dialog, "thee_id_tv_positive"));
        assertEquals("Quit game", text(dialog, "thee_id_tv_negative"));
        // Quit game reports code 11 to the game, shows the same message as a toast, finishes the
        // activity and kills the process, which ShadowProcess records.
        dialog.findViewById(ResUtil.getIdResId("thee_id_tv_negative")).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("init: false 11 Could not load the game configuration.", game.log.getText().toString());
        assertEquals("Could not load the game configuration.", ShadowToast.getTextOfLatestToast());
        assertTrue(game.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
