/*
 * Exercises the SDK's OperateActivity pages and web dialogs from the example game: links in the
 * maintenance notice, the basicNativeApi, feedback and customer service bridges, WebView load and
 * certificate errors, and the inner-link dialog. One BackendServer serves the whole class; it is
 * created on first use and stopped in stop. Before each test the request queue is rebuilt and the
 * maintain and is_54kf settings are removed. Most tests start the game, wait for init, then reach
 * a help page through openHelp. page builds the OperateActivity from the intent that was started,
 * and the helpers read the WebView's shadow for the last loaded URL and the bridges.
 */
package com.mivaria.operate;

import static com.mivaria.operate.LoginTest.dialog;
import static com.mivaria.operate.LoginTest.id;
import static com.mivaria.operate.LoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.component.HtmlFullScreenDialog;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.component.web.BasicJsInterface;
import com.mivaria.operate.example.ExampleGameActivity;
import com.mivaria.operate.extension.ics.CustomerServiceFragment54;
import com.mivaria.operate.extension.ics.FeedbackFragment;
import com.mivaria.operate.main.initialize.MaintainDialog;
import com.mivaria.operate.stubs.backend.BackendServer;
import com.mivaria.operate.support.app.HtmlFragment;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

/**
 * The SDK's Activity, its web pages and their JS bridges, from the example game against the
 * backend stand-in. A WebView runs no script here, so the test plays the page: it calls the bridge
 * object the SDK registered and reads the javascript: URL the SDK loads back.
 */
@RunWith(RobolectricTestRunner.class)
public class WebTest {
    /**
     * Null means the next start must create the server; stop sets it back to null after the class.
     */
    static BackendServer server;
    /**
     * The value startServer returned, put in front of page paths in the assertions.
     */
    static String base;
    /**
     * Set by startGame or by the maintenance test; openHelp and later taps need it.
     */
    ExampleGameActivity game;

    /** One stand-in for the class, its settings reset for each test. */
    @Before
    public void start() throws Exception {
        if (server == null) {
            server = new BackendServer();
            base = LoginTest.startServer(server);
        }
        // Volley holds back a request while an identical one is in flight, and the end of a test
        // drops the delivery that would finish it: every test gets a fresh queue.
        RequestHelper.queue = null;
        RequestHelper.init(RuntimeEnvironment.getApplication());
        // Removing these keeps one test's maintenance notice or 54 service setting out of the next
        // test's init.
        server.config.overrides.remove("maintain");
        server.config.customer.remove("is_54kf");
    }

    @AfterClass
    public static void stop() {
        server.stop();
        server = null;
    }

    @Test
    public void linkInADialogOpensItsPageAndCopyLinkCopies() throws Exception {
        // The maintain override makes init show MaintainDialog, whose content holds two anchors:
        // one to a server page and one with the copy: scheme.
        server.config.overrides.put("maintain", new JSONObject().put("state", 1).put("cancelable", 1)
                .put("content", "See<a href='" + base + "pages/link.html'>notice</a>or<a href='copy:MT-2041'>copy</a>"));
        game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        MaintainDialog notice = dialog(MaintainDialog.class);
        AlignTextView text = notice.findViewById(id("thee_ope_id_tv_maintain_dialog_content"));

        // Tapping the copy: link copies the text after the scheme and shows Copied.
        tapLink(text, "copy:MT-2041");
        assertEquals("MT-2041", clipboard());
        assertEquals("Copied.", ShadowToast.getTextOfLatestToast());

        tapLink(text, base + "pages/link.html");
        // A page link opens an OperateActivity whose HtmlFragment loads that URL.
        HtmlFragment page = page(game, HtmlFragment.class);
        assertEquals(base + "pages/link.html", loaded(page));
        // init goes on once the notice is closed
        notice.dismiss();
        waitFor(() -> game.log.getText().toString().startsWith("init:"));
    }

    @Test
    public void basicNativeApiAnswersPageInfoAndRequestData() throws Exception {
        startGame();
        HtmlFragment page = openHelp();
        BasicJsInterface api = bridge(page, "basicNativeApi");

        // The device field inside sdk()'s JSON is itself a JSON string, so it is parsed twice.
        assertEquals("example-game", new JSONObject(new JSONObject(api.sdk()).getString("device")).getString("GAME_KEY"));
        assertEquals("Example game", new JSONObject(api.game()).getString("gameName"));
        assertEquals("example-client", new JSONObject(api.game()).getString("clientId"));
        assertEquals(Build.MODEL, new JSONObject(api.device()).getString("model"));

        // A post requestData sends the params to the server, and the SDK then calls the page
        // function named by successFuncName with the response.
        api.requestData(new JSONObject().put("url", "web/notes").put("method", "post")
                .put("params", new JSONObject().put("text", "hello")).put("successFuncName", "saved")
                .put("failFuncName", "failed").toString());
        JSONObject answer = new JSONObject(waitForCall(page, "saved"));
        // The server answers with a result array whose first entry echoes the posted text.
        assertEquals("hello", answer.getJSONArray("result").getJSONObject(0).getString("text"));
        assertEquals("hello", server.requests("web/notes").get(0).param("text"));

        // With no method given, the request goes out as GET; this path ends in the failFuncName
        // call.
        api.requestData(new JSONObject().put("url", "web/missing").put("successFuncName", "listed")
                .put("failFuncName", "failed").toString());
        waitForCall(page, "failed");
        assertEquals("GET", server.requests("web/missing").get(0).method);

        api.copyText("ticket-7");
        assertEquals("ticket-7", clipboard());
        api.toast("saved");
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
        // kickOut shows its message as a toast, as toast does.
        api.kickOut("Signed in elsewhere");
        assertEquals("Signed in elsewhere", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpOpensFeedbackWhoseBridgeSetsTheTitleAndCloses() throws Exception {
        startGame();
        HtmlFragment page = openHelp();
        // The help button opens a FeedbackFragment that loads the customer page URL from the
        // config.
        assertTrue(page instanceof FeedbackFragment);
        assertEquals(base + "pages/customer.html", loaded(page));

        // The feedback bridge's methods are called by name through reflection.
        Object feedback = bridge(page, "feedbackNativeApi");
        feedback.getClass().getMethod("refreshNavigation", String.class).invoke(feedback, "Feedback");
        // Idling runs the title change and the close before the checks.
        idle();
        assertEquals("Feedback", ((TextView) page.getView().findViewById(id("thee_nav_title"))).getText().toString());
        feedback.getClass().getMethod("closeWindow").invoke(feedback);
        idle();
        assertTrue(page.getActivity().isFinishing());
    }

    @Test
    public void serviceClickOpens54CustomerServiceWhoseLinksLeaveTheSdk() throws Exception {
        // With is_54kf set to "1", CustomerServiceEntry enables 54 service, and the test waits for
        // that before opening help.
        server.config.customer.put("is_54kf", "1").put("title", "Service");
        startGame();
        waitFor(() -> CustomerServiceEntry.getInstance().getConfig().kf54Enabled);
        HtmlFragment help = openHelp();

        ((BasicJsInterface) bridge(help, "basicNativeApi")).serviceClick();
        HtmlFragment page = page(help.getActivity(), CustomerServiceFragment54.class);
        assertEquals(base + "pages/customer.html", loaded(page));

        Object service = bridge(page, "customerService");
        service.getClass().getMethod("browserByIntent", String.class).invoke(service, "example.com/faq");
        Intent view = shadowOf(page.getActivity()).getNextStartedActivity();
        assertEquals(Uri.parse("http://example.com/faq"), view.getData());

        // Back asks for confirmation; confirming loads the page's close call and then finishes the
        // activity.
        page.getActivity().onBackPressed();
        dialog(com.mivaria.operate.support.app.ConfirmDialog.class).findViewById(id("thee_id_tv_positive")).performClick();
        idle();
        assertEquals("javascript:window.IM.SDKServer.closeByWindow()", shadowOf(nativeView(page)).getLastLoadedUrl());
        assertTrue(page.getActivity().isFinishing());
    }

    @Test
    public void failedLoadShowsTheErrorViewAndRetryReloads() throws Exception {
        startGame();
        HtmlFragment page = openHelp();
        WebView web = nativeView(page);

        // A main-frame load error hides the WebView and shows the error container.
        shadowOf(web).getWebViewClient().onReceivedError(web, request(base + "pages/customer.html"), error("net::ERR_CONNECTION_REFUSED"));
        View errorView = page.getView().findViewById(id("thee_webview_error_view_container"));
        assertEquals(View.VISIBLE, errorView.getVisibility());
        assertEquals(View.GONE, page.webView.getVisibility());

        // Tapping the error container hides it and loads the failed page's URL again.
        errorView.performClick();
        idle();
        assertEquals(View.GONE, errorView.getVisibility());
        assertEquals(base + "pages/customer.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void failedSubResourceKeepsThePageAndHidesTheErrorView() throws Exception {
        startGame();
        HtmlFragment page = openHelp();
        WebView web = nativeView(page);

        // An error on a request that is not for the main frame leaves the page shown.
        shadowOf(web).getWebViewClient().onReceivedError(web, request(base + "pages/logo.png", false), error("net::ERR_CONNECTION_REFUSED"));
        // The error view is a stub inflated on the first shown error.
        assertNull(page.errorView);
        assertEquals(View.VISIBLE, page.webView.getVisibility());
        assertEquals(base + "pages/customer.html", loaded(page));
    }

    @Test
    public void certificateErrorAsksTheUserAndCancelStopsTheLoad() throws Exception {
        startGame();
        WebView web = nativeView(openHelp());
        StringBuilder answers = new StringBuilder();
        // The handler records which answer the SDK gives; the SslError argument is null.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.append("proceed");
            }

            @Override
            public void cancel() {
                answers.append("cancel");
            }
        }, null);
        // Nothing is answered until the user picks a button in the alert dialog.
        assertEquals("", answers.toString());
        // The negative button answers cancel.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("cancel", answers.toString());
    }

    @Test
    public void innerLinkActionShowsTheWebDialogWithItsPage() throws Exception {
        startGame();
        BasicJsInterface api = bridge(openHelp(), "basicNativeApi");

        // An inner_link action with url, title and orientation shows HtmlFullScreenDialog, loading
        // the url with the title in its navigation bar.
        api.performAction(new JSONObject().put("action_type", "inner_link").put("action_args", new JSONObject()
                .put("url", base + "pages/bridge.html").put("title", "Bridge").put("orientation", "follow_game")).toString());
        HtmlFullScreenDialog dialog = dialog(HtmlFullScreenDialog.class);
        assertEquals(base + "pages/bridge.html", shadowOf((WebView) dialog.findViewById(id("thee_native_webview"))).getLastLoadedUrl());
        assertEquals("Bridge", ((TextView) dialog.findViewById(id("thee_nav_title"))).getText().toString());
    }

    // ---- helpers ----

    void startGame() throws Exception {
        // Waits for init's callback so later taps run against an SDK that has finished init.
        game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        waitFor(() -> game.log.getText().toString().startsWith("init:"));
    }

    /** The login window's help button, as a player taps it. */
    HtmlFragment openHelp() throws Exception {
        // Taps login, accepts the policy dialog, then taps the account login dialog's help button,
        // idling between steps so each dialog is shown.
        game.getWindow().getDecorView().findViewWithTag("login").performClick();
        idle();
        dialog(PolicyPopups.PolicyDialog.class).findViewById(id("thee_id_tv_positive")).performClick();
        idle();
        dialog(AccountLoginDialog.class).findViewById(id("thee_ope_account_id_tv_help")).performClick();
        return page(game, HtmlFragment.class);
    }

    /** Starts the OperateActivity that {@code from} asked for and returns its page. */
    @SuppressWarnings("unchecked")
    static <T extends HtmlFragment> T page(Activity from, Class<T> type) throws Exception {
        // Idling lets the tap's startActivity be recorded; Robolectric does not launch it, so the
        // activity is built here from the recorded intent.
        idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(OperateActivity.class.getName(), intent.getComponent().getClassName());
        OperateActivity activity = Robolectric.buildActivity(OperateActivity.class, intent).setup().get();
        idle();
        // The fragment's type is checked before the unchecked cast below.
        Object page = activity.getSupportFragmentManager().findFragmentById(id("thee_ope_fragment_container"));
        assertTrue(type.isInstance(page));
        return (T) page;
    }

    static WebView nativeView(HtmlFragment page) {
        return page.getView().findViewById(id("thee_native_webview"));
    }

    static String loaded(HtmlFragment page) {
        return shadowOf(nativeView(page)).getLastLoadedUrl();
    }

    @SuppressWarnings("unchecked")
    static <T> T bridge(HtmlFragment page, String name) {
        // The cast is unchecked, so a wrong T fails with a ClassCastException where the caller
        // assigns the result.
        return (T) shadowOf(nativeView(page)).getJavascriptInterface(name);
    }

    /** Waits for the page function the SDK calls back and returns its argument. */
    static String waitForCall(HtmlFragment page, String function) throws Exception {
        // Returns the text after "javascript:function(" without the last character, the closing
        // parenthesis; for javascript:saved({"a":1}) it returns {"a":1}.
        waitFor(() -> String.valueOf(loaded(page)).startsWith("javascript:" + function + "("));
        String url = loaded(page);
        return url.substring(("javascript:" + function + "(").length(), url.length() - 1);
    }

    /** Draws the text, then taps the middle of the first character of the link. */
    static void tapLink(AlignTextView text, String link) {
        // Drawing gives the character cells their ranges; each size is at least 1 because
        // createBitmap rejects a zero width or height.
        text.draw(new Canvas(Bitmap.createBitmap(Math.max(1, text.getWidth()), Math.max(1, text.getHeight()), Bitmap.Config.ARGB_8888)));
        for (AlignTextView.CharCell cell : text.chars) {
            // Cells with no drawn range are skipped.
            if (link.equals(cell.link) && cell.xRange != null) {
                // The middle of the cell; for example, an x range of 10 to 20 gives x = 15.
                float x = (cell.xRange[0] + cell.xRange[1]) / 2;
                float y = (cell.yRange[0] + cell.yRange[1]) / 2;
                long now = SystemClock.uptimeMillis();
                // A down and an up at the same point and time make a tap.
                text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
                idle();
                return;
            }
        }
        // No drawn cell carries this link.
        throw new AssertionError("no link " + link);
    }

    static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the primary clip's first item, so it fails if nothing has been copied.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    static WebResourceRequest request(String url) {
        // Defaults to a main-frame request.
        return request(url, true);
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // A fixed GET request for the URL, with no redirect, no gesture and no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static WebResourceError error(String description) {
        return new WebResourceError() {
            public CharSequence getDescription() { return description; }
            // Every error built here reports WebViewClient.ERROR_CONNECT along with its
            // description.
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
        };
    }

    static void idle() {
        // Runs the tasks queued on the main looper, such as posted UI changes and dialog clicks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
