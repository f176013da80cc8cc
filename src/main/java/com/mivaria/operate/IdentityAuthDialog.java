/*
 * Runs a real-name check in a dialog that collects a name and an ID number, and that does not
 * close when the user touches outside it. Nearly every label, hint, link and tip shown comes from
 * the AuthUiConfig passed in. onCreate looks up the views, bindContent fills them and shows or
 * hides them from the config, and bindActions wires clicks and text watchers. Both listener
 * setters therefore have to be called before the dialog is first shown. Submitting shows a
 * progress dialog and sends the pair through RealNameApi. On success finishAuth reloads
 * verification state and dismisses; on failure the returned message replaces the red warning text.
 */
package com.mivaria.operate;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivaria.operate.anti.CloseDialog;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ProgressDialog;

import static com.mivaria.operate.ResultCodes.clearAccountState;
import static com.mivaria.operate.ResultCodes.isAuthFailure;
import static com.mivaria.operate.ResultCodes.isSuccessOrPending;
import static com.mivaria.operate.ResUtil.getColorResId;
import static com.mivaria.operate.ResUtil.getDimenResId;
import static com.mivaria.operate.ResUtil.getIdResId;
import static com.mivaria.operate.ResUtil.getLayoutResId;
import static com.mivaria.operate.ResUtil.getStringResId;

/**
 * Acts as its own click listener for the commit button and both links, and is passed to
 * setOnALabelClick on every rich-text view; onResult opens whatever URL such a callback delivers.
 */
public class IdentityAuthDialog extends CloseDialog
        implements View.OnClickListener, AlResultCallback<String> {

    /**
     * Assigned in bindContent, not with the other views in onCreate; onClick reads its visibility
     * when it redraws the warning row after a failed submit.
     */
    public ImageView warnIcon;
    public AlignTextView warnTipView;
    public EditText nameInput;
    public EditText idInput;
    public TextView commitButton;
    /**
     * Read without null checks in bindContent and onCreate, so a null config or a null nested
     * object (closeButton, switchAccountButton, autLink, link, button, lawContent) fails while the
     * dialog is being created.
     */
    public final AuthUiConfig uiConfig;

    /**
     * Both listeners are read only once, when bindActions attaches them; a value set after
     * onCreate never reaches the close image or the switch-account row.
     */
    public View.OnClickListener closeClickListener;
    public View.OnClickListener accountClickListener;

    /**
     * The width resource is picked from the portrait flag in the SDK options once, here at
     * construction.
     */
    public IdentityAuthDialog(Activity activity, AuthUiConfig config) {
        super(activity, new AbsDialog.DialogBuilder()
                .setLayout(getLayoutResId("thee_ope_anti_auth_dialog"))
                .setWidthRes(TheeOperate.getOptions().isPortrait()
                        ? getDimenResId("thee_ope_aga_guest_auth_w_port")
                        : getDimenResId("thee_ope_aga_guest_auth_w_land")));

        // Lets getOwnerActivity supply the host activity later for the progress dialog, the
        // customer-service entry and the link opener.
        setOwnerActivity(activity);
        uiConfig = config;
    }

    /**
     * Returns this so setters can be chained before show().
     */
    public IdentityAuthDialog setCloseClickListener(View.OnClickListener closeClickListener) {
        this.closeClickListener = closeClickListener;
        return this;
    }

    public IdentityAuthDialog setAccountClickListener(View.OnClickListener listener) {
        accountClickListener = listener;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(false);

        //关闭按钮
        ImageView closeImg = findViewById(getIdResId("thee_ope_id_iv_close"));
        //切换账号
        LinearLayout switchAccountView = findViewById(getIdResId("thee_ope_id_ll_account"));
        TextView accountTv = findViewById(getIdResId("thee_ope_id_tv_account"));
        //标题
        AlignTextView titleTv = findViewById(getIdResId("thee_ope_id_atv_title"));

        //错误提示
        warnTipView = findViewById(getIdResId("thee_ope_id_atv_warn_tip"));
        //姓名标签
        TextView nameLabel = findViewById(getIdResId("thee_ope_id_tv_name"));
        //身份证号标签
        TextView idcardLabel = findViewById(getIdResId("thee_ope_id_tv_identify"));
        //使用说明
        AlignTextView warnPop = findViewById(getIdResId("thee_ope_id_atv_tip"));
        //外国人认证
        AlignTextView foreignAuth = findViewById(getIdResId("thee_ope_id_atv_foreign"));
        //链接
        AlignTextView tvAnnotation = findViewById(getIdResId("thee_ope_id_atv_link"));
        //提交
        commitButton = findViewById(getIdResId("thee_ope_id_tv_commit"));
        //姓名输入
        nameInput = findViewById(getIdResId("thee_ope_id_edt_name"));
        //身份证号输入
        idInput = findViewById(getIdResId("thee_ope_id_edt_identify"));
        // Shows the lawContent text, filled in by bindContent.
        AlignTextView deviceTips = findViewById(getIdResId("thee_ope_id_atv_destroy"));

        // bindContent also assigns warnIcon, which onClick depends on; the dim amount is applied
        // last, once the window exists.
        bindContent(closeImg, switchAccountView, accountTv, titleTv, warnTipView,
                nameLabel, idcardLabel, warnPop, foreignAuth, tvAnnotation, deviceTips);

        bindActions(closeImg, switchAccountView, titleTv, warnTipView,
                warnPop, tvAnnotation, foreignAuth, deviceTips);
        setDimAmount(uiConfig.transparency);
    }

    public final void bindContent(final ImageView closeImg,
                     final LinearLayout switchAccountView, final TextView accountTv,
                     final AlignTextView titleTv, final AlignTextView warnTipView,
                     final TextView nameLabel, final TextView idcardLabel,
                     final AlignTextView warnPop, final AlignTextView foreignAuth,
                     final AlignTextView tvAnnotation, final AlignTextView deviceTips) {
        // The close image appears only when closeButton.func is non-empty; null also counts as
        // empty.
        closeImg.setVisibility(TextUtils.isEmpty(uiConfig.closeButton.func) ? View.GONE : View.VISIBLE);

        AuthUiConfig.ButtonWithSwitch switchButton = uiConfig.switchAccountButton;
        // INVISIBLE rather than GONE keeps the row's layout space when the switch button is turned
        // off.
        switchAccountView.setVisibility(switchButton.show ? View.VISIBLE : View.INVISIBLE);
        accountTv.setText(switchButton.name);
        //标题
        titleTv.applyText(uiConfig.title, getColorResId("thee_ope_color_333333"), 3, 15);

        //错误提示
        warnIcon = findViewById(getIdResId("thee_ope_id_iv_warn_tip"));
        warnTipView.applyText(uiConfig.errTips, getColorResId("thee_ope_color_ff5b45"), 2, 12);
        // Only errTipsIcon == 1 shows the icon. The row that follows is visible when either the
        // icon or the tip text is visible, so errTipsIcon 0 with a hidden tip collapses the whole
        // row.
        warnIcon.setVisibility(uiConfig.errTipsIcon == 1 ? View.VISIBLE : View.GONE);
        findViewById(getIdResId("thee_ope_id_ll_warn_tip"))
                .setVisibility((warnIcon.getVisibility() == View.VISIBLE
                        || warnTipView.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);
        //姓名标签
        setTextOrHide(nameLabel, uiConfig.labelName);
        //身份证号标签
        setTextOrHide(idcardLabel, uiConfig.labelIdcard);

        // Each input mirrors its label's visibility, so an empty labelName hides both the label
        // and its field.
        nameInput.setVisibility(nameLabel.getVisibility());
        idInput.setVisibility(idcardLabel.getVisibility());
        nameInput.setHint(uiConfig.inputNamePlaceholder);
        idInput.setHint(uiConfig.inputIdcardPlaceholder);
        //使用说明
        warnPop.applyText(uiConfig.tips, getColorResId("thee_ope_color_bbbbbb"), 2, 13);

        foreignAuth.applyText(uiConfig.autLink.name, getColorResId("thee_ope_color_primary"), 2, 13);
        tvAnnotation.applyText(uiConfig.link.name, getColorResId("thee_ope_color_primary"), 2, 13);
        // The divider between the two links appears only when both are visible, while the
        // container below appears when at least one is.
        findViewById(getIdResId("thee_ope_id_view_line"))
                .setVisibility((foreignAuth.getVisibility() == View.VISIBLE
                        && tvAnnotation.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);
        findViewById(getIdResId("thee_ope_id_ll_link"))
                .setVisibility((foreignAuth.getVisibility() == View.VISIBLE || tvAnnotation.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);

        //提交
        setTextOrHide(commitButton, uiConfig.button.name);

        deviceTips.applyText(uiConfig.lawContent.content, getColorResId("thee_ope_color_bbbbbb"), 2, 11);
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so either hides the view; any other value shows
     * the view with that text.
     */
    public final void setTextOrHide(TextView textView, String buttonParams) {
        if (TextUtils.isEmpty(buttonParams)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(buttonParams);
        }
    }

    public final void bindActions(
            final ImageView closeImg,
            final LinearLayout switchAccountView,
            final AlignTextView titleTv,
            final AlignTextView warnTipView,
            final AlignTextView warnPop,
            final AlignTextView tvAnnotation,
            final AlignTextView foreignAuth,
            final AlignTextView deviceTips) {

        closeImg.setOnClickListener(closeClickListener);
        switchAccountView.setOnClickListener(accountClickListener);
        // One watcher is shared by both fields and rereads both on every edit. For example, "Li"
        // with an empty ID leaves the button disabled. A space alone counts as non-empty.
        SimpleTextWatcher watcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable arg) {
                super.afterTextChanged(arg);
                commitButton.setEnabled(!TextUtils.isEmpty(nameInput.getText())
                        && !TextUtils.isEmpty(idInput.getText()));
            }
        };

        nameInput.addTextChangedListener(watcher);
        idInput.addTextChangedListener(watcher);

        // These three route to onClick, which tells them apart by view id.
        tvAnnotation.setOnClickListener(this);
        commitButton.setOnClickListener(this);
        foreignAuth.setOnClickListener(this);

        //富文本点击
        titleTv.setOnALabelClick(this);
        // Label clicks inside the rich text are delivered to onResult.
        warnTipView.setOnALabelClick(this);
        warnPop.setOnALabelClick(this);
        tvAnnotation.setOnALabelClick(this);
        foreignAuth.setOnALabelClick(this);
        deviceTips.setOnALabelClick(this);
    }

    /**
     * Static, and takes the dialog as an argument. On an auth-failure payload it only toasts the
     * message and leaves the dialog open. Otherwise it clears account state when the payload is
     * success-or-pending or when StateChecker asks for a reset, which can run the clear twice. It
     * then dismisses the dialog and releases the verify-info component.
     */
    public static void finishAuth(IdentityAuthDialog self) {
        AppComponents.getInstance().getVerifyInfo().loadAd(false, false, (payload) -> {
            if (isAuthFailure(payload)) {
                ActivityHelper.showToast(payload.message());
                return;
            }

            if (isSuccessOrPending(payload)) clearAccountState();
            if (StateChecker.shouldReset()) clearAccountState();

            self.dismiss();
            AppComponents.getInstance().getVerifyInfo().release();
        });
    }

    @Override
    public void onClick(View view) {
        // Ids are resolved by name at runtime through getIdResId, so they are compared in an
        // if-chain rather than a switch on constants.
        int id = view.getId();
        if (id == getIdResId("thee_ope_id_tv_commit")) {
            // Dismissed first thing in the callback, whatever the outcome.
            Dialog dialog = new ProgressDialog(getOwnerActivity(), getStringResId("thee_ope_progress"));
            dialog.show();
            // The values are read once at click time and sent untrimmed.
            String name = nameInput.getText().toString();
            String idcard = idInput.getText().toString();
            RealNameApi.submitRealName(name, idcard, (payload) -> {
                dialog.dismiss();
                if (payload.success()) {
                    ActivityHelper.showToast(payload.message());
                    finishAuth(this);//认证成功结束流程
                } else {
                    String error = payload.message();
                    // An empty error leaves the current warning unchanged. Otherwise the red text
                    // is replaced and the row visibility is recomputed with the same rule
                    // bindContent uses.
                    if (!TextUtils.isEmpty(error)) {
                        warnTipView.setTextWithStyle(error, ResUtil.getColorResId("thee_ope_color_ff5b45"), 2, 12);
                        findViewById(getIdResId("thee_ope_id_ll_warn_tip")).setVisibility((warnIcon.getVisibility() == View.VISIBLE || warnTipView.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);
                    }
                }
            });
        } else if (id == getIdResId("thee_ope_id_atv_foreign")) {
            //外国人认证
        } else if (id == getIdResId("thee_ope_id_atv_link")) {
            //链接
            CustomerServiceEntry.getInstance().open(getOwnerActivity());
        }
    }

    @Override
    public void onResult(AlResult<String> result) {
        // The callback data is treated as a URL and opened against the owner activity.
        String url = result.data();
        LinkOpener.open(getOwnerActivity(), url);
    }

    /**
     * The window's attributes are copied, changed and written back with setAttributes, which
     * applies the new dimAmount. Android reads 0 as no dimming and 1 as fully dark.
     */
    public final void setDimAmount(float v) {
        Window w = getWindow();
        WindowManager.LayoutParams d = w.getAttributes();
        d.dimAmount = v;
        w.setAttributes(d);
    }
}
