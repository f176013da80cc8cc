/*
 * Shows a coupon popup built from a parsed coupon config, with a main button, a tips link and an
 * optional close icon. While the dialog exists it records the number of coupons, their ids and the
 * button text in EventTracker's shared parameters for analytics. It listens to AppComponents and
 * closes itself when the login status changes, and it stops listening when it is dismissed. Each
 * button's "func" string is passed to handleAction, which chooses between a toast, a user center
 * page and the coupon center in the store app.
 */
package com.mivaria.operate.coupon;

import android.app.Activity;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.ActivityHelper;
import com.mivaria.operate.AppComponents;
import com.mivaria.operate.EventReporter;
import com.mivaria.operate.EventTracker;
import com.mivaria.operate.ResUtil;
import com.mivaria.operate.VendingAppRouter;
import com.mivaria.operate.account.UserProvider;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.extension.index.UserCenterDialog;
import com.mivaria.operate.extension.index.UserCenterWindowHelper;
import com.mivaria.operate.support.app.AbsDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 优惠券弹窗
 */
public class CouponDialog extends AbsDialog implements Observer {

    /**
     * Parsed popup content; subclasses can keep a more specific config alongside it.
     */
    public final CouponParser.CouponConfig config;

    public CouponDialog(@NonNull Activity window, DialogBuilder builder, CouponParser.CouponConfig config) {
        // The dialog theme is looked up by name at runtime through ResUtil and replaces any theme
        // already set on the builder.
        super(window, builder.setTheme(ResUtil.getStyleResId("thee.Operate.Theme.Dialog" + ".Content" + ".Translucent")));
        this.config = config;
        // The count includes null entries, but the id list below skips them, so the two can
        // differ.
        EventTracker.Params.couponCount = config.items.size();
        List<String> certificate = new ArrayList<>();
        for (int i = 0; i < this.config.items.size(); i++) {
            if (this.config.items.get(i) != null) {
                certificate.add(String.valueOf(this.config.items.get(i).id));
            }
        }
        // Stored in List.toString form, for example "[12, 34]" for two coupons.
        EventTracker.Params.couponIds = certificate.toString();
        setOwnerActivity(window);
        // Registers for AppComponents notifications; dismiss() removes the registration, so a
        // dialog that is never dismissed stays registered.
        AppComponents.getInstance().addObserver(this);
    }

    @Override
    public void bindContent() {
        setText(ResUtil.getIdResId("thee_ope_id_btn_coupon_new_get_desc"), config.tipsName);
        setText(ResUtil.getIdResId("thee_ope_id_btn_coupon_get"), config.buttonName);
        EventTracker.Params.couponVerb = config.buttonName;
        // The close icon is shown only when the config carried a "btn_x" object.
        setVisibleOrInvisible(ResUtil.getIdResId("thee_ope_id_iv_coupon_close"), config.hasCloseButton);
        setClickListener(ResUtil.getIdResId("thee_ope_id_btn_coupon_get"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissal is wrapped so that a failure there still lets the action and the click
                // report run.
                try {
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handleAction(config.buttonFunc);
                EventTracker.Params.couponVerb = config.buttonName;
                EventReporter.reportClickCouponDialog();
            }
        });
        setClickListener(ResUtil.getIdResId("thee_ope_id_iv_coupon_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setClickListener(ResUtil.getIdResId("thee_ope_id_btn_coupon_new_get_desc"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                handleAction(config.tipsFunc);
            }
        });
    }

    @Override
    public void bindActions() {
        updateWidth();
    }

    /**
     * Any notification whose argument is a login status closes the popup, whatever the new status
     * is.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof UserProvider.LoginStatus) {
            dismiss();
        }
    }

    /**
     * Unregisters after the base dismissal so the observer is removed on every close path, whether
     * from a button, the close icon or a login change.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        AppComponents.getInstance().deleteObserver(this);
    }

    /**
     * Dispatches on the button's "func" string; unknown values do nothing. Both "close_to_coupon"
     * and "close_to_mycoupon" close any open user center window and open a new one, on the "more"
     * URL and the "my coupons" URL from the config respectively.
     */
    public void handleAction(String eventFunc) {
        switch (eventFunc) {
            case "close_get":
                ActivityHelper.showToast(ResUtil.getStringResId("thee_ope_account_coupon_dialog_get_success"));
                break;
            case "close_to_coupon":
            case "close_to_mycoupon":
                UserCenterWindowHelper.sendCloseBroadcast(getOwnerActivity());
                UserCenterDialog userCenterDialog = new UserCenterDialog(getOwnerActivity(), eventFunc.equals("close_to_coupon") ? AppComponents.getInstance().getConfig().coupon.moreEnterUrl : AppComponents
                        .getInstance().getConfig().coupon.myEnterUrl) {
                    // Hides the floating button while this user center is showing; cancel brings
                    // it back under the same show source.
                    @Override
                    public void show() {
                        super.show();
                        AppComponents.getInstance().getFabController().suspendFor(FabController.ShowSource.USER_CENTER);
                    }

                    @Override
                    public void cancel() {
                        super.cancel();
                        AppComponents.getInstance().getFabController().resumeFor(FabController.ShowSource.USER_CENTER);
                    }
                };
                userCenterDialog.show();
                break;
            case "jump-to-post-coupon":
                // Both tracker fields are set before the store route opens, so events raised
                // during the jump are attributed to this popup.
                EventTracker.EventArgs.downloadPopupReferrer = ResUtil.getStringById(ResUtil.getStringResId("event_id_vending_app_download_pop_coupon_dialog"));
                EventTracker.Params.couponWay = ResUtil.getStringById(ResUtil.getStringResId("event_id_coupon_pop_sdk_out"));
                new VendingAppRouter().openYhqCenter().startOnUiThread(getOwnerActivity());
                break;
            default:
                break;
        }
    }
    //文本设置渐变
    public void applyTextGradient(int textViewId, int startColorId, int endColorId) {
        // Does nothing if the layout has no view with this id.
        TextView textView = (TextView) findViewById(textViewId);
        if (textView == null) {
            return;
        }
        // the gradient spans the text size vertically
        float textSize = textView.getPaint().getTextSize();
        float textHeight = textSize;
        LinearGradient linearGradient = new LinearGradient(0.f, 0.f, 0.f, textHeight, ResUtil.getColorById(startColorId), ResUtil.getColorById(endColorId), Shader.TileMode.CLAMP);
        textView.getPaint().setShader(linearGradient);
        textView.invalidate();
    }
}
