/*
 * Robolectric tests of the IM and push path. After login the SDK asks for im/config and starts
 * services, and those open a session with ImRoutes that carries pulses, pushes, acks, receipts and
 * forced uploads. Robolectric only records which services were started, so startServices creates
 * and starts each one and keeps its controller for @After to destroy. Tests steer the server side
 * (push, forceUpload, answerPulse, a replaced route) and check listeners, FabNoticeManager, the
 * data stores and the chat bridge in the user centre. setUp runs init a second time after
 * im.enable, so the config read at init has im switched on.
 */
package com.mivaria.operate;

import static com.mivaria.operate.LoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.webkit.WebView;

import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.example.ExampleGameActivity;
import com.mivaria.operate.extension.fab.FabNoticeManager;
import com.mivaria.operate.extension.index.UserCenterDialog;
import com.mivaria.operate.im.ChatJsInterface;
import com.mivaria.operate.im.ImCompanionFragment;
import com.mivaria.operate.im.port.api.PushResult;
import com.mivaria.operate.stubs.backend.BackendServer;
import com.mivaria.operate.stubs.backend.ImRoutes;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The IM/push jobs from the example game against the IM stand-in (ImRoutes). The
 * services the SDK starts are created as Android would create them (startServices).
 */
@RunWith(RobolectricTestRunner.class)
public class ImTest extends OkrTestBase {
    /**
     * The server's IM routes, through which tests push, count pulses and look up sessions by uid.
     */
    ImRoutes im;
    /**
     * Every service built during the test; each is destroyed afterwards so its work does not go on
     * into the next test.
     */
    final List<ServiceController<? extends Service>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        start(true);
        im = server.im;
        // Events a former test queued in the process-wide hub do not belong to this one.
        EventHub.getInstance().getEvents().clear();
        // The im block is read from the config at init: init again with it switched on, and with
        // this test's Application (the hub and OperateSdk keep the first one they saw).
        im.enable();
        AppComponents.getInstance().context = null;
        OperateSdk.appContext = null;
        // A second game activity runs init again with im enabled; controller and game are the base
        // class's fields, and the init: log line marks the end.
        controller = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        game = controller.get();
        waitFor(() -> log().startsWith("init:"));
    }

    @After
    public void stopServices() {
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
    }

    @Test
    public void imStartsAfterLoginAuthenticatesKeepsItsPulseAndDestroyStopsIt() throws Exception {
        String uid = loginAndConnect("13900000001");
        // A plain connect asks for the config exactly once.
        assertEquals(1, server.requests("im/config").size());
        // Two pulses show that the pulse repeats rather than firing once.
        waitFor(() -> im.sessionOf(uid).pulses.get() >= 2);
        ImRoutes.Session session = im.sessionOf(uid);

        // Destroy from the game closes the server's session and leaves ImManager unconfigured.
        click("destroy");
        waitFor(() -> !session.open);
        assertFalse(ImManager.getInstance().isConfigured());
    }

    @Test
    public void aFailedFirstConfigRequestIsAskedAgainOnConnectAndTheSessionOpens() throws Exception {
        BackendServer.Route config = server.routes.get("im/config");
        AtomicInteger calls = new AtomicInteger();
        // The route is wrapped so that the first call gets an empty 500 and every later call the
        // normal reply. A count of 2 then shows the client asked again on connect.
        server.routes.put("im/config", request -> calls.getAndIncrement() == 0
                ? new BackendServer.Reply(500, "text/plain", new byte[0]) : config.handle(request));

        String uid = loginAndConnect("13900000007");
        assertTrue(im.sessionOf(uid).open);
        assertEquals(2, server.requests("im/config").size());
    }

    @Test
    public void aLostPulseDropsTheSocketAndTheClientReconnects() throws Exception {
        // The server stops answering pulses, so the client's check finds no reply, drops the first
        // session and opens a new one for the same uid.
        im.answerPulse = false;
        String uid = loginAndConnect("13900000006");
        ImRoutes.Session first = im.sessionOf(uid);
        waitFor(() -> first.pulses.get() >= 1);
        // the pulse check runs 1.5 s after the pulse, on the main looper
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> !first.open && im.sessionOf(uid) != null);
    }

    @Test
    public void aRefusedAuthOnReconnectLeavesTheSessionTagOfTheLastSession() throws Exception {
        im.answerPulse = false;
        String uid = loginAndConnect("13900000008");
        ImRoutes.Session first = im.sessionOf(uid);
        // With the platform tokens cleared, the server refuses the auth sent on each reconnect.
        server.accounts.platformTokens.clear();
        waitFor(() -> first.pulses.get() >= 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // the second refusal follows the client's handling of the first
        waitFor(() -> im.refusedAuths.get() >= 2);
        // After the refusals the session tag still holds the id of the first session.
        assertEquals(first.id, SdkEntry.getSessionTag());
    }

    @Test
    public void aPushedMessageIsAckedReceiptedAndReachesTheAppListenersAndTheBall() throws Exception {
        // The posted notice's chat_switch object gets an order and a text before login fetches it,
        // and the test waits until the notice has arrived.
        server.fab.postNotice("activity", "", "", 5).getJSONObject("chat_switch").put("order", 1).put("text", "You were mentioned");
        String uid = loginAndConnect("13900000002");
        waitFor(() -> FabNoticeManager.getInstance().notice != null);
        List<PushResult> received = new ArrayList<>();
        // The listener is added only now and collects every PushResult it is given.
        ImManager.getInstance().addListener(received::addAll);

        String content = new JSONObject().put("text", "hi @player").put("exts", new JSONObject().put("event_type", 11)
                .put("is_mention", true).put("target_uids", new JSONArray().put(uid))).toString();
        im.push(uid, content);
        // The client acks the push once, and the listener gets exactly that push with its content
        // unchanged.
        waitFor(() -> im.sessionOf(uid).acks.size() == 1 && received.size() == 1);
        assertEquals(content, received.get(0).getContent());
        assertTrue(FabNoticeManager.getInstance().mentioned);
        // After ten seconds of looper time, the data store holds one record.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, ServiceLocator.getInstance().getDataStore().count());
    }

    @Test
    public void forceUploadSendsTheStoredLogsAndReceiptsAndANewerConfigIsLoaded() throws Exception {
        String uid = loginAndConnect("13900000003");
        // The push's id is what the receipts list must hold after the forced upload.
        long id = im.push(uid, "{}").id;
        waitFor(() -> im.sessionOf(uid).acks.size() == 1);
        int configs = im.configs.get();
        // Raising the server's config version by 60 makes its config newer, and the configs
        // counter shows the client loading it once more.
        im.configVersion += 60;

        // The forced upload yields one report, receipts equal to the pushed id, a log line with
        // force_upload_report, and both stores empty afterwards.
        im.forceUpload(uid);
        waitFor(() -> im.reports.get() == 1);
        waitFor(() -> im.configs.get() == configs + 1);
        assertEquals(Collections.singletonList(id), im.receipts);
        assertTrue(im.logs.toString(), im.logs.stream().anyMatch(line -> line.contains("force_upload_report")));
        assertEquals(0, ServiceLocator.getInstance().getDataStore().count() + ServiceLocator.getInstance().getUserStore().count());
    }

    @Test
    public void chatBridgeGetsPushesUploadsToTheConfigUrlAndRotatesThroughTheCompanionPage() throws Exception {
        String uid = loginAndConnect("13900000004");
        ChatJsInterface chat = openUserCenterChat();
        // The page registers its JavaScript function names for message and rotate events; a push
        // then reaches onChat with its content as a string argument.
        chat.registerEvent(ChatJsInterface.MSG_EVENT, "onChat");
        chat.registerEvent(ChatJsInterface.ROTATE_EVENT, "onRotated");
        im.push(uid, "{}");
        waitFor(() -> "javascript:onChat(\"{}\")".equals(loaded(chat)));

        // Another of the app's files is neither sent nor deleted; a picked image (kept in the im
        // folder) is sent, then deleted.
        File shot = image("shot.png");
        // A file in the app's files folder, outside the im folder, makes failFuncName run, and the
        // file is kept and nothing is uploaded.
        chat.uploadFile(new JSONObject().put("filePath", shot.getPath()).put("successFuncName", "uploaded")
                .put("failFuncName", "failed").toString());
        waitFor(() -> loaded(chat).startsWith("javascript:failed("));
        assertTrue(shot.exists() && server.requests("im/upload").isEmpty());
        // The im folder sits under the SDK's main directory, and a file moved there is accepted.
        File picked = new File(OperateSdk.getOptions().getMainDir(), "im/shot.png");
        picked.getParentFile().mkdirs();
        assertTrue(shot.renameTo(picked));
        chat.uploadFile(new JSONObject().put("filePath", picked.getPath()).put("successFuncName", "uploaded")
                .put("failFuncName", "failed").toString());
        waitFor(() -> loaded(chat).startsWith("javascript:uploaded("));
        // The multipart body names the file by its own name, and after success the file is gone.
        assertTrue(server.requests("im/upload").get(0).body.contains("filename=\"shot.png\""));
        assertFalse(picked.exists());

        // toggleRotate starts an OperateActivity. Robolectric only records the intent, so the test
        // builds the activity from it.
        chat.toggleRotate("#/chat");
        OperateActivity companion = Robolectric.buildActivity(OperateActivity.class, nextStarted()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(companion.getSupportFragmentManager().findFragmentById(ResUtil.getIdResId("thee_ope_fragment_container"))
                instanceof ImCompanionFragment);
        // Closing the companion page (Robolectric's back press does not reach Activity.finish).
        companion.finish();
        shadowOf(Looper.getMainLooper()).idle();
        // Finishing the companion page calls the page's rotate function, which takes no argument.
        assertEquals("javascript:onRotated()", loaded(chat));
    }

    @Test
    public void photoAlbumHandsThePickedImagesToThePageUpToItsLimit() throws Exception {
        loginAndConnect("13900000005");
        ChatJsInterface chat = openUserCenterChat();
        // The page allows one image, and two will be offered.
        chat.openPhotoAlbum(new JSONObject().put("photoMaxNum", 1).put("successFuncName", "picked").toString());
        OperateActivity chooser = Robolectric.buildActivity(OperateActivity.class, nextStarted()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The chooser starts a picker for a result; its intent is kept so the result can be sent
        // back to the chooser.
        Intent pick = shadowOf(chooser).getNextStartedActivityForResult().intent;

        // Registering the provider under this authority lets the content URIs below open files.
        Robolectric.setupContentProvider(ImagesProvider.class, "im.test.images");
        Intent data = new Intent();
        // Two URIs in the clip data go one over the limit of one.
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://im.test.images/a.png"));
        clip.addItem(new ClipData.Item(Uri.parse("content://im.test.images/b.png")));
        data.setClipData(clip);
        shadowOf(chooser).receiveResult(pick, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();

        String call = loaded(chat);
        // The call is "javascript:picked(" plus a JSON string literal plus ")". JSONTokener reads
        // the literal, whose value is the text of a JSON array.
        JSONArray picked = new JSONArray((String) new JSONTokener(call.substring("javascript:picked(".length(), call.length() - 1)).nextValue());
        assertEquals(1, picked.length());
        // Only one image reaches the page, as a data URL, and a toast names the limit.
        assertTrue(picked.getJSONObject(0).getString("fileData").startsWith("data:image/jpg;base64,"));
        assertEquals("You can pick at most 1 images.", ShadowToast.getTextOfLatestToast());
    }

    /** Serves the test images as a gallery app would. */
    public static class ImagesProvider extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            try {
                // The last path segment names a PNG that image() writes into the files folder.
                return ParcelFileDescriptor.open(image(uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                // openFile may only throw FileNotFoundException, so an IOException is wrapped in
                // one.
                throw new java.io.FileNotFoundException(e.getMessage());
            }
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        /**
         * The other provider operations are not used by the picker path and return nothing.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    // ---- helpers ----

    /** The user centre as the ball opens it, and the chat bridge its page talks to. */
    ChatJsInterface openUserCenterChat() throws Exception {
        // The centre is opened straight from the controller with the config's assist.enterUrl,
        // without a tap on the ball.
        AppComponents.getInstance().getFabController().showUserCenter(AppComponents.getInstance().getConfig().assist.enterUrl);
        UserCenterDialog center = LoginTest.dialog(UserCenterDialog.class);
        // The chat bridge is bound on the centre's WebView under the name ssbq_chat.
        return (ChatJsInterface) shadowOf((WebView) center.findViewById(ResUtil.getIdResId("thee_native_webview")))
                .getJavascriptInterface("ssbq_chat");
    }

    static String loaded(ChatJsInterface chat) {
        // valueOf turns a null last URL into "null", so startsWith and equals inside waitFor do
        // not throw.
        return String.valueOf(shadowOf(chat.webView.webView).getLastLoadedUrl());
    }

    Intent nextStarted() {
        // Idling first lets pending startActivity calls reach the shadow before the next intent is
        // taken.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(game).getNextStartedActivity();
    }

    static File image(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 4 by 4 bitmap is written as PNG, a format for which the quality value is ignored.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Logs in with im switched on and runs the started IM services until the stand-in has a session. */
    String loginAndConnect(String phone) throws Exception {
        login(phone);
        String uid = AppComponents.getInstance().getUserProvider().getLoginInfo().getUid();
        // Services are started twice: those started at login, then those started during the next
        // half second of looper time.
        startServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        startServices();
        waitFor(() -> im.sessionOf(uid) != null);
        return uid;
    }

    @SuppressWarnings("unchecked")
    void startServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each call takes the next recorded service intent, until none is left.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // The service is built from its intent, created, and started with flags 0 and start id
            // 1.
            services.add(Robolectric.buildService(type, intent).create().startCommand(0, 1));
        }
    }
}
