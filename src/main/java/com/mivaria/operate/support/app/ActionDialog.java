/*
 * Fills the standard title and button area of an AbsDialog layout from its builder. The title
 * comes from text or a resource, or is hidden. Each button's stub is inflated only when that
 * button has text. The layout is then adjusted for two, one or no buttons. Button clicks are
 * debounced and passed to the builder's listeners with the matching BUTTON_* constant. Subclasses
 * still provide bindContent.
 */
package com.mivaria.operate.support.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.DebouncedClickListener;
import com.mivaria.operate.ResUtil;

public abstract class ActionDialog extends AbsDialog {

    public ActionDialog(@NonNull Activity activity, DialogBuilder builder) {
        super(activity, builder);
    }

    @Override
    public void bindActions() {
        // Order: title text, then a positive resource id, then hiding the title view if the layout
        // left it empty. A non-null but empty title still takes the first branch.
        if (params.title != null) {
            setTitle(params.title);
        } else if (params.titleRes > 0) {
            setTitle(params.titleRes);
        } else {
            TextView tvTitle = findViewById(ResUtil.getIdResId("thee_id_tv_dialog_title"));
            if (tvTitle != null && TextUtils.isEmpty(tvTitle.getText())) {
                tvTitle.setVisibility(View.GONE);
            }
        }

        boolean hasNegative = false;
        boolean hasPositive = false;
        // hasContent is true when the text is non-empty or the resource id is positive, so either
        // one makes the button appear.
        if ((hasNegative = hasContent(params.negativeText, params.negativeTextRes))) {
            inflateStub(ResUtil.getIdResId("thee_id_stub_negative_container"));
            // Non-empty text takes priority over the resource id.
            if (TextUtils.isEmpty(params.negativeText)) {
                setTextResource(ResUtil.getIdResId("thee_id_tv_negative"), params.negativeTextRes);
            } else {
                setText(ResUtil.getIdResId("thee_id_tv_negative"), params.negativeText);
            }
            // Without a listener the button is shown but tapping it does nothing.
            if (params.negativeListener != null) setButtonClickListener(ResUtil.getIdResId("thee_id_tv_negative"), BUTTON_NEGATIVE, params.negativeListener);
        }

        if ((hasPositive = hasContent(params.positiveText, params.positiveTextRes))) {
            inflateStub(ResUtil.getIdResId("thee_id_stub_positive_container"));
            if (TextUtils.isEmpty(params.positiveText)) {
                setTextResource(ResUtil.getIdResId("thee_id_tv_positive"), params.positiveTextRes);
            } else {
                setText(ResUtil.getIdResId("thee_id_tv_positive"), params.positiveText);
            }
            if (params.positiveListener != null) setButtonClickListener(ResUtil.getIdResId("thee_id_tv_positive"), BUTTON_POSITIVE, params.positiveListener);
        }

        // The actions container is visible only when at least one button exists.
        setVisibleOrGone(ResUtil.getIdResId("thee_id_dialog_actions_container"), hasNegative || hasPositive);

        // The divider stub is inflated only in the two-button case, so it can sit between the two
        // buttons.
        if (hasNegative && hasPositive) {
            // 两个按钮的情况
            inflateStub(ResUtil.getIdResId("thee_id_stub_vertical_divider"));
        } else {
            // 一个按钮的情况
            if (hasNegative) {
                // A lone negative button is restyled with the primary color and the single-button
                // background. A lone positive button gets only the background.
                TextView btn = findViewById(ResUtil.getIdResId("thee_id_tv_negative"));
                btn.setTextColor(ResUtil.getColorById(ResUtil.getColorResId("thee_color_primary")));
                btn.setBackgroundResource(ResUtil.getDrawableResId("thee_ope_support_dialog_btn_single_bg"));
            }
            if (hasPositive) {
                View btn = findViewById(ResUtil.getIdResId("thee_id_tv_positive"));
                btn.setBackgroundResource(ResUtil.getDrawableResId("thee_ope_support_dialog_btn_single_bg"));
            }
            // With no buttons, the inner container and the still-uninflated divider stub are
            // hidden too.
            if (!hasNegative && !hasPositive){
                View containerView = findViewById(ResUtil.getIdResId("thee_id_ll_container"));
                if (containerView != null) containerView.setVisibility(View.GONE);
                View stubDivider = findViewById(ResUtil.getIdResId("thee_id_stub_vertical_divider"));
                if (stubDivider != null) stubDivider.setVisibility(View.GONE);
            }
        }

        // The width is applied again once buttons are in place, ahead of the focus-change update.
        updateWidth();
    }

    public final boolean hasContent(CharSequence content, int contentRes) {
        return !TextUtils.isEmpty(content) || contentRes > 0;
    }

    /**
     * Clicks are debounced before reaching the listener, which receives this dialog and the
     * BUTTON_* value. Nothing here dismisses the dialog; that is left to the listener.
     */
    public void setButtonClickListener(@IdRes int id, final int which, final DialogInterface.OnClickListener listener) {
        View clickView = findViewById(id);
        if (clickView != null) clickView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                listener.onClick(ActionDialog.this, which);
            }
        });
    }
}
