/*
 * Shows a privacy prompt whose text comes from the page config with clickable links, and leaves
 * what confirming and clicking a link do to subclasses. The constructor takes the layout from the
 * config and records the owner activity. onCreate wires the cancel and confirm buttons and builds
 * the linked text, and the link builder sends clicks back through onLinkClick with that owner
 * activity.
 */
package com.mivaria.operate.account.onekey.main;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.OneKeyAuthPageConfig;
import com.mivaria.operate.LinkSpanBuilder;
import com.mivaria.operate.PrivacyText;
import com.mivaria.operate.ResUtil;

@SuppressWarnings("all")
public abstract class PrivacyPromptDialog extends Dialog {

    public final int layoutId;
    public final OneKeyAuthPageConfig model;

    public abstract void onConfirm();

    public abstract void onLinkClick(Activity activity, PrivacyText.PrivacyLink link);

    public PrivacyPromptDialog(@NonNull Activity ctx, OneKeyAuthPageConfig model) {
        super(ctx, ResUtil.getStyleResId("ct_account_dialog_theme"));
        this.layoutId = model.getPrivacyDialogRes();
        this.model = model;
        // getOwnerActivity in the link builder returns this activity, which is the one passed to
        // onLinkClick.
        setOwnerActivity(ctx);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        // Cancel only dismisses the dialog; onConfirm is not called on this path.
        findViewById(ResUtil.getIdResId("ct_account_dialog_cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(ResUtil.getIdResId("ct_account_dialog_confirm")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //确定
                onConfirm();
                // onConfirm runs before dismiss, so the subclass acts while the dialog is still
                // showing.
                dismiss();
            }
        });
        TextView tvPrivacy = findViewById(ResUtil.getIdResId("ct_account_dialog_privacy"));
        // Without LinkMovementMethod the clickable spans would not receive taps. The transparent
        // highlight hides the colored box that would otherwise flash on the tapped link.
        tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
        tvPrivacy.setHighlightColor(getContext().getResources().getColor(android.R.color.transparent));
        //构造欲显示的文本
        LinkSpanBuilder linkSpanBuilder = new LinkSpanBuilder() {
            @Override
            public Activity getActivity(View v) {
                return getOwnerActivity();
            }

            @Override
            public void handleLinkClick(Activity activity, PrivacyText.PrivacyLink clickLink) {
                onLinkClick(activity, clickLink);
            }
        };
        // The builder turns the config into text with link spans, and each span's click goes to
        // handleLinkClick with the owner activity.
        CharSequence content = linkSpanBuilder.build(model);
        tvPrivacy.setText(content);
    }
}
