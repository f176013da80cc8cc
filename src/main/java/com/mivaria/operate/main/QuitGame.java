/*
 * Entry point for the exit popup. exit fetches the popup description, caches it in a static model
 * and shows an ExitDialog built from it, or from default strings when the fetch yields nothing.
 * Static fields carry state between calls and the dialog classes: show blocks re-entry until
 * ExitDialog.dismiss clears it, exitDialog is reused for the same activity, and bannerImg is the
 * banner view last bound by a dialog. A fetch that yields no model leaves model null, so the next
 * exit call asks the server again. The button listeners receive the model and decide whether the
 * game quits.
 */
package com.mivaria.operate.main;

import android.app.Activity;
import android.support.annotation.Keep;

import com.mivaria.operate.ApiConfig;
import com.mivaria.operate.AppComponents;
import com.mivaria.operate.EventTracker;
import com.mivaria.operate.JsonChecker;
import com.mivaria.operate.ResUtil;
import com.mivaria.operate.ResponseParser;
import com.mivaria.operate.AlResultCallback;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;
import com.mivaria.operate.support.network.ImageLoaderHelper;
import com.mivaria.operate.support.network.NetworkImageView;
import com.mivaria.operate.support.network.RequestBuilder;

import org.json.JSONObject;

/**
 * Quit game.
 *
 */
@Keep
public class QuitGame {

    private static final String API_EXITS_INDEX = ApiConfig.sdkApiUrl + "game-exitPopup";

    private static ExitPopupModel model;
    private static ActionDialog exitDialog;
    static NetworkImageView bannerImg;
    static boolean show;


    public static void exit(final Activity activity, final TheeOperate.OnQuitGameListener listener) {
        // Returns at once while a popup is pending or shown. show is set before the async request,
        // so calls made while the request is in flight are ignored too.
        if (show) {
            return;
        }
        show = true;
        if (model == null) {
            ChainedMap params = AppComponents.getInstance().getCommonParams();
            RequestBuilder request = RequestBuilder.post()
                    .setUrl(API_EXITS_INDEX)
                    .addBodyParams(params);
            request.executeAsync(ExitPopupModel.class, new AlResultCallback<ExitPopupModel>() {
                @Override
                public void onResult(AlResult<ExitPopupModel> result) {
                    model = result.data();

                    if (model != null) {
                        // A dialog built without a model must not be reused once the model arrives.
                        exitDialog = null;
                        EventTracker.EventArgs.popupId = model.id;
                        // bannerImg is non-null only if an earlier dialog, for example one built
                        // after a fetch that gave no model, has bound its content. That view then
                        // gets the model's image.
                        if (bannerImg != null) {
                            ImageLoaderHelper.create(3)
                                    .setUrl(model != null ? model.image : "")
                                    .addHeader("referer", "https://sdk.gameportal.example")
                                    .setDefaultImageResId(model != null ? ResUtil.getDrawableResId("ct_account_dialog_conner_bg")
                                            : ResUtil.getDrawableResId("thee_ope_exit_default_ic"))
                                    .setErrorImageResId(ResUtil.getDrawableResId("thee_ope_exit_default_ic"))
                                    .applyTo(bannerImg);
                        }
                    }

                    // The dialog is shown even when data is null; it then uses the default button
                    // labels and the default image.
                    new QuitGame().show(activity, listener, result.data());
                }
            });
        } else {
            new QuitGame().show(activity, listener, model);
        }
    }

    /**
     * The dialog is built on the first call and then reused while the activity stays the same; a
     * new activity gets a new dialog (the old one belongs to a window that may be gone).
     */
    private void show(Activity activity, TheeOperate.OnQuitGameListener listener, ExitPopupModel data) {
        // The cast holds because the only value stored in exitDialog besides null is an
        // ExitDialog.
        if (exitDialog == null || ((ExitDialog) exitDialog).contextActivity != activity) {
            AbsDialog.DialogBuilder builder = new AbsDialog.DialogBuilder()
                    .setWidthRes(ResUtil.getDimenResId("thee_dialog_width_304"))
                    .setNegativeButton(data == null ? ResUtil.getStringById(ResUtil.getStringResId("thee_ope_quit_game")) : data.leftButton.optString("name"), new LeftButtonListener(this, data, activity, listener))
                    .setPositiveButton(data == null ? ResUtil.getStringById(ResUtil.getStringResId("thee_ope_quit_more_game")) : data.rightButton.optString("name"), new RightButtonListener(this, data, activity, listener))
                    .setTheme(ResUtil.getStyleResId("thee.Operate.Theme.Dialog.Content.Translucent"))
                    .setCancelable(true)
                    .setLayout(ResUtil.getLayoutResId("thee_ope_quit_dialog"));
            exitDialog = new ExitDialog(this, activity, builder, data, listener, activity);
        }
        exitDialog.show();
    }

    public static class ExitPopupModel implements ResponseParser {

        public String id; //弹窗ID
        public String title; // 文字标题
        public String image; // 图片地址
        public JSONObject enter; // 进入动作
        public JSONObject leftButton; // 左侧按钮
        public JSONObject rightButton; // 右侧按钮

        @Override
        public boolean isSuccess(int errorCode, JSONObject root) {
            return new JsonChecker().addEquals(0, "code")
                    .addNotEmpty("result")
                    .validate(root);
        }

        @Override
        public void parse(JSONObject result) {
            id = result.optString("id");
            title = result.optString("title");
            image = result.optString("image");
            enter = result.optJSONObject("enter");
            leftButton = result.optJSONObject("left_button");
            rightButton = result.optJSONObject("right_button");
        }

    }
}
