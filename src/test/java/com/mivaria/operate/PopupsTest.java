/*
 * Exercises the SDK's popups end to end under Robolectric: the quit dialog reached through
 * shouldQuitGame, upgrade dialogs during init, the maintenance notice, startup ads after login,
 * and each ActionLauncher action type. Each test queues content through the backend server's popup
 * or config routes and builds the example game. It then waits on the game's log text, shown
 * toasts, started intents or the DownloadManager shadow. setUp prepares the server and process
 * state itself instead of calling the base start(). tearDown dismisses leftover dialogs and sets
 * SdkStartup back to idle, and the base class's @After still stops the server.
 */
package com.mivaria.operate;

import static com.mivaria.operate.LoginTest.clickId;
import static com.mivaria.operate.LoginTest.dialog;
import static com.mivaria.operate.LoginTest.text;
import static com.mivaria.operate.LoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.HtmlFullScreenDialog;
import com.mivaria.operate.component.web.BasicJsInterface;
import com.mivaria.operate.example.ExampleGameActivity;
import com.mivaria.operate.extension.index.UserCenterDialog;
import com.mivaria.operate.main.ExitDialog;
import com.mivaria.operate.main.QuitGame;
import com.mivaria.operate.main.initialize.MaintainDialog;
import com.mivaria.operate.stubs.backend.BackendServer;
import com.mivaria.operate.stubs.backend.PopupRoutes;
import com.mivaria.operate.support.app.ConfirmDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** Quit dialog, upgrade, maintenance notice, startup ad and the action launcher. */
@RunWith(RobolectricTestRunner.class)
public class PopupsTest extends OkrTestBase {

    /**
     * No new-user hook is set here; only loginAsAnAdult adds one, when a test needs a login. The
     * SDK's static options and context are cleared, so the game's init runs as in a fresh process.
     */
    @Before
    public void setUp() throws Exception {
        server = new BackendServer();
        LoginTest.startServer(server);
        OperateSdk.options = null;
        OperateSdk.appContext = null;
        LoginTest.freshProcess();
        // The quit popup is cached for the process, and its guard lives until the dialog closes.
        for (String name : new String[]{"model", "show"}) {
            // QuitGame keeps its popup in static fields named "model" and "show", reached by
            // reflection. model is set back to null and show to false, so an earlier test's popup
            // and open-dialog guard do not leak into this one.
            Field field = QuitGame.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("show") ? false : null);
        }
        // On Wi-Fi, so downloads start without the mobile-data warning.
        Context context = RuntimeEnvironment.getApplication();
        // The Wi-Fi NetworkInfo is connected, available and marked as the active network on the
        // ConnectivityManager shadow.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    }

    @After
    public void tearDown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        // A test that ends with init still waiting (on a dialog) must not make the next init refuse.
        SdkStartup.state = SdkStartup.STATE_IDLE;
    }

    // ---- 1. shouldQuitGame → game-exitPopup → ExitDialog ----

    @Test
    public void quitDialogCloseKeepsTheGame() throws Exception {
        // The dialog is opened only after init has completed with the exit popup queued.
        Dialog dialog = openQuitDialog();
        // Closing with the X tells the game's callback false and dismisses the dialog.
        clickId(dialog, "thee_ope_quit_dialog_iv_close");
        assertEquals("shouldQuitGame: false", log());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void quitButtonReportsQuitBeforeDestroyEndsTheProcess() throws Exception {
        startQuitGame();
        // The flag starts true, so the assertion also fails if the callback never runs.
        boolean[] killedBeforeQuit = {true};
        // killedBeforeQuit ends false only if the callback receives lastChance true while the
        // process is still alive. The callback itself finishes the game; the kill follows
        // afterwards, as the wait below shows.
        TheeOperate.shouldQuitGame(game, lastChance -> {
            killedBeforeQuit[0] = !lastChance || ShadowProcess.wasKilled(Process.myPid());
            game.finish();
        });
        // The exit popup was queued with the "kill_process" type, and in this dialog the negative
        // button is the quit button.
        clickId(dialog(ExitDialog.class), "thee_id_tv_negative");
        waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(killedBeforeQuit[0]);
        assertTrue(game.isFinishing());
    }

    @Test
    public void quitDialogBannerAndOtherButtonRunTheirActions() throws Exception {
        Dialog dialog = openQuitDialog();
        // The banner runs the popup's toast action but leaves the dialog open.
        clickId(dialog, "thee_ope_quit_dialog_NetIv");
        waitFor(() -> ShadowToast.showedToast("Visit the store"));
        assertTrue(dialog.isShowing());
        // Toasts are cleared, so the next wait can only pass on a toast shown by the positive
        // button.
        ShadowToast.reset();
        // The positive button runs the same toast action, and the game is told shouldQuitGame
        // false.
        clickId(dialog, "thee_id_tv_positive");
        waitFor(() -> ShadowToast.showedToast("Visit the store"));
        assertEquals("shouldQuitGame: false", log());
    }

    private Dialog openQuitDialog() throws Exception {
        startQuitGame();
        click("shouldQuitGame");
        return dialog(ExitDialog.class);
    }

    private void startQuitGame() throws Exception {
        // The exit popup must be queued before the game's init fetches it. Its toast action is
        // what both the banner and the positive button run.
        server.popups.offerExitPopup("kill_process", "3387APP", toast("Visit the store"));
        startGame();
        waitFor(() -> log().startsWith("init: true"));
    }

    // ---- 2. upgrade during init ----

    @Test
    public void inAppUpdateDownloadsChecksAndInstallsTheApk() throws Exception {
        // The returned object holds the queued update, including the download url checked below.
        JSONObject update = server.popups.offerUpdate(2, false, 0);
        startGame();
        Dialog dialog = dialog(UpgradeDialog.class);
        // Init stays unreported while the upgrade dialog is open.
        assertFalse(log().startsWith("init"));
        clickId(dialog, "thee_id_tv_positive");
        // Positive starts the download. Once the file passes its check, an ACTION_VIEW intent with
        // the APK MIME type and a content URI is started, and the progress bar stands at 100.
        Intent install = waitForStartedActivity(Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(100, ((ProgressBar) dialog.findViewById(ResUtil.getIdResId("thee_ope_upd_progress"))).getProgress());
        assertEquals("content", install.getData().getScheme());
        // The download url is cut to the server-relative path its request log is keyed by, and
        // exactly one fetch must have reached the server.
        assertEquals(1, server.requests(update.getString("url").substring(server.baseUrl().length())).size());
        // Negative closes the dialog and lets init finish.
        clickId(dialog, "thee_id_tv_negative");
        waitFor(() -> log().startsWith("init: true"));
    }

    @Test
    public void corruptDownloadOffersRetry() throws Exception {
        // An md5 that does not match the served file fails the check: the parameter-error toast
        // shows and the positive button's text turns to Retry.
        server.popups.offerUpdate(3, false, 0).put("md5", "0123456789abcdef0123456789abcdef");
        startGame();
        Dialog dialog = dialog(UpgradeDialog.class);
        clickId(dialog, "thee_id_tv_positive");
        waitFor(() -> ShadowToast.showedToast(ResUtil.getStringByName("thee_download_error_parameter")));
        assertEquals(ResUtil.getStringByName("thee_action_retry"), text(dialog, "thee_id_tv_positive"));
    }

    @Test
    public void forcedUpdateLeavesOnlyByDoubleBack() throws Exception {
        server.popups.offerUpdate(4, true, 0);
        startGame();
        Dialog dialog = dialog(UpgradeDialog.class);
        // A forced update has no negative button at all.
        assertEquals(null, dialog.findViewById(ResUtil.getIdResId("thee_id_tv_negative")));
        // The first back press leaves the dialog showing; the second closes it and kills the
        // process.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void storeUpdateWithoutStoreShowsTheDownloadDialog() throws Exception {
        server.popups.offerUpdate(5, false, 2);
        startGame();
        Dialog dialog = dialog(UpgradeDialogs.ExternalUpdateDialog.class);
        // With nothing installed that handles the store route, the positive button leads to the
        // download dialog. That dialog's positive button enqueues the store APK with the
        // DownloadManager.
        clickId(dialog, "thee_id_tv_positive");
        Dialog download = dialog(UpdateDownloadDialog.class);
        clickId(download, "thee_id_tv_positive");
        assertEquals(server.baseUrl() + "files/vending.apk", enqueuedDownload(server.baseUrl() + "files/vending.apk"));
        // Closing the update dialog afterwards still lets init finish.
        clickId(dialog, "thee_id_tv_negative");
        waitFor(() -> log().startsWith("init: true"));
    }

    @Test
    public void storeUpdateWithTheStoreOpensTheGamePage() throws Exception {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.ssbq.vending";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        // A package is installed, and its router activity is registered for ACTION_ROUTE with the
        // default category, so an implicit route intent resolves to it.
        ComponentName router = new ComponentName(store.packageName, "com.ssbq.vending.Router");
        IntentFilter filter = new IntentFilter(VendingAppRouter.ACTION_ROUTE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(store);
        packages.addActivityIfNotPresent(router);
        packages.addIntentFilterForActivity(router, filter);
        server.popups.offerUpdate(6, false, 2);
        startGame();
        clickId(dialog(UpgradeDialogs.UpgradeDialog.class), "thee_id_tv_positive");
        Intent route = waitForStartedActivity(VendingAppRouter.ACTION_ROUTE);
        // The route intent's "data" extra is JSON naming the game detail route and, in its params,
        // the game's id.
        assertEquals("game/detail", new JSONObject(route.getStringExtra("data")).getString("router"));
        assertEquals("example-game", new JSONObject(route.getStringExtra("data")).getJSONObject("params").getString("id"));
    }

    @Test
    public void storeUpdateSendsNoUserDataToAnotherAppThatTakesTheRouteAction() throws Exception {
        // The route action is handled here only by an activity of a different package, with no
        // package installed for it.
        ComponentName other = new ComponentName("com.example.other", "com.example.other.Router");
        IntentFilter filter = new IntentFilter(VendingAppRouter.ACTION_ROUTE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(other);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(other, filter);
        server.popups.offerUpdate(5, false, 2);
        startGame();
        clickId(dialog(UpgradeDialogs.ExternalUpdateDialog.class), "thee_id_tv_positive");
        dialog(UpdateDownloadDialog.class);
        // The SDK falls back to the download dialog and starts no activity, so nothing reaches the
        // other app.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    // ---- 3. maintenance notice ----

    @Test
    public void maintenanceNoticeHoldsTheSessionUntilClosed() throws Exception {
        // The config override marks maintenance on and the notice as cancelable; init waits while
        // the notice shows.
        server.config.overrides.put("maintain", new JSONObject().put("state", 1).put("title", "Maintenance")
                .put("content", "Back at noon").put("cancelable", 1));
        startGame();
        Dialog dialog = dialog(MaintainDialog.class);
        // Two seconds of main-looper time pass, and init still has not reported.
        idle(2000);
        assertFalse(log().startsWith("init"));
        clickId(dialog, "thee_ope_id_iv_maintain_close");
        waitFor(() -> log().startsWith("init: true"));
    }

    // ---- 4. startup ad after login ----

    @Test
    public void startupAdsShowAfterLoginRunTheirActionsThenTheNextPopup() throws Exception {
        // Two ads are queued, each with its own toast action, so the test can tell which ad's
        // action ran.
        server.popups.addStartupAd("1", toast("Ad tapped"));
        server.popups.addStartupAd("2", toast("Second ad tapped"));
        boolean[] next = {false};
        // The pending UI task marks whatever popup comes next; it must run only after the last ad
        // closes.
        UiController.getInstance().pending.add(() -> next[0] = true);
        startGame();
        // Login waits until both ads are listed and both images are cached, so the ads are ready
        // when login completes.
        waitFor(() -> log().startsWith("init: true") && StartupAdManager.ads.size() == 2
                && StartupAdManager.helper.getBitmap(StartupAdManager.ads.get(1).localPath) != null
                && StartupAdManager.helper.getBitmap(StartupAdManager.ads.get(0).localPath) != null);
        loginAsAnAdult("13800000007");
        Dialog ad = dialog(ExitPopupDialog.class);
        assertTrue(log().startsWith("login: true"));
        View picture = ad.findViewById(ResUtil.getIdResId("thee_ope_special_shaped_iv_pic"));
        // A tap is a single ACTION_DOWN at (1,1) on the picture, which runs the showing ad's
        // action.
        picture.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        waitFor(() -> ShadowToast.showedToast("Ad tapped"));
        // Closing the first ad moves to the second in the same dialog, which stays showing.
        clickId(ad, "thee_ope_special_shaped_iv_close");
        assertTrue(ad.isShowing());
        picture.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        waitFor(() -> ShadowToast.showedToast("Second ad tapped"));
        clickId(ad, "thee_ope_special_shaped_iv_close");
        // After the second close, the pending task runs and the dialog is gone.
        waitFor(() -> next[0]);
        assertFalse(ad.isShowing());
    }

    @Test
    public void aStartupAdWithoutAnActionShowsAndCloses() throws Exception {
        // An ad with no action still shows after login and closes on its close button.
        server.popups.addStartupAd("1", null);
        startGame();
        waitFor(() -> log().startsWith("init: true") && StartupAdManager.ads.size() == 1
                && StartupAdManager.helper.getBitmap(StartupAdManager.ads.get(0).localPath) != null);
        loginAsAnAdult("13800000008");
        Dialog ad = dialog(ExitPopupDialog.class);
        clickId(ad, "thee_ope_special_shaped_iv_close");
        assertFalse(ad.isShowing());
    }

    // ---- 5. ActionLauncher ----

    @Test
    public void actionLauncherRunsEachType() throws Exception {
        startGame();
        waitFor(() -> log().startsWith("init: true"));
        // A toast action is sent as a JSON string through the web interface's performAction, as a
        // page would send it.
        new BasicJsInterface(game, null).performAction(toast("Hello").toString());
        waitFor(() -> ShadowToast.showedToast("Hello"));
        // Later actions are parsed into ActionInfo and started directly through launch().
        launch(PopupRoutes.action("outer_link", new JSONObject().put("url", "https://example.org/news")));
        assertEquals("https://example.org/news", waitForStartedActivity(Intent.ACTION_VIEW).getDataString());
        launch(PopupRoutes.action("inner_link", new JSONObject().put("url", server.baseUrl() + "pages/a.html")
                .put("title", "A").put("orientation", "follow_game")));
        dialog(HtmlFullScreenDialog.class).dismiss();
        launch(PopupRoutes.action("sdk", new JSONObject().put("url", server.baseUrl() + "pages/user-center.html")));
        dialog(UserCenterDialog.class).dismiss();
        launch(PopupRoutes.action("popup", new JSONObject().put("title", "Notice").put("prompt", "Hi")
                .put("positive_text", "OK").put("negative_text", "No")));
        dialog(ConfirmDialog.class).dismiss();
        // The app action carries a toast fallback. With no activity for its action the fallback
        // toast shows; after one is registered, the same action starts it with a uid extra.
        JSONObject app = PopupRoutes.action("app", new JSONObject().put("action", "com.example.OPEN").put("package", "com.example.app"))
                .put("fallback_type", "toast").put("fallback_args", new JSONObject().put("prompt", "No such app"));
        launch(app);
        waitFor(() -> ShadowToast.showedToast("No such app"));
        ComponentName target = new ComponentName("com.example.app", "com.example.app.Main");
        IntentFilter filter = new IntentFilter("com.example.OPEN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(target);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(target, filter);
        launch(app);
        assertTrue(waitForStartedActivity("com.example.OPEN").hasExtra("uid"));
        // When neither the action nor its app fallback resolves, nothing is started.
        launch(PopupRoutes.action("app", new JSONObject().put("action", "com.example.NONE"))
                .put("fallback_type", "app").put("fallback_args", new JSONObject().put("action", "com.example.ALSO_NONE")));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        launch(PopupRoutes.action("download", new JSONObject().put("url", server.baseUrl() + "files/vending.apk")
                .put("title", "Get the store").put("prompt", "Download it?").put("positive_text", "Download").put("negative_text", "No")));
        // The download action goes through the same download dialog as the store update and
        // enqueues the file.
        clickId(dialog(UpdateDownloadDialog.class), "thee_id_tv_positive");
        assertEquals(server.baseUrl() + "files/vending.apk", enqueuedDownload(server.baseUrl() + "files/vending.apk"));
    }

    // ---- helpers ----

    private static JSONObject toast(String prompt) throws Exception {
        // Builds a toast action carrying the given prompt.
        return PopupRoutes.action("toast", new JSONObject().put("prompt", prompt));
    }

    /** Logs in on the SMS tab as a new, verified adult, so no anti-addiction popup comes first. */
    private void loginAsAnAdult(String phone) throws Exception {
        // The hook runs for each account the server creates, marking it as a verified adult.
        server.accounts.onNewUser = user -> {
            server.anti.player(user.uid).idcardStatus = 1;
            server.anti.player(user.uid).adult = true;
        };
        // Saving false under the username-login key makes the login dialog open on the SMS tab
        // that submitLogin fills in.
        EncryptedPrefs.saveBoolean(AccountLoginDialog.KEY_USERNAME_LOGIN, false);
        submitLogin(phone);
    }

    /**
     * Finds the download task for the url through DownloadManagerHelper, then reads the URI of the
     * request enqueued under its id from the DownloadManager shadow. Callers compare that URI with
     * the url they expect.
     */
    static String enqueuedDownload(String url) {
        DownloadManager manager = (DownloadManager) OperateSdk.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);
        return shadowOf(shadowOf(manager).getRequest(DownloadManagerHelper.getOrCreateTask(url).downloadId)).getUri().toString();
    }

    /**
     * Parses the JSON into ActionInfo, starts it from the game activity, then runs the main
     * looper's due work so the result can be checked at once.
     */
    private void launch(JSONObject action) {
        ActionLauncher.ActionInfo info = new ActionLauncher.ActionInfo();
        info.parse(action);
        ActionLauncher.startAction(game, info);
        idle(0);
    }

    /**
     * Builds and sets up a new game activity; the tests then wait for the init report in its log.
     */
    private void startGame() {
        game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by the given time and runs the tasks due by then; 0
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Drains the started intents until one has the given action. Intents with other actions are
     * consumed and dropped, and the one-element array carries the match out of the lambda.
     */
    private static Intent waitForStartedActivity(String action) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] found = {null};
        waitFor(() -> {
            Intent intent;
            while (found[0] == null && (intent = shadowOf(app).getNextStartedActivity()) != null) {
                found[0] = action.equals(intent.getAction()) ? intent : null;
            }
            return found[0] != null;
        });
        return found[0];
    }
}
