/*
 * Builds and drives a login dialog with up to four tabs: app authorization, SMS code, one-key
 * carrier login and account-password. onCreate looks up the views, then setupTabContent and
 * setupPasswordVisibility hide tabs whose labels are empty or whose conditions are unmet and pick
 * a default tab; only tabs still visible afterwards get their input and click wiring. The stage
 * field is state shared by the phone text watcher, the countdown in sendSmsCode and tryLogin, and
 * it gates when a code may be requested. Each login action first checks the agreement checkbox; if
 * it is unchecked, a ProtocolAcceptDialog is shown whose callback ticks the box and then continues
 * the same action. Tab selections and clicks write fields on EventArgs.Current before reporting
 * through EventReporter, and the agreement text is rebuilt per tab, with its link clicks coming
 * back through onResult.
 */
package com.mivaria.operate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivaria.operate.EventTracker.EventArgs;
import com.mivaria.operate.account.AccountController;
import com.mivaria.operate.account.AppLoginFragment;
import com.mivaria.operate.account.LoginCloseDialog;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.provider.TimeMachine;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.app.AbsActivity;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 账号登录弹窗
 */
public class AccountLoginDialog extends LoginCloseDialog implements LoginViewListener, AlResultCallback<String> {

    public static final int TYPE_APP = 0;

    public static final int TYPE_MOBILE = 1;

    public static final int TYPE_PASSWORD = 2;

    /**
     * Preference key read by setupPasswordVisibility through EncryptedPrefs.loadBoolean with a
     * default of false, so the account-password tab stays hidden unless true was stored under this
     * key.
     */
    public static final String KEY_USERNAME_LOGIN = "sdk_username_login";

    /**
     * When false, updateTypeLayout hides the one-key tab, and the branch of selectDefaultTab used
     * when enterSort is empty also requires it before choosing one-key.
     */
    public final boolean oneKeyEnabled;
    /**
     * Shown without change in the one-key panel by setupQuickLogin.
     */
    public final String maskedPhone;
    /**
     * Supplies tab labels, tips, help text, protocol texts, the enterSort order and the quickForce
     * and operatorOnekey flags; it is dereferenced in the constructor, so it must not be null.
     */
    public final LoginConfig config;
    /**
     * Starts the carrier one-key flow once the agreement gate in setupQuickLogin is passed.
     */
    public final QuickLoginHelper quickLoginHelper;
    /**
     * Carrier index fixed at construction; 0, 1 and 2 select the cmcc, ctcc and cucc fields in
     * setupAgreement and setupQuickLogin, and any other value leaves the agreement empty and the
     * one-key tip as the layout had it.
     */
    public final int loginMode;
    // 验证码按钮状态：0 不可发送，1 倒计时中，2 可发送
    public int stage;

    public AccountLoginDialog(Activity ownerActivity,
                              LoginConfig config,
                              QuickLoginHelper quickLoginHelper,
                              boolean oneKeyEnabled,
                              String maskedPhone) {
        // The builder marks the dialog cancelable; touches outside the dialog are switched off
        // separately at the end of the constructor.
        super(ownerActivity, new AbsDialog.DialogBuilder()
                .setCancelable(true)
                .setLayout(ResUtil.getLayoutResId("thee_ope_account_login_dialog"))
                .setWidthRes(ResUtil.getDimenResId("thee_dialog_width_medium")));
        // getOwnerActivity() is used throughout for system services, launches and child dialogs,
        // so the owner is set before anything else runs.
        setOwnerActivity(ownerActivity);
        this.config = config;
        this.quickLoginHelper = quickLoginHelper;
        this.oneKeyEnabled = oneKeyEnabled;
        this.maskedPhone = maskedPhone;
        // With operatorOnekey set, the carrier comes from the one-key side of CarrierResolver;
        // otherwise the SIM operator is used.
        this.loginMode = config.operatorOnekey ? CarrierResolver.getInstance().getOnekeyOperator() : CarrierResolver.getInstance().getSimOperator();

        // 点击空白处不允许关闭弹窗
        setCanceledOnTouchOutside(false);
    }

    // 隐藏登录方式的选项卡
    public final void hideEmptyViews(TextView tvAppAuth,
                                     TextView tvMobile,
                                     TextView tvOneKey,
                                     String appType,
                                     String mobileType,
                                     String oneKeyType) {
        // A tab whose configured label is null or empty is hidden. The method only hides and never
        // shows, so the later steps can only narrow the set of visible tabs further.
        if (TextUtils.isEmpty(appType)) {
            tvAppAuth.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(mobileType)) {
            tvMobile.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(oneKeyType)) {
            tvOneKey.setVisibility(View.GONE);
        }
    }

    // 更新登录相关的布局
    public final void updateTypeLayout(TextView tvAppAuth,
                                       TextView tvMobile,
                                       TextView tvOneKey,
                                       View llAppAuth,
                                       View rlQuick,
                                       View llOneKey) {
        // App authorization stays available if the vending app is installed or quickForce is set;
        // only when both are false is the tab hidden, in addition to any hiding by hideEmptyViews.
        if (!AppChecks.isVendingInstalled() && !config.quickForce) { // 未安装上架中，且没有强制快登，则隐藏授权登录
            tvAppAuth.setVisibility(View.GONE);
        }

        // This hides the one-key tab even when its label is configured.
        if (!oneKeyEnabled) { // 未开启一键登录，则隐藏一键登录
            tvOneKey.setVisibility(View.GONE);
        }

        // Only the three tabs laid out here are checked; the password tab takes no part in this
        // layout decision.
        boolean anyHidden = tvAppAuth.getVisibility() == View.GONE || tvMobile.getVisibility() == View.GONE || tvOneKey.getVisibility() == View.GONE;

        if (anyHidden) { // 有选项卡被隐藏时调整布局
            // The cast requires tvMobile's layout params to be LinearLayout.LayoutParams, or a
            // ClassCastException is thrown; the phone tab gets weight 5 and all three labels are
            // centered.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvMobile.getLayoutParams();
            params.weight = 5;
            tvMobile.setLayoutParams(params);
            tvAppAuth.setGravity(Gravity.CENTER);
            tvMobile.setGravity(Gravity.CENTER);
            tvOneKey.setGravity(Gravity.CENTER);
        }

        // Runs after all hiding so that the default choice only sees tabs that remain visible.
        selectDefaultTab(tvAppAuth, tvMobile, tvOneKey, llAppAuth, rlQuick, llOneKey);
    }

    // 选择默认的登录方式
    public final void selectDefaultTab(TextView tvAppAuth,
                                       TextView tvMobile,
                                       TextView tvOneKey,
                                       View llAppAuth,
                                       View rlQuick,
                                       View llOneKey) {
        // A non-empty enterSort decides the default tab; entries other than "quick", "onekey" and
        // "phone", and entries whose tab is hidden, are skipped.
        if (config.enterSort.size() > 0) {
            List<String> types = new ArrayList<>(config.enterSort);
            // Reversing makes the first visible entry of the original list the last one applied,
            // so it wins. Example: ["phone","quick"] with both visible becomes ["quick","phone"];
            // quick is styled first, then phone overwrites it, leaving phone selected.
            Collections.reverse(types);
            for (String type : types) {
                if (type.equals("quick") && tvAppAuth.getVisibility() == View.VISIBLE) {
                    // Both the default and the current login type are recorded here; tab clicks
                    // later change only currentLoginType.
                    EventArgs.Current.defaultLoginType = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_dialog_app_login"));
                    EventArgs.Current.currentLoginType = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_dialog_app_login"));
                    setTabStyle(tvAppAuth, "#FF4F5B", tvMobile, "#202020", tvOneKey, "#202020", llAppAuth, View.VISIBLE, rlQuick, View.GONE, llOneKey, View.GONE);
                } else if (type.equals("onekey") && tvOneKey.getVisibility() == View.VISIBLE) {
                    EventArgs.Current.defaultLoginType = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_dialog_one_key_login"));
                    EventArgs.Current.currentLoginType = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_dialog_one_key_login"));
                    setTabStyle(tvAppAuth, "#202020", tvMobile, "#202020", tvOneKey, "#FF4F5B", llAppAuth, View.GONE, rlQuick, View.GONE, llOneKey, View.VISIBLE);
                } else if (type.equals("phone") && tvMobile.getVisibility() == View.VISIBLE) {
                    EventArgs.Current.defaultLoginType = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_dialog_phone_login"));
                    EventArgs.Current.currentLoginType = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_dialog_phone_login"));
                    setTabStyle(tvAppAuth, "#202020", tvMobile, "#FF4F5B", tvOneKey, "#202020", llAppAuth, View.GONE, rlQuick, View.VISIBLE, llOneKey, View.GONE);
                }
            }
        } else {
            // Without enterSort the priority is app authorization, then one-key, then phone; if
            // none is visible, no tab is styled and no login type is recorded.
            if (tvAppAuth.getVisibility() == View.VISIBLE) {
                EventArgs.Current.defaultLoginType = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_dialog_app_login"));
                EventArgs.Current.currentLoginType = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_dialog_app_login"));
                setTabStyle(tvAppAuth, "#FF4F5B", tvMobile, "#202020", tvOneKey, "#202020", llAppAuth, View.VISIBLE, rlQuick, View.GONE, llOneKey, View.GONE);
            } else if (oneKeyEnabled && tvOneKey.getVisibility() == View.VISIBLE) {
                EventArgs.Current.defaultLoginType = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_dialog_one_key_login"));
                EventArgs.Current.currentLoginType = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_dialog_one_key_login"));
                setTabStyle(tvAppAuth, "#202020", tvMobile, "#202020", tvOneKey, "#FF4F5B", llAppAuth, View.GONE, rlQuick, View.GONE, llOneKey, View.VISIBLE);
            } else if (tvMobile.getVisibility() == View.VISIBLE) {
                EventArgs.Current.defaultLoginType = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_dialog_phone_login"));
                EventArgs.Current.currentLoginType = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_dialog_phone_login"));
                setTabStyle(tvAppAuth, "#202020", tvMobile, "#FF4F5B", tvOneKey, "#202020", llAppAuth, View.GONE, rlQuick, View.VISIBLE, llOneKey, View.GONE);
            }
        }
    }

    // 设置选项卡样式
    public final void setTabStyle(TextView tvAppAuth, String s,
                                  TextView tvMobile, String s1,
                                  TextView tvOneKey, String s2,
                                  View llAppAuth, int visible,
                                  View rlQuick, int quickVisibility,
                                  View llOneKey, int oneKeyVisibility) {
        // Color.parseColor throws IllegalArgumentException on a malformed string; callers in this
        // class pass #FF4F5B for the active tab and #202020 for the others.
        tvAppAuth.setTextColor(Color.parseColor(s));
        tvMobile.setTextColor(Color.parseColor(s1));
        tvOneKey.setTextColor(Color.parseColor(s2));
        // Only the three content panels are set here; the password panel is handled by switchTab.
        llAppAuth.setVisibility(visible);
        rlQuick.setVisibility(quickVisibility);
        llOneKey.setVisibility(oneKeyVisibility);
    }

    // 切换选项卡
    public final void switchTab(View llAppAuth,
                                View rlQuick,
                                View llOneKey,
                                View llPassword,
                                TextView tvAppAuth,
                                TextView tvMobile,
                                TextView tvOneKey,
                                TextView tvPassword,
                                String s,
                                String s1,
                                String s2,
                                String s3,
                                int visible,
                                int quickVisibility,
                                int oneKeyVisibility,
                                int passwordVisibility) {
        // Reuses setTabStyle for the three main tabs, then applies the same color and visibility
        // pattern to the password tab.
        setTabStyle(tvAppAuth, s, tvMobile, s1, tvOneKey, s2,
                llAppAuth, visible, rlQuick, quickVisibility, llOneKey, oneKeyVisibility);
        tvPassword.setTextColor(Color.parseColor(s3));
        llPassword.setVisibility(passwordVisibility);

        // The agreement is rebuilt on every tab switch from the one-key content visibility
        // (oneKeyVisibility). It does not depend on which tab was clicked.
        setupAgreement(oneKeyVisibility);

        // quickVisibility is GONE for every tab except phone, so the keyboard is dismissed
        // whenever the user leaves the phone tab; tvMobile's window token identifies the dialog's
        // window.
        if (quickVisibility == View.GONE) {
            // 隐藏键盘
            InputMethodManager inputMethodManager = (InputMethodManager) getOwnerActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(tvMobile.getWindowToken(), 0);
        }
    }

    // 启动登录页面
    public final void launchLoginPage() {
        // When the vending app is installed, a translucent OperateActivity is started with
        // AppLoginFragment as its entry fragment; otherwise a download dialog is offered.
        if (AppChecks.isVendingInstalled()) {
            AbsActivity.createLauncher(getOwnerActivity(), OperateActivity.class)
                .setEntryFragment(AppLoginFragment.class)
                .setTheme(ResUtil.getStyleResId("thee.Operate.Theme.Activity.Translucent"))
                .start();
        } else {
            // The download referrer is stored on EventArgs before the download dialog is shown.
            EventArgs.downloadPopupReferrer = ResUtil.getStringById(ResUtil.getStringResId(
                    "event_id_vending_app_download_pop_referrer_login_dialog"
            ));
            new AppDownloadDialog().show(getOwnerActivity(), false);
        }
    }

    // 尝试发送验证码
    public final boolean tryLogin(EditText edtPhone, EditText edtCode, TextView tvCode) {
        // Returns false immediately unless stage is 2, so requests during the countdown (1) or
        // with an empty phone field (0) do nothing.
        boolean ok = stage == 2;
        if (ok) {
            // Exactly 11 characters are required, counted on the raw text without trimming, so any
            // spaces count toward the length.
            if (edtPhone.getText().length() == 11) {
                final CheckBox cbAgreement = (CheckBox) findViewById(ResUtil.getIdResId("thee_ope_account_id_cb_agreement"));
                // Agreement gate: with the box ticked the binding request is submitted now;
                // otherwise ProtocolAcceptDialog is shown, and its callback ignores its argument,
                // ticks the box and then submits.
                if (cbAgreement.isChecked()) {
                    AccountController.getInstance().submitAccountBinding(getOwnerActivity(), this, edtPhone, edtCode, tvCode);
                } else {
                    // AccountLoginDialog.this is passed inside the lambda because it is handed to
                    // AccountController as the view callback.
                    ProtocolAcceptDialog protocolAcceptDialog = new ProtocolAcceptDialog(getOwnerActivity(), config.acceptProtocol, result -> {
                        cbAgreement.setChecked(true);
                        AccountController.getInstance().submitAccountBinding(getOwnerActivity(), AccountLoginDialog.this, edtPhone, edtCode, tvCode);
                    });
                    protocolAcceptDialog.show();
                }
            } else {
                // A wrong length shows a toast and turns the result into false, which makes the
                // IME handler hide the keyboard.
                ActivityHelper.showToast(ResUtil.getStringResId("thee_ope_account_sms_send_phone_error"));
                ok = false;
            }
        }
        // true is also returned when submission waits on the protocol dialog, so true means the
        // request was allowed, not that it was sent.
        return ok;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All view ids are resolved by name through ResUtil at runtime, so each named id must
        // exist in the inflated layout.
        EditText edtPhone = (EditText) findViewById(ResUtil.getIdResId("thee_ope_account_id_edt_mobile"));
        EditText edtCode = (EditText) findViewById(ResUtil.getIdResId("thee_ope_account_id_edt_code"));
        TextView tvCode = (TextView) findViewById(ResUtil.getIdResId("thee_ope_account_id_tv_code"));
        TextView tvLogin = (TextView) findViewById(ResUtil.getIdResId("thee_ope_account_mobile_id_tv_commit"));

        EditText edtAccount = (EditText) findViewById(ResUtil.getIdResId("thee_ope_account_id_edt_account"));
        EditText edtPassword = (EditText) findViewById(ResUtil.getIdResId("thee_ope_account_id_edt_password"));
        TextView tvLoginPassword = (TextView) findViewById(ResUtil.getIdResId("thee_ope_account_mobile_id_tv_password_login"));

        TextView tvAppAuth = (TextView) findViewById(ResUtil.getIdResId("thee_ope_account_id_tv_type_app"));
        TextView tvMobile = (TextView) findViewById(ResUtil.getIdResId("thee_ope_account_id_tv_type_mobile"));
        TextView tvPassword = (TextView) findViewById(ResUtil.getIdResId("thee_ope_account_id_tv_type_password"));
        TextView tvOneKey = (TextView) findViewById(ResUtil.getIdResId("thee_ope_account_id_tv_type_quick"));

        View llAppAuth = findViewById(ResUtil.getIdResId("thee_ope_account_id_app_ll_content"));
        View rlQuick = findViewById(ResUtil.getIdResId("thee_ope_account_mobile_id_rl_content"));
        View llOneKey = findViewById(ResUtil.getIdResId("thee_ope_account_id_quick_ll_content"));
        View llPassword = findViewById(ResUtil.getIdResId("thee_ope_account_id_password_rl_content"));

        // 设置选项卡的内容
        setupTabContent(llAppAuth, rlQuick, llOneKey, tvAppAuth, tvMobile, tvOneKey);
        // Password tab visibility is decided before the checks below read it, and its content
        // panel starts hidden whatever the flag is.
        setupPasswordVisibility(tvPassword, llPassword);
        // 登录方式的描述
        setupDescription();
        // 设置帮助按钮的点击事件
        setupHelpButtons();
        // 设置选项卡的可点击
        setupTabClicks(llAppAuth, rlQuick, llOneKey, llPassword, tvAppAuth, tvMobile, tvOneKey, tvPassword);

        // Each block wires only a tab that stayed visible after setupTabContent and
        // setupPasswordVisibility; a hidden tab's buttons get no listeners.
        if (tvAppAuth.getVisibility() == View.VISIBLE) {
            // 安装上架登录
            setupAppAuth();
        }
        if (tvMobile.getVisibility() == View.VISIBLE) {
            // 验证码登录
            setupPhoneInput(edtPhone, edtCode, tvCode, tvLogin);
            // setupPhoneInput has already registered the phone watcher and may have prefilled the
            // number; the clear button, code watcher and click handlers are attached after it.
            setupClearButton(edtPhone);
            setupSubmitEnabling(edtPhone, edtCode, tvLogin);
            setupCodeLogin(edtPhone, edtCode, tvCode);
            setupPhoneLogin(edtPhone, edtCode, tvLogin);
        }
        if (tvPassword.getVisibility() == View.VISIBLE) {
            // 手机号和账号登录
            setupPasswordInput(edtAccount, edtPassword, tvLoginPassword);
            setupPasswordLogin(edtAccount, edtPassword, tvLoginPassword);
        }
        // One-key wiring depends on the tab label's visibility, not on whether llOneKey was chosen
        // as the default panel.
        if (tvOneKey.getVisibility() == View.VISIBLE) {
            // 一键登录
            setupQuickLogin(edtPhone, edtCode);
        }
    }

    // 登录方式的描述
    @Override
    public void setupDescription() {
        // The same tipsText fills the description of the app, phone and one-key panels.
        final TextView tvDescriptionApp = (TextView) findViewById(ResUtil.getIdResId("thee_ope_account_app_id_tv_description"));
        final TextView tvDescriptionPhone = (TextView) findViewById(ResUtil.getIdResId("thee_ope_account_mobile_id_tv_description"));
        final TextView tvDescriptionQuick = (TextView) findViewById(ResUtil.getIdResId("thee_ope_account_quick_id_tv_description"));

        // Html.fromHtml parses the tips as HTML, so markup in config.tipsText is rendered rather
        // than shown literally.
        tvDescriptionApp.setText(Html.fromHtml(config.tipsText));
        tvDescriptionPhone.setText(Html.fromHtml(config.tipsText));
        tvDescriptionQuick.setText(Html.fromHtml(config.tipsText));

        // An empty tipsText hides all three descriptions.
        tvDescriptionApp.setVisibility(TextUtils.isEmpty(config.tipsText) ? View.GONE : View.VISIBLE);
        tvDescriptionPhone.setVisibility(TextUtils.isEmpty(config.tipsText) ? View.GONE : View.VISIBLE);
        tvDescriptionQuick.setVisibility(TextUtils.isEmpty(config.tipsText) ? View.GONE : View.VISIBLE);
    }

    // 服务协议：一键登录可见时按运营商选择协议，否则使用通用协议
    @Override
    public void setupAgreement(int visibility) {
        // Starts empty, which is the text applied when one-key is visible and loginMode is not 0,
        // 1 or 2.
        String agreement = "";
        if (visibility == View.VISIBLE) {
            // The carrier-specific protocol is used only when the one-key content panel is the
            // visible one.
            switch (loginMode) {
                case 0:
                    agreement = config.cmccProtocol;
                    break;
                case 1:
                    agreement = config.ctccProtocol;
                    break;
                case 2:
                    agreement = config.cuccProtocol;
                    break;
            }
        } else {
            // Every other tab uses the general protocol text.
            agreement = config.protocolText;
        }
        final AlignTextView atvAgreement = (AlignTextView) findViewById(ResUtil.getIdResId("thee_ope_account_id_atv_agreement"));
        // Link clicks in the agreement text are delivered to onResult.
        atvAgreement.setOnALabelClick(this);
        atvAgreement.applyText(agreement, ResUtil.getColorResId(
                "thee_ope_color_959595"), 3.0F, 11);
    }

    // 设置帮助按钮的点击事件
    @Override
    public void setupHelpButtons() {
        TextView tvHelpAuth = (TextView) findViewById(ResUtil.getIdResId("thee_ope_account_id_tv_help"));
        // The help entry is hidden when helpText is empty, but its click listener is attached
        // either way.
        tvHelpAuth.setText(config.helpText);
        tvHelpAuth.setVisibility(TextUtils.isEmpty(config.helpText) ? View.GONE : View.VISIBLE);
        tvHelpAuth.setOnClickListener((v) -> {
            // 跳转到帮助界面
            CustomerServiceEntry.getInstance().openHelp(getOwnerActivity());
            // The click is reported after the help screen has been opened.
            EventReporter.reportLoginPopupClick();
        });
        EventArgs.Current.buttonId = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_dialog_help_button"));

        final CheckBox cbAgreement = (CheckBox) findViewById(ResUtil.getIdResId("thee_ope_account_id_cb_agreement"));
        // The listener only reports the click; checking and unchecking are left to the CheckBox
        // itself.
        cbAgreement.setOnClickListener((v) -> {
            EventArgs.Current.buttonId = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_dialog_policy_check"));
            EventReporter.reportLoginPopupClick();
        });
    }

    // 设置选项卡的可点击
    @Override
    public void setupTabClicks(final View llAppAuth,
                               final View rlQuick,
                               final View llOneKey,
                               final View llPassword,
                               final TextView tvAppAuth,
                               final TextView tvMobile,
                               final TextView tvOneKey,
                               final TextView tvPassword) {
        // Each tab listener sets buttonId and currentLoginType, reports the click, and only then
        // switches the panels.
        tvAppAuth.setOnClickListener((view) -> {
            EventArgs.Current.buttonId = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_dialog_app_login_tab"));
            EventArgs.Current.currentLoginType = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_dialog_app_login"));
            EventReporter.reportLoginPopupClick();
            switchTab(llAppAuth, rlQuick, llOneKey, llPassword, 
                    tvAppAuth, tvMobile, tvOneKey, tvPassword, 
                    "#FF4F5B", "#202020", "#202020", "#202020", 
                    View.VISIBLE, View.GONE, View.GONE, View.GONE);
        });
        tvMobile.setOnClickListener((v) -> {
            EventArgs.Current.buttonId = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_dialog_phone_login_tab"));
            EventArgs.Current.currentLoginType = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_dialog_phone_login"));
            EventReporter.reportLoginPopupClick();
            switchTab(llAppAuth, rlQuick, llOneKey, llPassword, 
                    tvAppAuth, tvMobile, tvOneKey, tvPassword, 
                    "#202020", "#FF4F5B", "#202020", "#202020", 
                    View.GONE, View.VISIBLE, View.GONE, View.GONE);
        });
        tvOneKey.setOnClickListener((v) -> {
            EventArgs.Current.buttonId = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_dialog_one_key_login_tab"));
            EventArgs.Current.currentLoginType = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_dialog_one_key_login"));
            EventReporter.reportLoginPopupClick();
            switchTab(llAppAuth, rlQuick, llOneKey, llPassword, 
                    tvAppAuth, tvMobile, tvOneKey, tvPassword, 
                    "#202020", "#202020", "#FF4F5B", "#202020", 
                    View.GONE, View.GONE, View.VISIBLE, View.GONE);
        });
        // The password tab switches panels without writing EventArgs fields or reporting a click.
        tvPassword.setOnClickListener((v) -> {
            switchTab(llAppAuth, rlQuick, llOneKey, llPassword,
                    tvAppAuth, tvMobile, tvOneKey, tvPassword,
                    "#202020", "#202020", "#202020", "#FF4F5B",
                    View.GONE, View.GONE, View.GONE, View.VISIBLE);
        });
    }

    // 设置选项卡的内容
    @Override
    public void setupTabContent(View llAppAuth,
                                View rlQuick,
                                View llOneKey,
                                TextView tvAppAuth,
                                TextView tvMobile,
                                TextView tvOneKey) {
        LoginConfig loginConfig = config;
        // The three labels come straight from config and are shown as the tab texts.
        String appType = loginConfig.quickEntry;
        String mobileType = loginConfig.phoneEntry;
        String oneKeyType = loginConfig.onekeyEntry;
        tvAppAuth.setText(appType);
        tvMobile.setText(mobileType);
        tvOneKey.setText(oneKeyType);
        // Order matters: labels are set first, then empty tabs are hidden, then the layout and
        // default tab are chosen, and finally the agreement is built from llOneKey's visibility as
        // left by the default selection.
        hideEmptyViews(tvAppAuth, tvMobile, tvOneKey, appType, mobileType, oneKeyType);
        updateTypeLayout(tvAppAuth, tvMobile, tvOneKey, llAppAuth, rlQuick, llOneKey);
        setupAgreement(llOneKey.getVisibility());
    }

    // 手机号输入栏
    @Override
    public void setupPhoneInput(EditText edtPhone,
                                EditText edtCode,
                                TextView tvCode,
                                TextView tvLogin) {
        // tvClear is shown only while the phone field holds text, and is updated in the watcher
        // below.
        TextView tvClear = (TextView) findViewById(ResUtil.getIdResId("thee_ope_account_id_tv_clear"));

        // Watches the phone field only; the code field's changes are handled by the watcher in
        // setupSubmitEnabling.
        final TextWatcher textWatcher = new SimpleTextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);

                // 记录两个编辑框的状态
                final String phone = edtPhone.getText().toString().trim();
                final String code = edtCode.getText().toString().trim();

                // During the countdown (stage 1) the code button is left untouched, so typing
                // cannot re-enable sending before the timer ends.
                if (stage != 1) {
                    // Only emptiness of the trimmed phone is tested here; the 11-character rule is
                    // applied later in tryLogin.
                    boolean canSend = !TextUtils.isEmpty(phone);

                    // 获取验证码控件的样式
                    tvCode.setTextColor(Color.parseColor(canSend ? "#FF4F5B" : "#959595"));

                    // 更新发送状态
                    stage = canSend ? 2 : 0;
                }

                // The login button needs both trimmed fields non-empty; this duplicates the rule
                // in setupSubmitEnabling so that both fields keep the button in sync.
                boolean enabled = !TextUtils.isEmpty(phone) && !TextUtils.isEmpty(code);

                tvLogin.setEnabled(enabled);
                tvLogin.setTextColor(Color.parseColor(enabled ? "#FFFFFF" : "#FF959D"));

                // Untrimmed text is checked here, so a phone field holding only spaces still shows
                // the clear button.
                tvClear.setVisibility(TextUtils.isEmpty(edtPhone.getText().toString()) ? View.GONE : View.VISIBLE);
            }
        };

        // The watcher is registered before the prefill below, so a restored number updates stage,
        // colors and the clear button at once.
        edtPhone.addTextChangedListener(textWatcher);

        // 键盘点击事件
        edtPhone.setOnEditorActionListener((v, actionId, event) -> {
            // The keyboard's Next action requests a code through tryLogin; on refusal the keyboard
            // is hidden, and returning false leaves the action unconsumed so the editor's default
            // handling still runs.
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                boolean ok = tryLogin(edtPhone, edtCode, tvCode);
                if (!ok) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getOwnerActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return false;
        });

        // 回填上次登录的账号
        String phone = EncryptedPrefs.loadString(
                "KEY_LAST_LOGIN_ACCOUNT", "");
        // Restores the last login account when one was stored; with no stored value the field
        // keeps its layout text.
        if (!TextUtils.isEmpty(phone)) {
            edtPhone.setText(phone);
        }
    }

    // 清除按钮点击事件
    public void setupClearButton(EditText edtPhone) {
        View tvClear = findViewById(ResUtil.getIdResId("thee_ope_account_id_tv_clear"));
        tvClear.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                // Clearing triggers the phone watcher: stage drops to 0 unless a countdown is
                // running, the login button is disabled and the clear button is hidden.
                edtPhone.setText("");
                edtPhone.requestFocus();
                InputMethodManager imm = (InputMethodManager) getOwnerActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // Focus is requested first, because the keyboard is shown for the focused field.
                imm.showSoftInput(edtPhone, 0);
            }
        });
    }

    // 提交按钮激活状态
    @Override
    public void setupSubmitEnabling(final EditText edtPhone, 
                                    EditText edtCode, 
                                    final TextView tvLogin) {
        // Recomputes the login button state with the same rule as the phone watcher, using trimmed
        // text from both fields.
        final TextWatcher textWatcher = new SimpleTextWatcher() {
            
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);

                final String phone = edtPhone.getText().toString().trim();
                final String code = edtCode.getText().toString().trim();

                boolean enabled = !TextUtils.isEmpty(phone) && !TextUtils.isEmpty(code);

                tvLogin.setEnabled(enabled);
                tvLogin.setTextColor(Color.parseColor(enabled ? "#FFFFFF" : "#FF959D"));
            }
        };

        // Only the code field is watched here; phone changes already reach the button through
        // setupPhoneInput.
        edtCode.addTextChangedListener(textWatcher);
    }

    // 发送验证码
    @Override
    public void sendSmsCode(final TextView tvCode,
                            final EditText edtPhone, 
                            EditText edtCode, 
                            int interval, 
                            String path) {
        // 显示 Toast 提示
        ActivityHelper.showToast(path);

        // 开始倒计时
        final TimeMachine intervalTimer = new TimeMachine(1L);
        // Each tick either shows the seconds left on the code button and keeps stage at 1, or, on
        // the last tick, restores the button and shuts the timer down.
        intervalTimer.addTickListener(new TimeMachine.IntervalTask(interval) {
            @Override
            public void onTick(boolean isLap, long previousTick, 
                               long currentTick, long threshold) {
                // Example with a threshold of 60: tick 0 greys the button and shows 59; tick 58
                // shows 1; tick 59 satisfies 59 + 1 >= 60, so the button returns to the send text
                // with stage 2 if a phone is present, or 0 if not.
                if (currentTick + 1 >= this.threshold) {
                    // 获取到手机号
                    final String phone = edtPhone.getText().toString().trim();
                    boolean canSend = !TextUtils.isEmpty(phone);

                    // 设置控件的颜色
                    tvCode.setTextColor(Color.parseColor(canSend ? "#FF4F5B" : "#959595"));

                    // 提示重新发送
                    stage = canSend ? 2 : 0;
                    tvCode.setText(ResUtil.getStringResId(
                            "thee_ope_account_code_send"));

                    // 关闭计时器
                    intervalTimer.stopTicking();
                    // 移除监听
                    intervalTimer.removeTickListener(this);
                } else {
                    // 判断当前是否是首次 Tick
                    if (currentTick == 0) {
                        // On the first tick the button is greyed; stage is set to 0 here and then
                        // to 1 at the end of this branch.
                        tvCode.setTextColor(Color.parseColor("#959595"));
                        stage = 0;
                    }

                    // 更新组件状态
                    tvCode.setText(ResUtil.formatStringById(ResUtil.getStringResId(
                            "thee_ope_account_code_interval"),
                            new Object[]{this.threshold - currentTick - 1}));
                    // Stage 1 makes the phone watcher and tryLogin leave the code button alone
                    // until the countdown finishes.
                    stage = 1;
                }
            }
        });
        // The countdown begins only after the listener is added.
        intervalTimer.start();
    }

    // 弹出确认窗口
    @Override
    public void showSmsConfirm(final String phone, final String smsContent, String path) {
        // Offers to open the device SMS composer; the path argument is passed through to
        // ConfirmDialog unchanged.
        ConfirmDialog confirmDialog = new ConfirmDialog(getOwnerActivity(), new AbsDialog.DialogBuilder()
                .setNegativeButtonRes(ResUtil.getStringResId("thee_action_close"),
                        (dialog, which) -> dialog.dismiss())
                .setPositiveButtonRes(ResUtil.getStringResId("thee_ope_account_sms_send"),
                        (dialog, which) -> {
                            // 打开短信编辑界面
                            Uri uri = Uri.parse("smsto:" + phone);
                            // ACTION_SENDTO with an smsto: URI addresses the message to phone, and
                            // the sms_body extra prefills its text.
                            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                            intent.putExtra("sms_body", smsContent);
                            // startActivity throws ActivityNotFoundException if no installed app
                            // handles SMS sending.
                            getOwnerActivity().startActivity(intent);
                            dialog.dismiss();
                        }), path);
        confirmDialog.show();
    }

    // 手机号登录按钮
    @Override
    public void setupPhoneLogin(final EditText edtPhone,
                                final EditText edtCode,
                                TextView tvLogin) {
        // Reports the login click, then applies the same agreement gate as tryLogin before handing
        // both fields to AccountController.
        tvLogin.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                EventArgs.Current.buttonId = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_dialog_login_button"));
                EventReporter.reportLoginPopupClick();
                final CheckBox cbAgreement = (CheckBox) findViewById(ResUtil.getIdResId("thee_ope_account_id_cb_agreement"));
                if (cbAgreement.isChecked()) {
                    AccountController.getInstance().onMobileLoginClick(getOwnerActivity(), edtPhone, edtCode);
                } else {
                    ProtocolAcceptDialog protocolAcceptDialog = new ProtocolAcceptDialog(getOwnerActivity(), config.acceptProtocol, result -> {
                        cbAgreement.setChecked(true);
                        AccountController.getInstance().onMobileLoginClick(getOwnerActivity(), edtPhone, edtCode);
                    });
                    protocolAcceptDialog.show();
                }
            }
        });
    }


    /**
     * The account-password tab appears only when the KEY_USERNAME_LOGIN flag is stored as true.
     */
    @Override
    public void setupPasswordVisibility(TextView tvPassword, View llPassword) {
        // 根据本地开关显示账号登录选项
        tvPassword.setVisibility(EncryptedPrefs.loadBoolean(KEY_USERNAME_LOGIN, false) ? View.VISIBLE: View.GONE);
        // The panel is hidden here and is shown only by switchTab when the password tab is
        // clicked.
        llPassword.setVisibility(View.GONE);
    }


    // 启用账号和密码登录
    @Override
    public void setupPasswordInput(final EditText edtAccount, 
                                   final EditText edtPassword, 
                                   final TextView tvLoginPassword) {
        // One watcher is shared by both fields, so editing either one rechecks that account and
        // password are both non-empty after trimming.
        final TextWatcher textWatcher = new SimpleTextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);

                // 记录两个编辑框的状态
                final String phone = edtAccount.getText().toString().trim();
                final String password = edtPassword.getText().toString().trim();

                boolean enabled = !TextUtils.isEmpty(phone) && !TextUtils.isEmpty(password);

                tvLoginPassword.setEnabled(enabled);
                tvLoginPassword.setTextColor(Color.parseColor(enabled ? "#FFFFFF" : "#FF959D"));
            }
        };

        edtAccount.addTextChangedListener(textWatcher);
        edtPassword.addTextChangedListener(textWatcher);
    }
    
    // 登录按钮点击事件
    @Override
    public void setupPasswordLogin(final EditText edtAccount, 
                                   final EditText edtPassword, 
                                   final TextView tvLoginPassword) {
        // Reports the click, then gates on the agreement before AccountController reads the
        // account and password fields.
        tvLoginPassword.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                EventArgs.Current.buttonId = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_dialog_login_button"));
                EventReporter.reportLoginPopupClick();
                final CheckBox cbAgreement = (CheckBox) findViewById(ResUtil.getIdResId("thee_ope_account_id_cb_agreement"));
                if (cbAgreement.isChecked()) {
                    AccountController.getInstance().onPasswordLoginClick(getOwnerActivity(), edtAccount, edtPassword);
                } else {
                    ProtocolAcceptDialog protocolAcceptDialog = new ProtocolAcceptDialog(getOwnerActivity(), config.acceptProtocol, result -> {
                        cbAgreement.setChecked(true);
                        AccountController.getInstance().onPasswordLoginClick(getOwnerActivity(), edtAccount, edtPassword);
                    });
                    protocolAcceptDialog.show();
                }
            }
        });
    }

    // 授权登录按钮点击事件
    @Override
    public void setupAppAuth() {
        // The authorization button reports the click, then passes the agreement gate before
        // launchLoginPage chooses between starting the login page and offering the download.
        findViewById(ResUtil.getIdResId("thee_ope_account_mobile_id_app_auth")).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                EventArgs.Current.buttonId = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_dialog_login_button"));
                EventReporter.reportLoginPopupClick();
                final CheckBox cbAgreement = (CheckBox) findViewById(ResUtil.getIdResId("thee_ope_account_id_cb_agreement"));
                if (cbAgreement.isChecked()) {
                    launchLoginPage();
                } else {
                    ProtocolAcceptDialog protocolAcceptDialog = new ProtocolAcceptDialog(getOwnerActivity(), config.acceptProtocol, result -> {
                        cbAgreement.setChecked(true);
                        launchLoginPage();
                    });
                    protocolAcceptDialog.show();
                }
            }
        });
    }

    // 验证码登录
    @Override
    public void setupCodeLogin(final EditText edtPhone, 
                               final EditText edtCode, 
                               final TextView tvCode) {
        // 点击获取验证码
        tvCode.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                // The result is not used here; a refused request shows a toast only for a wrong
                // phone length and otherwise does nothing.
                tryLogin(edtPhone, edtCode, tvCode);
            }
        });
    }

    @Override
    public void setupQuickLogin(final EditText edtPhone, final EditText edtCode) {
        TextView tvQuickType = (TextView) findViewById(ResUtil.getIdResId("thee_ope_account_quick_id_tv_type"));
        // The one-key tip follows loginMode; for values other than 0, 1 or 2 the layout's text is
        // kept.
        switch (loginMode) {
            case 0:
                tvQuickType.setText(config.cmccTip);
                break;
            case 1:
                tvQuickType.setText(config.ctccTip);
                break;
            case 2:
                tvQuickType.setText(config.cuccTip);
                break;
        }
        TextView tvPhone = (TextView) findViewById(ResUtil.getIdResId("thee_ope_account_quick_id_tv_phone"));
        tvPhone.setText(maskedPhone);
        // The one-key button reports the click and then applies the same agreement gate before
        // quickLoginHelper starts the carrier flow.
        setClickListener(ResUtil.getIdResId("thee_ope_account_mobile_id_tv_quick_login"), new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                EventArgs.Current.buttonId = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_dialog_login_button"));
                EventReporter.reportLoginPopupClick();
                final CheckBox cbAgreement = (CheckBox) findViewById(ResUtil.getIdResId("thee_ope_account_id_cb_agreement"));
                if (cbAgreement.isChecked()) {
                    quickLoginHelper.startLogin(getOwnerActivity());
                } else {
                    ProtocolAcceptDialog protocolAcceptDialog = new ProtocolAcceptDialog(getOwnerActivity(), config.acceptProtocol, result -> {
                        cbAgreement.setChecked(true);
                        quickLoginHelper.startLogin(getOwnerActivity());
                    });
                    protocolAcceptDialog.show();
                }
            }
        });
    }

    // 服务协议链接的点击事件
    @Override
    public void onResult(AlResult<String> result) {
        // Opens the agreement link whose target is carried in result.data(), using the owner
        // activity as context.
        LinkOpener.open(getOwnerActivity(), result.data());
    }

    @Override
    public void show() {
        // The exposure event is reported only after super.show() has run.
        super.show();
        EventReporter.reportEvent("login_popup_exposure");
    }
}
