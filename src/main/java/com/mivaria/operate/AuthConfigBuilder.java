/*
 * Turns one OneKeyAuthPageConfig into the two objects the telecom account SDK reads.
 * buildPageConfig pairs the config's layout resources with fixed view-id names. buildViewConfig
 * inflates a detached copy of the auth layout to read its logo and other-login views, then adds
 * the privacy rich text and the click listeners. Link taps from the privacy text all end in
 * openPrivacyPage, and so do link taps from the prompt dialog, which reach it through
 * ViewClickHandler and PrivacyConfirmDialog.
 */
package com.mivaria.operate;

import android.app.Activity;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.ui.PrivacyWebviewActivity;

import com.mivaria.operate.account.onekey.main.MNC;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the carrier SDK's page and view configs from one OneKeyAuthPageConfig. It also records in
 * otherLoginShown whether the layout shows the alternative-login view.
 */
public class AuthConfigBuilder {

    public final LayoutInflater inflater;
    /**
     * Cache for getCarrier, null until MNC.current() first returns a value.
     */
    public MNC carrier;
    /**
     * buildViewConfig only ever sets this to true, so a later build with the view hidden leaves an
     * earlier true in place.
     */
    public boolean otherLoginShown;

    public AuthConfigBuilder(final LayoutInflater inflater) {
        this.inflater = inflater;
    }

    /**
     * The link's URL and text become the web page's address and title extras.
     */
    public final void openPrivacyPage(final Activity activity, final PrivacyText.PrivacyLink clickable) {
        Intent intent = new Intent(activity, PrivacyWebviewActivity.class);
        intent.putExtra("privacyProtocolUrl", clickable.getUrl());
        intent.putExtra("privacyProtocolTitle", clickable.getText());
        activity.startActivity(intent);
    }

    public AuthPageConfig buildPageConfig(final OneKeyAuthPageConfig config) {
        // Each id is resolved by name through ResUtil and passed by position, so the layouts must
        // define ids with exactly these names.
        final AuthPageConfig.Builder builder = new AuthPageConfig.Builder()
                .setAuthActivityLayoutId(config.getAuthActivityRes())
                .setAuthActivityViewIds(
                        ResUtil.getIdResId("ct_account_nav_return"),
                        ResUtil.getIdResId("ct_account_insensitive_phone"),
                        ResUtil.getIdResId("ct_account_brand_view"),
                        ResUtil.getIdResId("ct_account_login_btn"),
                        ResUtil.getIdResId("ct_account_login_loading"),
                        ResUtil.getIdResId("ct_account_login_text"),
                        ResUtil.getIdResId("ct_account_other_login_way"),
                        ResUtil.getIdResId("ct_auth_privacy_checkbox"),
                        ResUtil.getIdResId("ct_auth_privacy_text"))
                .setPrivacyDialogLayoutId(config.getPrivacyDialogRes())
                .setPrivacyDialogViewIds(
                        ResUtil.getIdResId("ct_account_dialog_privacy"),
                        ResUtil.getIdResId("ct_account_dialog_cancel"),
                        ResUtil.getIdResId("ct_account_dialog_confirm"))
                .setWebviewActivityLayoutId(config.getPrivacyWebRes())
                .setWebviewActivityViewIds(
                        ResUtil.getIdResId("ct_account_webview_return"),
                        ResUtil.getIdResId("ct_account_progressbar_gradient"),
                        ResUtil.getIdResId("ct_account_webview"));
        builder.setStartActivityTransition(config.getDialogWidth(), config.getDialogHeight());
        builder.setFinishActivityTransition(config.getDialogX(), config.getDialogY());
        return builder.build();
    }

    public AuthViewConfig buildViewConfig(final OneKeyAuthPageConfig config) {
        // Inflated with no parent; this copy is only read, by applyLogo and by the check below.
        final ViewGroup childView = (ViewGroup) inflater.inflate(config.getAuthActivityRes(), null);
        final AuthViewConfig.Builder builder = new AuthViewConfig.Builder();
        applyLogo(builder, config, childView);
        applyPrivacyText(builder, config);
        applyClickListeners(builder, config);

        // Get other login view.
        final View viewById = childView.findViewById(ResUtil.getIdResId("ct_account_other_login_way"));
        // A missing id gives null, and GONE or INVISIBLE also leave the flag unchanged.
        if (viewById != null && viewById.getVisibility() == View.VISIBLE) {
            otherLoginShown = true;
        }
        return builder.build();
    }

    public final void applyLogo(final AuthViewConfig.Builder builder, final OneKeyAuthPageConfig config, final ViewGroup childView) {
        // Without an ImageView of this id in the layout, viewById is null and getLayoutParams
        // throws.
        final ImageView viewById = (ImageView) childView.findViewById(ResUtil.getIdResId("ct_account_app_logo"));
        final ViewGroup.LayoutParams params = viewById.getLayoutParams();
        // A non-zero getStatusBarColor value is passed as the logo argument. With zero, the
        // carrier default is used only when the layout's image has no drawable; otherwise
        // setLogoView is not called. Both calls reuse the layout's width and height.
        if (config.getStatusBarColor() != 0) {
            builder.setLogoView(
                    ResUtil.getIdResId("ct_account_app_logo"),
                    config.getStatusBarColor(),
                    params.width,
                    params.height,
                    false, 0
            );
        } else if (viewById.getDrawable() == null) {
            // Fall back to the carrier's default logo when the layout sets none.
            builder.setLogoView(
                    ResUtil.getIdResId("ct_account_app_logo"),
                    getCarrier().defaultAppLogo(),
                    params.width,
                    params.height,
                    false, 0
            );
        }
    }

    public final MNC getCarrier() {
        // If MNC.current() returns null, it is asked again on the next call.
        return carrier == null ? carrier = MNC.current() : carrier;
    }

    public final void applyPrivacyText(final AuthViewConfig.Builder builder, final OneKeyAuthPageConfig config) {
        final SpannableStringBuilder spannable = new LinkSpanBuilder() {
            @Override
            public Activity getActivity(final View view) {
                // Null when the view's context is not itself an Activity, such as a wrapped
                // context.
                return view.getContext() instanceof Activity ? (Activity) view.getContext() : null;
            }

            @Override
            public void handleLinkClick(final Activity activity, final PrivacyText.PrivacyLink clickable) {
                openPrivacyPage(activity, clickable);
            }
        }.build(config);

        builder.setPrivacyTextView(ResUtil.getIdResId("ct_auth_privacy_text"), spannable);//富文本设置方式
        builder.setPrivacyWebviewActivity(
                ResUtil.getIdResId("ct_account_webview_nav_layout"),
                ResUtil.getIdResId("ct_account_webview_title")
        );
    }

    public final void applyClickListeners(final AuthViewConfig.Builder builder, final OneKeyAuthPageConfig config) {
        final OneKeyAuthPageConfig.PrivacyLink[] privacyLinks = config.getPrivacyLinks();
        final List<Integer> clickables = new ArrayList<>();
        clickables.add(ResUtil.getIdResId("ct_account_login_btn"));
        if (privacyLinks != null) {
            // Only the first three entries count and nulls are skipped: five links register
            // indices 0 to 2, and [a, null] registers only a. A null array leaves just the login
            // button.
            for (int i = 0; i < 3 && i < privacyLinks.length; i++) {
                final OneKeyAuthPageConfig.PrivacyLink clickable = privacyLinks[i];
                if (clickable != null) clickables.add(clickable.position);
            }
        }
        // The handler gets the whole array and matches clicks back to links by position.
        builder.setViewClickListener(clickables, new ViewClickHandler(this, config, privacyLinks));
    }
}
