/*
 * Robolectric tests that drive the floating ball and the user centre through the example game.
 * OkrTestBase supplies start, login, click, log, game and server, and LoginTest supplies the
 * static dialog, waiting and idling helpers. Each test logs in with its own phone number and
 * reaches the ball through FabController's popup. It acts on the ball with touch events, each
 * followed by a main-looper idle, then checks the ball's attachment, the dialogs, the WebView's
 * last loaded URL and the requests BackendServer recorded. FabNoticeManager is reached through
 * getInstance and keeps its fields from one test to the next, so setUp clears them.
 */
package com.mivaria.operate;

import static com.mivaria.operate.LoginTest.clickId;
import static com.mivaria.operate.LoginTest.dialog;
import static com.mivaria.operate.LoginTest.id;
import static com.mivaria.operate.LoginTest.idle;
import static com.mivaria.operate.LoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.FullscreenImgDialog;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.extension.fab.FabNoticeManager;
import com.mivaria.operate.extension.fab.FabView;
import com.mivaria.operate.extension.fab.FloatingBall;
import com.mivaria.operate.extension.index.CloseableAccountSelectorDialog;
import com.mivaria.operate.extension.index.UserCenterDialog;
import com.mivaria.operate.extension.index.UserCenterJsInterface;
import com.mivaria.operate.extension.index.UserCenterWindowHelper;
import com.mivaria.operate.im.port.api.PushResult;
import com.mivaria.operate.recharge.PayDialog;
import com.mivaria.operate.stubs.backend.AccountRoutes;
import com.mivaria.operate.stubs.backend.BackendServer;
import com.mivaria.operate.support.app.ConfirmDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * The floating ball and the user centre from the example game against the backend
 * stand-in. A WebView here runs no script, so the tests play the page's part by calling the
 * fabNativeApi object the dialog binds.
 */
@RunWith(RobolectricTestRunner.class)
public class FabTest extends OkrTestBase {

    @Before
    public void setUp() throws Exception {
        // The start helper comes from OkrTestBase and builds the game and the server before each
        // test.
        start(true);
        // Clearing the notice and the tab stops a notice fetched in an earlier test from showing
        // the bubble or steering the next tap to an anchor.
        FabNoticeManager.getInstance().notice = null;
        FabNoticeManager.getInstance().currentTab = null;
    }

    @Test
    public void loginShowsTheBallSdkWindowsHideItAndLogoutHidesItAndClosesTheCentre() throws Exception {
        // No popup exists before login, so ball() would wait here until its 15 s limit.
        assertNull(fab().popup);
        login("13700000001");
        FloatingBall ball = ball();
        // isAttached is the ball's own flag and isAttachedToWindow is the View's; both must hold
        // once login is done.
        assertTrue(ball.isAttached() && ball.isAttachedToWindow());

        // Showing an SDK window such as the pay dialog detaches the ball, and a second of looper
        // time after the dismiss attaches it again.
        click("recharge");
        PayDialog pay = dialog(PayDialog.class);
        assertFalse(ball.isAttached());
        pay.dismiss();
        idle(1);
        assertTrue(ball.isAttached());

        // The ball stays detached while the centre shows.
        UserCenterDialog centre = tap(ball);
        assertFalse(ball.isAttached());
        // A logout from the game reports onLogout and closes the centre, and the ball is not
        // attached again as it is after an ordinary close.
        click("logout");
        assertEquals("onLogout", log());
        assertFalse(centre.isShowing());
        assertFalse(ball.isAttached());
    }

    @Test
    public void dragSnapsTheBallToTheNearestEdgeAndItsPlaceIsRestored() throws Exception {
        login("13700000002");
        FloatingBall ball = ball();
        // right is the x that puts the ball flush with the right edge; for example, a 480 px
        // screen and a 60 px ball give 420.
        int right = ball.screenWidth - ball.getSize();
        touch(ball, MotionEvent.ACTION_DOWN, 10, 100);
        touch(ball, MotionEvent.ACTION_MOVE, 60, 150);
        // The release point is 40 px short of right, nearer the right edge than the left, so the
        // snap must carry the ball the rest of the way.
        touch(ball, MotionEvent.ACTION_MOVE, right - 40, 200);
        touch(ball, MotionEvent.ACTION_UP, right - 40, 200);
        // Two seconds of looper time let the snap run to its end before layoutParams.x is read.
        idle(2);
        assertEquals(right, ball.layoutParams.x);
        // The place is stored as a fraction of the screen width under pctX, and the -1 default
        // makes a missing value fail. With 420 of 480 the fraction is 0.875.
        float saved = EncryptedPrefs.open(FloatingBall.class.getName()).getFloat("pctX", -1);
        assertEquals(right / (float) ball.screenWidth, saved, 0.001f);

        // A newly built ball reads the fraction back in restoreLocation and, on the same width,
        // lands on the same x.
        FloatingBall next = FabView.create(game).build();
        next.restoreLocation();
        assertEquals(right, next.layoutParams.x);
    }

    @Test
    public void tapOpensTheConfigPageAndBackOutsideTapBroadcastCloseAndErrorView() throws Exception {
        login("13700000003");
        UserCenterDialog centre = tap(ball());
        // startsWith lets the URL carry more after the page path.
        assertTrue(shadowOf(page(centre)).getLastLoadedUrl().startsWith(server.baseUrl() + "pages/user-center.html"));
        // The open is reported as a stats/click event named open_ball; the request is sent off the
        // test thread, so it is waited for.
        waitFor(() -> event("open_ball"));

        // Back reaches the page as a javascript: URL calling fabJsApi.onBackPressed, which the
        // shadow records as the last loaded URL.
        centre.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(1);
        assertEquals("javascript:fabJsApi.onBackPressed()", shadowOf(page(centre)).getLastLoadedUrl());
        View outside = centre.findViewById(id("thee_ope_id_parent"));
        // A down and an up in the parent's right-most pixel column on its top row count as a tap
        // outside; the centre then closes and the ball comes back.
        int x = outside.getWidth() - 1;
        outside.dispatchTouchEvent(motion(MotionEvent.ACTION_DOWN, x, 1));
        outside.dispatchTouchEvent(motion(MotionEvent.ACTION_UP, x, 1));
        idle(1);
        assertFalse(centre.isShowing());
        assertTrue(ball().isAttached());
        waitFor(() -> event("close_ball"));

        centre = tap(ball());
        // Reporting a failed load of the entry URL to the WebView's error listener hides the page
        // and shows the error view.
        centre.webView.errorListener.onResult(centre.entryUrl, "net::ERR_CONNECTION_REFUSED");
        assertEquals(View.VISIBLE, centre.errorView.getVisibility());
        assertEquals(View.GONE, centre.webView.getVisibility());
        // Any sender of closeAction closes the centre. The broadcast is delivered on the main
        // looper, hence the idle.
        game.sendBroadcast(new Intent(UserCenterWindowHelper.closeAction));
        idle(1);
        assertFalse(centre.isShowing());
    }

    @Test
    public void noticeAtLoginShowsTheBubbleAndOpeningItMarksItRead() throws Exception {
        // The notice is posted before login so that the red-dot request made at login returns it.
        // Its URL points at the page's #activity anchor.
        server.fab.postNotice("activity", "New event", server.baseUrl() + "pages/user-center.html#activity", 1);
        login("13700000004");
        FloatingBall ball = ball();
        // showText turns true once the bubble shows the notice's text.
        waitFor(() -> ball.showText);
        assertEquals("New event", ball.style.palette.text);
        // The red-dot request carries the token of the logged-in user.
        assertEquals(TheeOperate.getUser().getToken(), server.requests("sdk/notice-reddot").get(0).param("token"));

        // While a notice is pending, a tap opens the notice's URL, hides the bubble and reports
        // the notice read under this uid and its type.
        UserCenterDialog notice = tap(ball);
        assertTrue(shadowOf(page(notice)).getLastLoadedUrl().contains("#activity"));
        assertFalse(ball.showText);
        waitFor(() -> !server.requests("sdk/notice-read").isEmpty());
        String uid = AppComponents.getInstance().getUserProvider().getLoginInfo().getUid();
        assertTrue(server.fab.read.get(uid).contains("activity"));
        // Once the notice has been opened, the next tap loads the plain page without the anchor.
        notice.cancel();
        idle(1);
        assertFalse(shadowOf(page(tap(ball))).getLastLoadedUrl().contains("#activity"));
    }

    @Test
    public void updatePageOnTheNoticeTabClearsTheRedDotAndMarksItRead() throws Exception {
        // A notice of type notice with no text and no URL shows only the red dot (showLogo), not
        // the bubble.
        server.fab.postNotice("notice", "", "", 1);
        login("13700000005");
        FloatingBall ball = ball();
        waitFor(() -> ball.showLogo);
        // The page moving to the notice tab through updatePage clears the dot, and the read is
        // reported with type notice.
        api(tap(ball)).updatePage("notice");
        assertFalse(ball.showLogo);
        waitFor(() -> !server.requests("sdk/notice-read").isEmpty());
        assertEquals("notice", server.requests("sdk/notice-read").get(0).param("type"));
    }

    @Test
    public void switchAccountPicksAnotherGameAccountAndTheGameHearsOnSwitch() throws Exception {
        AccountRoutes.User user = server.accounts.addUser("13700000006", "", "");
        // The user gets a second game account marked default, so login takes it without a
        // selector, and the first account is left for the switch.
        server.accounts.addAccount(user).isDefault = true;
        login("13700000006");
        api(tap(ball())).switchAccount();
        CloseableAccountSelectorDialog selector = dialog(CloseableAccountSelectorDialog.class);
        // The controller is suppressed while the selector shows.
        assertTrue(fab().suppressed);

        String target = user.accounts.get(0).account;
        // The selector's row order need not match the user's list, so the row holding the target
        // is found: 0 if the first row has it, else 1.
        int other = selector.accounts.get(0).account.equals(target) ? 0 : 1;
        ListView list = selector.findViewById(id("thee_ope_account_selector_lv"));
        list.performItemClick(list.getAdapter().getView(other, null, list), other, other);
        waitFor(() -> log().startsWith("onSwitch:"));
        assertEquals("onSwitch: " + target, log());
        // After the switch the controller's dialog is flagged stale, and the switch is reported as
        // a login_account event.
        assertTrue(fab().dialogStale);
        waitFor(() -> event("login_account"));
    }

    @Test
    public void switchAltAccountTakesThePagesAccountAndClosesTheCentre() throws Exception {
        login("13700000007");
        UserCenterDialog centre = tap(ball());
        // The extra account is made on the server after the centre opened, and its token comes
        // from a server-side game login.
        AccountRoutes.GameAccount alt = server.accounts.addAccount(server.accounts.findUser("13700000007", null));
        String token = server.accounts.gameLogin(alt);

        // The page hands over account and token as JSON. The SDK takes that token as the user's,
        // reports onSwitch with the account and closes the centre.
        api(centre).switchAltAccount("{\"account\":\"" + alt.account + "\",\"token\":\"" + token + "\"}");
        idle(1);
        assertEquals("onSwitch: " + alt.account, log());
        assertEquals(token, TheeOperate.getUser().getToken());
        assertFalse(centre.isShowing());
    }

    @Test
    public void placeholderFullscreenImageHideWindowAndLogoutClick() throws Exception {
        login("13700000008");
        UserCenterDialog centre = tap(ball());
        UserCenterJsInterface api = api(centre);
        View placeholder = centre.findViewById(id("thee_ope_id_placeholder_parent"));
        // The placeholder shows until the page calls hidePlaceholder.
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        api.hidePlaceholder();
        assertEquals(View.GONE, placeholder.getVisibility());
        // A data URI opens a FullscreenImgDialog, which is dismissed before hideWindow closes the
        // centre.
        api.openFullscreenImg("data:image/png;base64,AA==");
        dialog(FullscreenImgDialog.class).dismiss();
        api.hideWindow();
        idle(1);
        assertFalse(centre.isShowing());

        // A logout asked for by the page goes through a ConfirmDialog. Only its positive button
        // logs out, reports onLogout and sends a minetab_quit event.
        api(tap(ball())).logoutClick();
        clickId(dialog(ConfirmDialog.class), "thee_id_tv_positive");
        assertEquals("onLogout", log());
        assertFalse(TheeOperate.isLogin());
        waitFor(() -> event("minetab_quit"));
    }

    @Test
    public void aMentionPushBeforeAnyNoticeIsRecordedWithoutACrash() throws Exception {
        login("13700000009");
        // Waiting for the red-dot request and idling a second lets the login-time fetch finish
        // with nothing posted, so notice stays null.
        waitFor(() -> !server.requests("sdk/notice-reddot").isEmpty());
        idle(1);
        FabNoticeManager manager = FabNoticeManager.getInstance();
        assertNull(manager.notice);

        String uid = AppComponents.getInstance().getUserProvider().getLoginInfo().getUid();
        // The push content marks a mention: exts carries is_mention true and this uid in
        // target_uids.
        String content = new JSONObject().put("text", "hi @player").put("exts", new JSONObject().put("event_type", 11)
                .put("is_mention", true).put("target_uids", new JSONArray().put(uid))).toString();
        // The push goes straight to the manager's listener; mentioned must be set even with no
        // notice to attach it to.
        manager.pushListener.onPushReceived(Collections.singletonList(new PushResult(content)));
        assertTrue(manager.mentioned);
    }

    // ---- helpers ----

    static FabController fab() {
        return AppComponents.getInstance().getFabController();
    }

    static FloatingBall ball() throws InterruptedException {
        // The popup and its animator exist only after login. waitFor runs the looper until both
        // are there, for up to 15 s.
        waitFor(() -> fab().popup != null && fab().popup.animator != null);
        return fab().popup.animator;
    }

    /** A tap on the ball (down and up in place) opens the user centre or a notice. */
    static UserCenterDialog tap(FloatingBall ball) throws InterruptedException {
        // A down and an up at one point with no move between them make a tap, not a drag, and each
        // touch idles the looper so the dialog is shown before dialog() looks.
        touch(ball, MotionEvent.ACTION_DOWN, 5, 5);
        touch(ball, MotionEvent.ACTION_UP, 5, 5);
        return dialog(UserCenterDialog.class);
    }

    static void touch(View view, int action, int x, int y) {
        view.dispatchTouchEvent(motion(action, x, y));
        // Idling after each event runs the work the event posted before the next event arrives.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MotionEvent motion(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, with no meta state; the tests do not rely
        // on any time passing between events.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    static WebView page(UserCenterDialog dialog) {
        return dialog.findViewById(id("thee_native_webview"));
    }

    static UserCenterJsInterface api(UserCenterDialog dialog) {
        // The shadow keeps each object added through addJavascriptInterface under its name; this
        // one is bound as fabNativeApi.
        return (UserCenterJsInterface) shadowOf(page(dialog)).getJavascriptInterface("fabNativeApi");
    }

    /**
     * True once any stats/click request carries the named event; callers wrap it in waitFor
     * because the reports are sent off the test thread.
     */
    boolean event(String name) {
        for (BackendServer.Request request : server.requests("stats/click")) {
            if (name.equals(request.param("event"))) {
                return true;
            }
        }
        return false;
    }
}
