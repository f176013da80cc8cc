package com.mivaria.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Issue 7: quit dialog, upgrade, maintenance notice, startup ad and the action launcher. */
@RunWith(RobolectricTestRunner.class)
public class PopupsTest {
    private BackendServer server;
    private ExampleGameActivity game;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer();
        // Classes copy the API base into static finals: keep the port an earlier test used.
        String base = ApiConfig.platformApiUrl;
        ApiConfig.setBase(server.start(base.startsWith("http://127.0.0.1:") ? URI.create(base).getPort() : 0));
        // The SDK keeps its state in statics: every test starts from a new, logged-out process.
        OperateSdk2.state = OperateSdk2.STATE_IDLE;
        OperateSdk.options = null;
        OperateSdk.appContext = null;
        RequestHelper.queue = null;
        HeartbeatReporter.started = false;
        if (AppComponents.getInstance().timeMachine != null) {
            AppComponents.getInstance().timeMachine.stopTicking();
            AppComponents.getInstance().timeMachine = null;
        }
        AppComponents.getInstance().userProvider = null;
        LoginManager.getInstance().loginInProgress = false;
        LoginManager.getInstance().silentLoginRunning = false;
        // The quit popup is cached for the process, and its guard lives until the dialog closes.
        for (String name : new String[]{"model", "show"}) {
            Field field = QuitGame.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("show") ? false : null);
        }
        // On Wi-Fi, so downloads start without the mobile-data warning.
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    }

    @After
    public void tearDown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        // A test that ends with init still waiting (on a dialog) must not make the next init refuse.
        OperateSdk2.state = OperateSdk2.STATE_IDLE;
        server.stop();
    }

    // ---- 1. shouldQuitGame → game-exitPopup → ExitDialog ----

    @Test
    public void quitDialogCloseKeepsTheGame() throws Exception {
        Dialog dialog = openQuitDialog();
        click(dialog, "thee_ope_quit_dialog_iv_close");
        assertEquals("shouldQuitGame: false", log());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void quitButtonReportsQuitBeforeDestroyEndsTheProcess() throws Exception {
        startQuitGame();
        boolean[] killedBeforeQuit = {true};
        TheeOperate.shouldQuitGame(game, lastChance -> {
            killedBeforeQuit[0] = !lastChance || ShadowProcess.wasKilled(Process.myPid());
            game.finish();
        });
        click(waitForDialog(ExitDialog.class), "thee_id_tv_negative");
        waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(killedBeforeQuit[0]);
        assertTrue(game.isFinishing());
    }

    @Test
    public void quitDialogBannerAndOtherButtonRunTheirActions() throws Exception {
        Dialog dialog = openQuitDialog();
        click(dialog, "thee_ope_quit_dialog_NetIv");
        waitFor(() -> ShadowToast.showedToast("Visit the store"));
        assertTrue(dialog.isShowing());
        ShadowToast.reset();
        click(dialog, "thee_id_tv_positive");
        waitFor(() -> ShadowToast.showedToast("Visit the store"));
        assertEquals("shouldQuitGame: false", log());
    }

    private Dialog openQuitDialog() throws Exception {
        startQuitGame();
        press("shouldQuitGame");
        return waitForDialog(ExitDialog.class);
    }

    private void startQuitGame() throws Exception {
        server.popups.offerExitPopup("kill_process", "3387APP", toast("Visit the store"));
        startGame();
        waitFor(() -> log().startsWith("init: true"));
    }

    // ---- 2. upgrade during init ----

    @Test
    public void inAppUpdateDownloadsChecksAndInstallsTheApk() throws Exception {
        JSONObject update = server.popups.offerUpdate(2, false, 0);
        startGame();
        Dialog dialog = waitForDialog(UpgradeDialog.class);
        assertFalse(log().startsWith("init"));
        click(dialog, "thee_id_tv_positive");
        Intent install = waitForStartedActivity(Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(100, ((ProgressBar) dialog.findViewById(ResUtil.getIdResId("thee_ope_upd_progress"))).getProgress());
        assertEquals("content", install.getData().getScheme());
        assertEquals(1, server.requests(update.getString("url").substring(server.baseUrl().length())).size());
        click(dialog, "thee_id_tv_negative");
        waitFor(() -> log().startsWith("init: true"));
    }

    @Test
    public void corruptDownloadOffersRetry() throws Exception {
        server.popups.offerUpdate(3, false, 0).put("md5", "0123456789abcdef0123456789abcdef");
        startGame();
        Dialog dialog = waitForDialog(UpgradeDialog.class);
        click(dialog, "thee_id_tv_positive");
        waitFor(() -> ShadowToast.showedToast(ResUtil.getStringByName("thee_download_error_parameter")));
        assertEquals(ResUtil.getStringByName("thee_action_retry"), text(dialog, "thee_id_tv_positive"));
    }

    @Test
    public void forcedUpdateLeavesOnlyByDoubleBack() throws Exception {
        server.popups.offerUpdate(4, true, 0);
        startGame();
        Dialog dialog = waitForDialog(UpgradeDialog.class);
        assertEquals(null, dialog.findViewById(ResUtil.getIdResId("thee_id_tv_negative")));
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void storeUpdateWithoutStoreShowsTheDownloadDialog() throws Exception {
        server.config.overrides.put("box", new JSONObject().put("apk_download_url", server.baseUrl() + "files/vending.apk")
                .put("download", new JSONObject().put("title", "Get the store").put("tips", "The store has the update")
                        .put("buttons", new org.json.JSONArray().put(new JSONObject().put("name", "Later"))
                                .put(new JSONObject().put("name", "Download")))));
        server.popups.offerUpdate(5, false, 2);
        startGame();
        Dialog dialog = waitForDialog(UpgradeDialogs.ExternalUpdateDialog.class);
        click(dialog, "thee_id_tv_positive");
        Dialog download = waitForDialog(UpdateDownloadDialog.class);
        click(download, "thee_id_tv_positive");
        assertEquals(server.baseUrl() + "files/vending.apk", enqueuedDownload(server.baseUrl() + "files/vending.apk"));
        click(dialog, "thee_id_tv_negative");
        waitFor(() -> log().startsWith("init: true"));
    }

    @Test
    public void storeUpdateWithTheStoreOpensTheGamePage() throws Exception {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.ssbq.vending";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        ComponentName router = new ComponentName(store.packageName, "com.ssbq.vending.Router");
        IntentFilter filter = new IntentFilter(VendingAppRouter.ACTION_ROUTE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(store);
        packages.addActivityIfNotPresent(router);
        packages.addIntentFilterForActivity(router, filter);
        server.popups.offerUpdate(6, false, 2);
        startGame();
        click(waitForDialog(UpgradeDialogs.UpgradeDialog.class), "thee_id_tv_positive");
        Intent route = waitForStartedActivity(VendingAppRouter.ACTION_ROUTE);
        assertEquals("game/detail", new JSONObject(route.getStringExtra("data")).getString("router"));
        assertEquals("example-game", new JSONObject(route.getStringExtra("data")).getJSONObject("params").getString("id"));
    }

    // ---- 3. maintenance notice ----

    @Test
    public void maintenanceNoticeHoldsTheSessionUntilClosed() throws Exception {
        server.config.overrides.put("maintain", new JSONObject().put("state", 1).put("title", "Maintenance")
                .put("content", "Back at noon").put("cancelable", 1));
        startGame();
        Dialog dialog = waitForDialog(MaintainDialog.class);
        idle(2000);
        assertFalse(log().startsWith("init"));
        click(dialog, "thee_ope_id_iv_maintain_close");
        waitFor(() -> log().startsWith("init: true"));
    }

    // ---- 4. startup ad after login ----

    @Test
    public void startupAdsShowAfterLoginRunTheirActionsThenTheNextPopup() throws Exception {
        server.popups.addStartupAd("1", toast("Ad tapped"));
        server.popups.addStartupAd("2", toast("Second ad tapped"));
        boolean[] next = {false};
        UiController.getInstance().pending.add(() -> next[0] = true);
        startGame();
        waitFor(() -> log().startsWith("init: true") && StartupAdManager.ads.size() == 2
                && StartupAdManager.helper.getBitmap(StartupAdManager.ads.get(1).localPath) != null
                && StartupAdManager.helper.getBitmap(StartupAdManager.ads.get(0).localPath) != null);
        server.accounts.onNewUser = user -> {
            server.anti.player(user.uid).idcardStatus = 1;
            server.anti.player(user.uid).adult = true;
        };
        PrefsStore2.saveBoolean(AccountLoginDialog.KEY_USERNAME_LOGIN, false);
        press("login");
        click(waitForDialog(PolicyPopups.PolicyDialog.class), "thee_id_tv_positive");
        Dialog login = waitForDialog(AccountLoginDialog.class);
        ((CheckBox) login.findViewById(ResUtil.getIdResId("thee_ope_account_id_cb_agreement"))).setChecked(true);
        ((TextView) login.findViewById(ResUtil.getIdResId("thee_ope_account_id_edt_mobile"))).setText("13800000007");
        click(login, "thee_ope_account_id_tv_code");
        waitFor(() -> server.accounts.smsCodes.containsKey("13800000007"));
        ((TextView) login.findViewById(ResUtil.getIdResId("thee_ope_account_id_edt_code"))).setText(server.accounts.smsCodes.get("13800000007"));
        click(login, "thee_ope_account_mobile_id_tv_commit");
        Dialog ad = waitForDialog(ExitPopupDialog.class);
        assertTrue(log().startsWith("login: true"));
        View picture = ad.findViewById(ResUtil.getIdResId("thee_ope_special_shaped_iv_pic"));
        picture.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        waitFor(() -> ShadowToast.showedToast("Ad tapped"));
        click(ad, "thee_ope_special_shaped_iv_close");
        assertTrue(ad.isShowing());
        picture.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        waitFor(() -> ShadowToast.showedToast("Second ad tapped"));
        click(ad, "thee_ope_special_shaped_iv_close");
        waitFor(() -> next[0]);
        assertFalse(ad.isShowing());
    }

    // ---- 5. ActionLauncher ----

    @Test
    public void actionLauncherRunsEachType() throws Exception {
        startGame();
        waitFor(() -> log().startsWith("init: true"));
        new BasicJsInterface(game, null).performAction(toast("Hello").toString());
        waitFor(() -> ShadowToast.showedToast("Hello"));
        launch(PopupRoutes.action("outer_link", new JSONObject().put("url", "https://example.org/news")));
        assertEquals("https://example.org/news", waitForStartedActivity(Intent.ACTION_VIEW).getDataString());
        launch(PopupRoutes.action("inner_link", new JSONObject().put("url", server.baseUrl() + "pages/a.html")
                .put("title", "A").put("orientation", "follow_game")));
        waitForDialog(HtmlFullScreenDialog.class).dismiss();
        launch(PopupRoutes.action("sdk", new JSONObject().put("url", server.baseUrl() + "pages/user-center.html")));
        waitForDialog(UserCenterDialog.class).dismiss();
        launch(PopupRoutes.action("popup", new JSONObject().put("title", "Notice").put("prompt", "Hi")
                .put("positive_text", "OK").put("negative_text", "No")));
        waitForDialog(ConfirmDialog.class).dismiss();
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
        launch(PopupRoutes.action("download", new JSONObject().put("url", server.baseUrl() + "files/vending.apk")
                .put("title", "Get the store").put("prompt", "Download it?").put("positive_text", "Download").put("negative_text", "No")));
        click(waitForDialog(UpdateDownloadDialog.class), "thee_id_tv_positive");
        assertEquals(server.baseUrl() + "files/vending.apk", enqueuedDownload(server.baseUrl() + "files/vending.apk"));
    }

    // ---- helpers ----

    private static JSONObject toast(String prompt) throws Exception {
        return PopupRoutes.action("toast", new JSONObject().put("prompt", prompt));
    }

    private static String enqueuedDownload(String url) {
        DownloadManager manager = (DownloadManager) OperateSdk.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);
        return shadowOf(shadowOf(manager).getRequest(DownloadManagerHelper.getOrCreateTask(url).downloadId)).getUri().toString();
    }

    private void launch(JSONObject action) {
        ActionLauncher.ActionInfo info = new ActionLauncher.ActionInfo();
        info.parse(action);
        ActionLauncher.startAction(game, info);
        idle(0);
    }

    private void startGame() {
        game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
    }

    private String log() {
        return game.log.getText().toString();
    }

    private void press(String tag) {
        game.getWindow().getDecorView().findViewWithTag(tag).performClick();
    }

    private static void click(Dialog dialog, String id) {
        dialog.findViewById(ResUtil.getIdResId(id)).performClick();
        idle(0);
    }

    private static String text(Dialog dialog, String id) {
        return ((TextView) dialog.findViewById(ResUtil.getIdResId(id))).getText().toString();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Dialog waitForDialog(Class<? extends Dialog> type) throws InterruptedException {
        Dialog[] found = {null};
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (type.isInstance(dialog) && dialog.isShowing()) {
                    found[0] = dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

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

    /** Runs the main looper (advancing its clock) until the condition holds, for up to 10 s. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle(50);
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
