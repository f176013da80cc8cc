/*
 * Drives login, the play-time heartbeat and the real-name form of the example game against the
 * server's anti-addiction routes. Each test sets those routes' fields (dailyLimit, manualReview,
 * tamper, player records) before logging in. Tests advance by running the Robolectric looper with
 * idle, idleUntil and ticks. They count requests to the heartbeat path, because the SDK's
 * reactions follow the heartbeat answers.
 */
package com.mivaria.operate;

import static com.mivaria.operate.LoginTest.clickId;
import static com.mivaria.operate.LoginTest.dialog;
import static com.mivaria.operate.LoginTest.id;
import static com.mivaria.operate.LoginTest.idle;
import static com.mivaria.operate.LoginTest.text;
import static com.mivaria.operate.LoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Process;

import com.mivaria.operate.anti.AgaDialog;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.stubs.backend.AntiRoutes;
import com.mivaria.operate.stubs.backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The play-time heartbeat and real-name verification from the example game, against the
 * backend stand-in's anti-addiction service (see AntiRoutes for its rules).
 */
@RunWith(RobolectricTestRunner.class)
public class AntiAddictionTest extends OkrTestBase {
    AntiRoutes anti;

    @Before
    public void setUp() throws Exception {
        start(false);
        anti = server.anti;
    }

    @Test
    public void loginStartsTheWatchAndTheHeartbeatReportsPlayTime() throws Exception {
        minor();
        login("13700000001");
        // The login's own check, then the watch's first heartbeat; then one each interval (75 s).
        waitFor(() -> heartbeats().size() == 2 && !AppComponents.getInstance().getVerifyInfo().state.token.isEmpty());
        assertEquals("1", heartbeats().get(1).param("duration"));
        // 70 more looper seconds fall inside the 75 s interval, so no new beat arrives yet; 10
        // more seconds pass the interval.
        idle(70);
        assertEquals(2, heartbeats().size());
        idle(10);
        waitFor(() -> heartbeats().size() == 3);
        assertEquals("76", heartbeats().get(2).param("duration"));
        // Durations add up on the server: 1 s from the first beat plus 76 s from the beat 80
        // looper seconds later gives 77 played.
        assertEquals(77, anti.players.values().iterator().next().played);
    }

    @Test
    public void realNameFormRefusesBadInputAndAValidOneLetsTheGameGoOn() throws Exception {
        login("13700000002");
        IdentityAuthDialog form = form();
        text(form, "thee_ope_id_edt_name", "Li Lei");
        // Typing a name and then clearing it must leave commit disabled.
        text(form, "thee_ope_id_edt_name", "");
        assertFalse(form.findViewById(id("thee_ope_id_tv_commit")).isEnabled());

        text(form, "thee_ope_id_edt_name", "Li Lei");
        // A malformed ID is refused with a warning inside the form, and the form stays open.
        text(form, "thee_ope_id_edt_identify", "12345");
        clickId(form, "thee_ope_id_tv_commit");
        waitFor(() -> "The ID number is not valid".equals(((AlignTextView) form.findViewById(id("thee_ope_id_atv_warn_tip"))).text));

        text(form, "thee_ope_id_edt_identify", "11010119900307001X");
        clickId(form, "thee_ope_id_tv_commit");
        // A valid answer sends a third heartbeat and closes the form, after which the server holds
        // the player as adult.
        idleUntil(() -> heartbeats().size() == 3 && !form.isShowing());
        assertTrue(ShadowToast.showedToast("Verified"));
        assertTrue(anti.players.values().iterator().next().adult);
    }

    @Test
    public void formCloseOpensTheLeaveDialogWhoseButtonsGoBackOrKill() throws Exception {
        login("13700000003");
        Dialog form = form();
        // Closing the form opens the leave dialog, and its negative button returns to the form. A
        // second close opens a new leave dialog, whose positive button kills the process.
        clickId(form, "thee_ope_id_iv_close");
        Dialog leave = dialog(AgaVisitorDialog.class);
        idle(1);
        clickId(leave, "thee_id_tv_negative");
        idle(1);
        assertTrue(form.isShowing() && !leave.isShowing());

        clickId(form, "thee_ope_id_iv_close");
        clickId(dialog(AgaVisitorDialog.class, d -> d != leave), "thee_id_tv_positive");
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void manualReviewNoticeClosesWithExitPopupAndSwitchesAccount() throws Exception {
        // With manual review on, a submitted form leads to the review notice instead of a verified
        // result.
        anti.manualReview = true;
        login("13700000004");
        Dialog form = form();
        text(form, "thee_ope_id_edt_name", "Han Meimei");
        text(form, "thee_ope_id_edt_identify", "110101200501010021");
        clickId(form, "thee_ope_id_tv_commit");
        AuthCheckDialog review = dialog(AuthCheckDialog.class);
        int before = heartbeats().size();
        // Closing the notice triggers one more heartbeat, and its answer shows a new notice. That
        // notice's account link opens the account login dialog.
        clickId(review, "thee_ope_id_iv_close");
        waitFor(() -> heartbeats().size() == before + 1);
        Dialog again = dialog(AuthCheckDialog.class, d -> d != review);
        idle(3);
        clickId(again, "thee_ope_id_ll_account");
        dialog(AccountLoginDialog.class);
    }

    @Test
    public void playTimeDialogCountsDownThenTheNoticeLeadsToTimeUpAndExit() throws Exception {
        minor();
        // Starts with a 300 s daily limit. The wait below needs the banner bubble before the limit
        // is lowered.
        anti.dailyLimit = 300;
        login("13700000005");
        idleUntil(() -> heartbeats().size() == 2 && AppComponents.getInstance().getVerifyInfo().bannerHolder.bubble != null);
        // After a popup answer the watch starts over, so the next heartbeat (5 s on) reports 4 s:
        // 3 s are left then.
        anti.dailyLimit = anti.players.values().iterator().next().played + 4 + 3;
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AgaDialog);
        AgaDialog ending = dialog(AgaDialog.class);
        assertTrue(((AlignTextView) ending.findViewById(id("thee_ope_id_atv_title"))).text.startsWith("Play time ends in 0:"));
        // With the limit at 0, four ticks bring the countdown dialog and four more bring the
        // time-up dialog. That dialog's negative button ends with onLogout as the logged callback.
        anti.dailyLimit = 0;
        ticks(4);
        dialog(ProgressCountdownDialog.class);
        ticks(4);
        AgaDialog timeUp = dialog(AgaDialog.class, d -> d != ending);
        assertEquals("Your play time for today is over.", ((AlignTextView) timeUp.findViewById(id("thee_ope_id_atv_title"))).text);
        clickId(timeUp, "thee_id_tv_negative");
        assertEquals("onLogout", log());
    }

    @Test
    public void answerWithAWrongSignIsRefused() throws Exception {
        // The server signs its answer wrongly, so the SDK must reject it with the sign error code,
        // make no login callback and show no real-name form.
        anti.tamper = true;
        submitLogin("13700000006");
        waitFor(() -> "The play-time check failed.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("fcm.error.sign", AppComponents.getInstance().getVerifyInfo().state.errorCode);
        assertFalse(log().startsWith("login:"));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof IdentityAuthDialog);
        }
    }

    /** Runs the looper a second at a time (with the server's answers arriving in between). */
    static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Runs at most 40 rounds, each 100 ms of real time for server answers plus one looper
        // second. That is up to 4 s real and 40 s of looper time, and the final assert fails the
        // test if the condition never held.
        for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle(1);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The countdowns tick in real seconds and read the looper's clock. */
    static void ticks(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            // Sleeping 1.1 s rather than 1 s keeps each tick past a full real second.
            Thread.sleep(1100);
            idle(1);
        }
    }

    /** The form of the watch's first heartbeat (the login's check showed one before). */
    IdentityAuthDialog form() throws InterruptedException {
        // Waits for both beats, then runs one looper second so the form can show.
        waitFor(() -> heartbeats().size() == 2);
        idle(1);
        return dialog(IdentityAuthDialog.class);
    }

    void minor() {
        // Must be set before login: each user created afterwards gets a player with idcardStatus
        // 1.
        server.accounts.onNewUser = user -> anti.player(user.uid).idcardStatus = 1;
    }

    List<BackendServer.Request> heartbeats() {
        // All requests to the heartbeat path, including the login's own check.
        return server.requests(AntiRoutes.HEARTBEAT);
    }
}
