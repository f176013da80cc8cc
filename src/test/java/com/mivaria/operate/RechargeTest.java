/*
 * Drives recharge end to end in Robolectric, from the example game's recharge button or
 * TheeOperate.recharge through PayDialog to the game's callback. The tests act as the pay page:
 * they call the payNativeApi bridge that PayDialog's WebView registers, then read the javascript:
 * URL the SDK loads back through the WebView's shadow. Each test resets PayTask, calls the
 * inherited start(true) and logs in with its own number. openPay must run before pay, lastJs or
 * api, because it fills the page and api fields those read. Results are checked in the game's log,
 * and orders and fetch requests are checked on the server's pay routes.
 */
package com.mivaria.operate;

import static com.mivaria.operate.LoginTest.clickId;
import static com.mivaria.operate.LoginTest.dialog;
import static com.mivaria.operate.LoginTest.id;
import static com.mivaria.operate.LoginTest.idle;
import static com.mivaria.operate.LoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOrder;
import com.mivaria.operate.example.ExampleGameActivity;
import com.mivaria.operate.extension.index.UserCenterDialog;
import com.mivaria.operate.recharge.PayDialog;
import com.mivaria.operate.stubs.backend.PayRoutes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/**
 * TheeOperate.recharge from the example game through the pay dialog, its channels and the
 * order check, against the backend stand-in's pay service. The Alipay stand-in answers "not paid"
 * unless a test sets it to paid.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest extends OkrTestBase {
    /**
     * The pay dialog's WebView and its bridge object; openPay replaces both each time it runs.
     */
    WebView page;
    PayDialog.PayNativeApi api;

    @Before
    public void setUp() throws Exception {
        // Both are statics on PayTask, so an earlier test's paid status or recorded orders would
        // otherwise carry into this one; the status goes back to the default answer that leaves an
        // order unpaid.
        PayTask.resultStatus = "6001";
        PayTask.orders.clear();
        start(true);
    }

    @Test
    public void refusedBeforeInitBeforeLoginAndForOrdersTheCodeRefuses() throws Exception {
        // Pressed before any login, recharge is refused with code 3 and the login message.
        click("recharge");
        assertEquals("recharge: false 3 Please log in before paying.", log());
        login("13900000001");
        // The mark is 34 characters, two past the 1 to 32 range the message states, so it is
        // refused with code 3.
        TheeOperate.recharge(game, new TheeOrder(6, "m123456789012345678901234567890123", "gems"),
                (success, code, message) -> game.show("recharge", success, code, message));
        assertEquals("recharge: false 3 The order mark must be 1 to 32 characters.", log());

        openPay();
        // Calling the bridge directly with 60000, above the 50000 limit, ends in a toast and
        // creates no server order.
        api.pay("{\"money\":60000,\"goods\":\"gems\",\"channel\":\"77\"}", "onPayResult", "onInquiryResult");
        idle(1);
        assertEquals("The amount is over the limit of 50000.", ShadowToast.getTextOfLatestToast());
        assertTrue(server.pay.orders.isEmpty());
        api.dismiss();
        idle(1);

        // With the server stopped, a new game activity's init cannot finish, and recharge pressed
        // meanwhile is refused with code 6.
        server.stop();
        ExampleGameActivity offline = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        offline.getWindow().getDecorView().findViewWithTag("recharge").performClick();
        assertTrue(offline.log.getText().toString().startsWith("recharge: false 6 "));
        // Ends the failed init (its retry dialog) so that the next test can init again.
        waitFor(() -> offline.log.getText().toString().startsWith("init:") || ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(id("thee_id_tv_negative")) != null);
        clickId(ShadowDialog.getLatestDialog(), "thee_id_tv_negative");
    }

    @Test
    public void alipayCreatesTheOrderCallsPayTaskAndTheResultReachesPageAndGame() throws Exception {
        login("13900000002");
        openPay();
        // The pay page URL is the server's base URL plus pages/pay.html.
        assertEquals(server.baseUrl() + "pages/pay.html", shadowOf(page).getLastLoadedUrl());
        // This channel reaches PayTask, as the check on PayTask.orders below shows.
        pay("77");
        waitFor(() -> lastJs().startsWith("javascript:onPayResult("));
        // Takes the first order on the server as the one this payment created.
        PayRoutes.Order order = server.pay.orders.values().iterator().next();
        // The string given to PayTask begins with the server order id, followed by the money 6
        // written as 6.0.
        assertTrue(PayTask.orders.get(0).startsWith("out_trade_no=" + order.id + "&total_amount=6.0"));
        // With the unpaid answer, the page gets onPayResult with code 1 and the order id.
        assertTrue(lastJs().contains("\"code\":1") && lastJs().contains(order.id));

        // The game gets its result only when the dialog is dismissed; the unpaid order is then
        // cancelled asynchronously, so the test waits for it.
        api.dismiss();
        idle(1);
        assertEquals("recharge: false 1 The payment was cancelled.", log());
        waitFor(() -> order.cancelled);
    }

    @Test
    public void paidPaymentNotifiesTheUserCentreOnce() throws Exception {
        // Sets the PayTask status that this test expects to end with a paid order.
        PayTask.resultStatus = "9000";
        login("13900000003");
        openPay();
        pay("77");
        waitFor(() -> lastJs().startsWith("javascript:onPayResult("));
        api.dismiss();
        idle(1);
        assertEquals("recharge: true 0 The order is paid.", log());
        // A paid recharge sets the controller's notified flag, and opening the user centre uses it
        // up.
        assertTrue(RechargeController.getInstance().isNotified());

        String url = AppComponents.getInstance().getConfig().assist.enterUrl;
        AppComponents.getInstance().getFabController().showUserCenter(url);
        UserCenterDialog centre = dialog(UserCenterDialog.class);
        WebView centrePage = centre.findViewById(id("thee_native_webview"));
        // The user centre page is told of the recharge by a fabJsApi.onRecharge call; the flag is
        // cleared afterwards, so the notice happens once.
        waitFor(() -> "javascript:fabJsApi.onRecharge()".equals(shadowOf(centrePage).getLastLoadedUrl()));
        assertFalse(RechargeController.getInstance().isNotified());
    }

    @Test
    public void wechatH5WithoutWeChatAnswersNotInstalled() throws Exception {
        login("13900000004");
        openPay();
        // No WeChat package is installed in the Robolectric package manager, so wechat_h5 answers
        // code 3.
        pay("wechat_h5");
        waitFor(() -> lastJs().startsWith("javascript:onPayResult("));
        assertTrue(lastJs().contains("\"code\":3") && lastJs().contains("WeChat is not installed."));
        api.dismiss();
        idle(1);
        assertEquals("recharge: false 3 WeChat is not installed.", log());
        // The order created before the install check is still cancelled after the dismiss.
        waitFor(() -> server.pay.orders.values().iterator().next().cancelled);
    }

    @Test
    public void processingPollsTheOrderUntilPaidAndLogoutAbortsAPayment() throws Exception {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        login("13900000005");
        openPay();
        pay("wechat_h5");
        waitFor(() -> lastJs().startsWith("javascript:onPayResult("));
        assertTrue(lastJs().contains("\"code\":2"));
        PayRoutes.Order order = server.pay.orders.values().iterator().next();
        // The intent's data carries the server order id as prepayid.
        assertTrue(shadowOf(game).getNextStartedActivity().getDataString().startsWith("weixin://wap/pay?prepayid=" + order.id));

        // The pause and resume lead to order inquiries; after three fetchOrder requests the page
        // gets onInquiryResult, still code 2 while the order is unpaid.
        controller.pause().resume();
        pollUntil(() -> lastJs().startsWith("javascript:onInquiryResult("));
        assertEquals(3, server.requests("sdk/pay-fetchOrder").size());
        assertTrue(lastJs().contains("\"code\":2"));

        // After the server marks the order paid, another pause and resume makes a fourth fetch,
        // which returns code 0.
        server.pay.markPaid(order.id);
        controller.pause().resume();
        pollUntil(() -> server.requests("sdk/pay-fetchOrder").size() == 4 && lastJs().contains("\"code\":0"));
        api.dismiss();
        idle(1);
        assertEquals("recharge: true 0 The order is paid.", log());

        StringBuilder result = new StringBuilder();
        // The callback passed here records the result, so this abort is checked without the game
        // log.
        TheeOperate.recharge(game, new TheeOrder(6, "abort-1", "gems"), (success, code, message) -> result.append(code).append(' ').append(message));
        dialog(PayDialog.class);
        // Logging out while the pay dialog is open ends that payment with code 5.
        click("logout");
        assertEquals("5 The payment was stopped because the login changed.", result.toString());
    }

    /**
     * Uses the game's recharge button, so it needs a login first; page and api then point at the
     * newly shown dialog.
     */
    void openPay() throws Exception {
        click("recharge");
        PayDialog dialog = dialog(PayDialog.class);
        page = dialog.findViewById(id("thee_native_webview"));
        api = (PayDialog.PayNativeApi) shadowOf(page).getJavascriptInterface("payNativeApi");
    }

    /** What the page's pay buttons do. */
    void pay(String channel) {
        // Sends money 6 and the given channel, and names onPayResult and onInquiryResult as the
        // page functions the SDK calls back.
        api.pay("{\"money\":6,\"goods\":\"60 gems\",\"channel\":\"" + channel + "\"}", "onPayResult", "onInquiryResult");
        idle(0);
    }

    String lastJs() {
        // String.valueOf turns a missing URL into "null", so startsWith checks on it return false
        // instead of throwing before anything loads.
        return String.valueOf(shadowOf(page).getLastLoadedUrl());
    }

    /** PayInquiry checks every 2 s on the main looper while its request runs on a worker. */
    static void pollUntil(BooleanSupplier condition) throws Exception {
        // At most 100 rounds of a real 50 ms sleep and an idle pass, about 5 s, which lets the
        // worker request finish and covers two 2 s inquiry intervals; the final assert reports a
        // timeout.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(1);
        }
        assertTrue(condition.getAsBoolean());
    }
}
