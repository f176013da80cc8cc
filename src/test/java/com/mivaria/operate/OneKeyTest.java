/*
 * Drives one-key login end to end under Robolectric. Each test sets the SIM's operator and line
 * number through the TelephonyManager shadow and opens the game's login window. It then either
 * checks the window when no carrier is found, or uses startAuth to put a parsed config into the
 * SDK's task executor and follow the carrier's auth page back to the game. OneKeyLoginSdk is a
 * process-wide singleton, so setUp clears its carrier, executor and current auth service before
 * each test. Results are read from the game's log text and from the requests the backend server
 * recorded.
 */
package com.mivaria.operate;

import static com.mivaria.operate.LoginTest.clickId;
import static com.mivaria.operate.LoginTest.dialog;
import static com.mivaria.operate.LoginTest.id;
import static com.mivaria.operate.LoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.chinatelecom.account.sdk.ui.AuthActivity;
import cn.com.chinatelecom.account.sdk.ui.PrivacyWebviewActivity;

import com.cmic.gen.sdk.view.GenLoginAuthActivity;
import com.mivaria.operate.account.AccountsSelectorDialog;
import com.mivaria.operate.account.onekey.main.ClientConfig;
import com.mivaria.operate.stubs.backend.OneKeyRoutes;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * One-key login from the example game's login window. The client config the code
 * decrypts with a blank key is always empty, so a run ends at "no carrier"; the carrier paths run
 * from a plain config handed to ClientConfig.parseConfig, with the SIM set to each carrier.
 */
@RunWith(RobolectricTestRunner.class)
public class OneKeyTest extends OkrTestBase {
    /**
     * The same instance is shared by every test in the process, so its state persists unless setUp
     * clears it.
     */
    OneKeyLoginSdk sdk = OneKeyLoginSdk.getInstance();

    /**
     * The SDK state is reset before start() builds the game, so the login window never sees a
     * carrier, config or auth service left by an earlier test.
     */
    @Before
    public void setUp() throws Exception {
        sdk.carrier = null;
        sdk.taskExecutor.reset();
        sdk.authClient.currentService = null;
        start(true);
        // The labels give each carrier key a one-key tip text for the login window; start(true)
        // marks new users as verified adults, so no anti-addiction step interrupts a login.
        server.accounts.labels.get("sdk_popup_login").put("onekey_tips", new JSONObject()
                .put("cmcc", "China Mobile one-key").put("ctcc", "China Telecom one-key").put("cucc", "China Unicom one-key"));
    }

    @Test
    public void loginWindowAsksForTheNumberAndWithoutCarrierHidesOneKey() throws Exception {
        // Even with a SIM and number set, the run finds no carrier. The window fetches the config
        // exactly once, hides the quick-login tab and leaves a fixed code in the SDK's auth
        // result.
        sim("46003", "13312345678");
        Dialog login = openLoginWindow();
        assertEquals(1, server.requests("sdk/onekey-config").size());
        assertEquals(View.GONE, login.findViewById(id("thee_ope_account_id_tv_type_quick")).getVisibility());
        assertEquals(80103L, sdk.getAuthResult().getCode());
    }

    @Test
    public void chinaTelecomSimLogsInThroughTheAuthPageAndTheTokenExchange() throws Exception {
        sim("46003", "13312345678");
        Activity page = openAuthPage(AuthActivity.class);
        // The auth page shows the number masked, keeping the first three and last four digits:
        // 13312345678 becomes 133****5678.
        assertEquals("133****5678", ((TextView) page.findViewById(id("ct_account_insensitive_phone"))).getText().toString());
        // Tapping login brings up the privacy confirm dialog; confirming it finishes the page and
        // hands control back to the game.
        page.findViewById(id("ct_account_login_btn")).performClick();
        clickId(dialog(PrivacyConfirmDialog.class), "ct_account_dialog_confirm");
        assertTrue(page.isFinishing());
        pickAccount();
        // One token exchange must reach the backend, and the one-key login must carry the SIM's
        // full number as uid.
        assertEquals(1, server.requests("sdk/passport-tianyi").size());
        assertEquals("13312345678", server.requests("udb/passport/sdk/v2.0/onekey-login").get(0).param("uid"));
    }

    @Test
    public void chinaMobileSimLogsInThroughItsProvider() throws Exception {
        sim("46000", "13812345678");
        Activity page = openAuthPage(GenLoginAuthActivity.class);
        // This provider's page is reached by its "login" view tag rather than by a resource id.
        page.getWindow().getDecorView().findViewWithTag("login").performClick();
        assertTrue(page.isFinishing());
        pickAccount();
        assertEquals(1, server.requests("sdk/passport-cmcc").size());
        assertEquals("13812345678", server.requests("udb/passport/sdk/v2.0/onekey-login").get(0).param("uid"));
    }

    @Test
    public void telecomPageKeepsTheTickAcrossPauseAndOpensThePrivacyLinks() throws Exception {
        sim("46011", "13312340000");
        // The page is built from the intent the SDK started, so it reads the same extras the SDK
        // sent.
        ActivityController<AuthActivity> page = Robolectric.buildActivity(AuthActivity.class, startAuth()).setup();
        CheckBox box = page.get().findViewById(id("ct_auth_privacy_checkbox"));
        box.setChecked(true);
        // A pause and resume of the auth page must not clear the ticked box.
        page.pause().resume();
        assertTrue(box.isChecked());

        TextView privacy = page.get().findViewById(id("ct_auth_privacy_text"));
        ((Spanned) privacy.getText()).getSpans(0, privacy.length(), ClickableSpan.class)[0].onClick(privacy);
        Intent link = shadowOf(page.get()).getNextStartedActivity();
        assertEquals(PrivacyWebviewActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("https://terms.example/telecom", link.getStringExtra("privacyProtocolUrl"));
    }

    /** Back in the game once the carrier's page is closed; a one-key login then asks for the game account. */
    void pickAccount() throws Exception {
        // Pausing and resuming the game's activity acts as the return from the carrier page; the
        // flow then goes on to the account selector.
        controller.pause().resume();
        AccountsSelectorDialog selector = dialog(AccountsSelectorDialog.class);
        ListView list = selector.findViewById(id("thee_ope_account_selector_lv"));
        // Clicking row 0 with a freshly built view picks the first game account offered, which
        // completes the login.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitFor(() -> log().startsWith("login: true"));
    }

    void sim(String operator, String number) {
        // The TelephonyManager shadow holds the operator code and line number that the SDK's
        // carrier check and number masking can read.
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimOperator(operator);
        shadowOf(telephony).setLine1Number(number);
    }

    /** The policy popup asks only until the player agrees once. */
    Dialog openLoginWindow() throws Exception {
        click("login");
        // The first dialog may be either the policy popup or the login window, because a later
        // call in the same test finds the policy already agreed to.
        Dialog first = dialog(Dialog.class, d -> d instanceof PolicyPopups.PolicyDialog || d instanceof AccountLoginDialog);
        if (first instanceof PolicyPopups.PolicyDialog) {
            clickId(first, "thee_id_tv_positive");
        }
        return dialog(AccountLoginDialog.class);
    }

    /** Opens the login window once (init), hands the SDK the plain config, reopens it and taps one-key login. */
    Intent startAuth() throws Exception {
        // The first open runs the SDK's own config fetch. Cancelling the window and idling lets
        // that fetch finish before the parsed plain config replaces the executor's config.
        openLoginWindow().cancel();
        LoginTest.idle(1);
        ClientConfig config = new ClientConfig();
        config.parseConfig(OneKeyRoutes.plainConfig());
        // With this config on the executor, the SIM's carrier has a path, so the reopened window
        // must show the quick-login tab.
        sdk.taskExecutor.config = config;
        Dialog login = openLoginWindow();
        assertEquals(View.VISIBLE, login.findViewById(id("thee_ope_account_id_tv_type_quick")).getVisibility());
        clickId(login, "thee_ope_account_id_tv_type_quick");
        ((CheckBox) login.findViewById(id("thee_ope_account_id_cb_agreement"))).setChecked(true);
        // The quick-login button starts the carrier page. Its intent may land on the application's
        // shadow or on the game activity's shadow, so the wait polls both.
        clickId(login, "thee_ope_account_mobile_id_tv_quick_login");
        // A one-element array lets the lambda hand the found intent back out.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                || (started[0] = shadowOf(game).getNextStartedActivity()) != null);
        return started[0];
    }

    <T extends Activity> T openAuthPage(Class<T> type) throws Exception {
        Intent intent = startAuth();
        // The started component must be the carrier activity the test expects; the page is then
        // built from that same intent.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
