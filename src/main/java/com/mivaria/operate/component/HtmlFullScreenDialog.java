/*
 * Full-screen, cancelable HTML dialog tied to an activity. The theme, layout, width and cancelable
 * values chained here are set on the caller's builder after the caller's own values. bindContent
 * then adds the DisplayUtils dialog adjustments.
 */
package com.mivaria.operate.component;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.mivaria.operate.DisplayUtils;
import com.mivaria.operate.ResUtil;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.HtmlDialog;

public class HtmlFullScreenDialog extends HtmlDialog {

    public HtmlFullScreenDialog(@NonNull Activity context, String url, AbsDialog.DialogBuilder builder) {
        this(context, url, 0, builder);
    }

    public HtmlFullScreenDialog(@NonNull Activity context, String url, int layoutId, AbsDialog.DialogBuilder builder) {
        super(context, url, layoutId, builder
                .setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .setLayout(ResUtil.getLayoutResId("thee_ope_support_fragment_html"))
                .setWidthRes(ViewGroup.LayoutParams.MATCH_PARENT)
                .setCancelable(true));
        // Records the activity as the owner so later code can reach it through getOwnerActivity.
        setOwnerActivity(context);
    }

    @Override
    public void bindContent() {
        super.bindContent();
        DisplayUtils.compatDialog(this);
    }
}
