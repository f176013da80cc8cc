/*
 * A confirmation dialog that forces a fixed width and the confirm layout onto its builder and
 * shows an optional message. When the message is non-empty, bindContent inflates the message stub
 * and makes the text scrollable.
 */
package com.mivaria.operate.support.app;

import android.app.Activity;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.ViewStub;
import android.widget.TextView;

import com.mivaria.operate.ResUtil;

/**
 * <p>
 * <p>带消息内容的确认对话框, 消息可传入 {@link CharSequence} 或字符串资源
 */
public class ConfirmDialog extends ActionDialog {
    /**
     * Set after the super constructor returns but before onCreate, so bindContent sees it.
     */
    public CharSequence message;

    public ConfirmDialog(Activity activity, DialogBuilder builder, CharSequence message) {
        this(activity, builder);
        this.message = message;
    }

    public ConfirmDialog(Activity activity, DialogBuilder builder, int messageRes) {
        this(activity, builder);
        this.message = activity.getString(messageRes);
    }

    public ConfirmDialog(Activity activity, DialogBuilder builder) {
        // Mutates the caller's builder, overwriting its width and layout, so reusing that builder
        // carries these values along.
        super(activity, builder.setWidthRes(ResUtil.getDimenResId("thee_dialog_width_304")).setLayout(ResUtil.getLayoutResId("thee_ope_support_dialog_confirm_layout")));
    }

    @Override
    public void bindContent() {
        // A null or empty message leaves the stub uninflated, so no message area appears.
        if (!TextUtils.isEmpty(message)) {
            ViewStub messageStub = findViewById(ResUtil.getIdResId("thee_component_stub_msg_view"));
            messageStub.inflate();
            TextView tvMessage = findViewById(ResUtil.getIdResId("thee_component_tv_message"));
            tvMessage.setMovementMethod(new ScrollingMovementMethod());
            tvMessage.setText(message);
        }
    }
}
