/*
 * Fetches server-configured popup content and runs the policy agreement dialog. showPolicyPopup
 * requests the sdk_popup_protocol label and builds a PolicyDialog from the parsed PolicyConfig.
 * When a button is pressed, its server-supplied func string goes through handleLoginChoice to a
 * result, and whether the user declined is recorded before that result is passed on.
 * showLoginPopup fetches the login popup configuration from the same endpoint under a different
 * key. Links tapped inside the dialog's text come back to PolicyDialog.onResult and open from the
 * owning activity.
 */
package com.mivaria.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;
import com.mivaria.operate.support.component.MaxHeightScrollView;
import com.mivaria.operate.support.network.RequestBuilder;

import org.json.JSONObject;

public class PolicyPopups {

    /**
     * Both popup requests go to this one endpoint, and the key body parameter selects which label
     * comes back.
     */
    public static final String LABEL_SINGLE_PATH = ApiConfig.sdkApiUrl + "label-single";

    /**
     * 展示协议弹窗
     */
    public static void showPolicyPopup(Activity activity, AlResultCallback<Void> callback) {
        ChainedMap params = AppComponents.getInstance().getCommonParams();
        params.put("key", "sdk_popup_protocol");
        RequestBuilder.post()
                .setUrl(LABEL_SINGLE_PATH)
                .addBodyParams(params)
                .executeAsync(PolicyConfig.class, result -> {
                    // A failed request never shows a dialog; the callback gets code 3 with the
                    // server message instead.
                    if (result.success()) {
                        PolicyDialog dialog = new PolicyDialog(activity, result.data(), loginResult -> {
                            // Any unsuccessful choice, such as cancel or kill_process, marks the
                            // policy as declined, and only the ok path clears it.
                            boolean success = loginResult.success();
                            AppComponents.getInstance().setPolicyDeclined(!success);
                            callback.onResult(loginResult);
                        });
                        dialog.show();
                    } else {
                        callback.onResult(new AlResult<>(3, false, result.message()));
                    }
                });
    }

    /**
     * 请求登录弹窗配置
     */
    public static void showLoginPopup(AlResultCallback<LoginConfig> callback) {
        ChainedMap params = AppComponents.getInstance().getCommonParams();
        params.put("key", "sdk_popup_login");
        RequestBuilder.post()
                .setUrl(LABEL_SINGLE_PATH)
                .addBodyParams(params)
                .executeAsync(LoginConfig.class, callback);
    }

    /**
     * Maps a button's func string to a result. cancel and kill_process dismiss the dialog and
     * report codes 1 and 5 with a message resource id. ok dismisses and reports success only while
     * the network is up; otherwise a toast appears and the dialog stays open with no callback. Any
     * other string only records the click.
     */
    public static void handleLoginChoice(DialogInterface dialog, String choice, AlResultCallback<Void> callback) {
        EventReporter.reportPolicyPopupClick();
        switch (choice) {
            case "cancel":
                dialog.dismiss();
                callback.onResult(new AlResult<>(1, false, ResUtil.getStringResId("thee_ope_account_login_disagreement")));
                break;
            case "ok":
                if (AppChecks.isNetworkAvailable()) {
                    dialog.dismiss();
                    callback.onResult(AlResult.OK);
                } else {
                    ActivityHelper.showToast(ResUtil.getStringResId("thee_ope_account_login_error"));
                }
                break;
            case "kill_process":
                dialog.dismiss();
                callback.onResult(new AlResult<>(5, false, ResUtil.getStringResId("thee_ope_quit_game")));
                break;
        }
    }

    /**
     * Accepts a response only with code 0 and a non-empty result, then reads the title, content,
     * read text and the two button objects.
     */
    public static class PolicyConfig implements ResponseParser {
        public String title, content, readText;
        public String okName, okFunc;
        public String cancelName, cancelFunc;

        @Override
        public boolean isSuccess(int httpCode, JSONObject json) {
            return new JsonChecker()
                    .addEquals(0, "code")
                    .addNotEmpty("result")
                    .validate(json);
        }

        @Override
        public void parse(JSONObject json) {
            JSONObject btnOk, btnCancel;
            title = json.optString("title");
            content = json.optString("content");
            readText = json.optString("read");
            // A missing button object leaves both its name and func null, while a present object
            // without those keys gives empty strings from optString.
            okName = (btnOk = json.optJSONObject("btn_ok")) == null ? null : btnOk.optString("name");
            okFunc = btnOk == null ? null : btnOk.optString("func");
            cancelName = (btnCancel = json.optJSONObject("btn_cancel")) == null ? null : btnCancel.optString("name");
            cancelFunc = btnCancel == null ? null : btnCancel.optString("func");
        }
    }

    public static class PolicyDialog extends ActionDialog implements AlResultCallback<String> {

        public final PolicyConfig policy;

        public PolicyDialog(Activity activity, PolicyConfig policy, AlResultCallback<Void> result) {
            super(activity, buildDialog(activity, policy, result));
            setOwnerActivity(activity);
            this.policy = policy;
        }

        private static AbsDialog.DialogBuilder buildDialog(Activity activity, PolicyConfig policy, AlResultCallback<Void> result) {
            AbsDialog.DialogBuilder builder = new AbsDialog.DialogBuilder()
                    .setLayout(ResUtil.getLayoutResId("thee_ope_account_agreement_dialog"))
                    .setWidthRes(ResUtil.getDimenResId("thee_dialog_width_medium"));
            String name;
            // An empty or missing button name passes null text to the builder; otherwise the name
            // is parsed as HTML. The cancel button forwards cancelFunc and the ok button forwards
            // okFunc, so the server decides what each button does.
            builder = builder.setNegativeButton(TextUtils.isEmpty(name = policy.cancelName) ? null : Html.fromHtml(name), (dialog, which) -> {
                // The shared static event name is set before forwarding, so it is already assigned
                // when handleLoginChoice reports the click.
                EventTracker.EventArgs.eventName = ResUtil.getStringById(ResUtil.getStringResId("event_id_policy_click_cancel"));
                forwardLoginChoice(dialog, policy.cancelFunc, result);
            });
            return builder.setPositiveButton(TextUtils.isEmpty(name = policy.okName) ? null : Html.fromHtml(name), (dialog, which) -> {
                EventTracker.EventArgs.eventName = ResUtil.getStringById(ResUtil.getStringResId("event_id_policy_click_agree"));
                forwardLoginChoice(dialog, policy.okFunc, result);
            });
        }

        @Override
        public void bindContent() {
            MaxHeightScrollView readMSV = findViewById(ResUtil.getIdResId("thee_ope_id_msv_read"));
            // Caps the read area at 70 dp converted to pixels; on a display with density 2 that is
            // 140 px.
            int maxHeight = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 70, ResUtil.getResources().getDisplayMetrics()
            );
            readMSV.setMaxHeightIntValue(maxHeight);
            AlignTextView titleATV = findViewById(ResUtil.getIdResId("thee_ope_id_atv_title"));
            AlignTextView contentATV = findViewById(ResUtil.getIdResId("thee_ope_id_atv_content"));
            AlignTextView readATV = findViewById(ResUtil.getIdResId("thee_ope_id_atv_read"));
            titleATV.applyText(policy.title, ResUtil.getColorResId("thee_ope_color_333333"), 4.5f, 16);
            contentATV.applyText(policy.content, ResUtil.getColorResId("thee_ope_color_333333"), 4, 14);
            readATV.applyText(policy.readText, ResUtil.getColorResId("thee_ope_color_666666"), 4, 14);
            // The dialog itself receives label clicks from all three text views and handles them
            // in onResult.
            titleATV.setOnALabelClick(this);
            contentATV.setOnALabelClick(this);
            readATV.setOnALabelClick(this);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            // Runs on every focus change, whether focus is gained or lost: the placeholder is
            // hidden and becomes visible again 500 ms later.
            final View view = findViewById(ResUtil.getIdResId("thee_ope_id_agreement_placeholder"));
            view.setVisibility(View.GONE);
            view.postDelayed(() -> view.setVisibility(View.VISIBLE), 500L);
        }

        @Override
        public void onResult(AlResult<String> result) {
            // The clicked label's data is opened as a link from the owning activity set in the
            // constructor.
            LinkOpener.open(getOwnerActivity(), result.data());
        }

        @Override
        public void show() {
            super.show();
            EventReporter.reportEvent("policy_popup_exposure");
        }

    }

    /**
     * Plain pass-through to handleLoginChoice, used by both dialog buttons.
     */
    public static void forwardLoginChoice(DialogInterface dialog, String choice, AlResultCallback<Void> callback) {
        handleLoginChoice(dialog, choice, callback);
    }

}
