/*
 * A base dialog configured by a DialogBuilder: the builder supplies theme, layout, width, window
 * animation and cancelability, and subclasses read its title and button fields. onCreate sets the
 * layout and cancelability, then calls the subclass hooks bindActions and bindContent in that
 * order. A fixed pixel width is resolved once in the constructor and written back to the window
 * whenever focus changes or a subclass calls updateWidth. show and dismiss catch their exceptions
 * instead of propagating them. The view helpers look views up by id in the dialog and do nothing
 * when the id is not found.
 */
package com.mivaria.operate.support.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.annotation.StyleRes;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.mivaria.operate.AppChecks;
import com.mivaria.operate.DisplayCutoutUtils;
import com.mivaria.operate.Logger;
import com.mivaria.operate.OperateSdk;
import com.mivaria.operate.ResUtil;

/**
 * <p>
 * <p>基础 {@link Dialog} 窗口扩展类
 */
public abstract class AbsDialog extends Dialog {
    /**
     * Assigned only after the context passes the liveness check; otherwise it stays null.
     */
    public DialogBuilder params;
    /**
     * Width in pixels; it stays 0 when widthRes is not positive.
     */
    public int fixedWidth;

    public AbsDialog(@NonNull Context context, DialogBuilder builder) {
        // The theme goes to the super constructor first, because that call must come before the
        // liveness check.
        super(context, builder.themeRes);
        if (!AppChecks.isContextAlive(context)) {
            Logger.logErrorAlways("Activity used to create dialog is invalid");
            return;
        }
        this.params = builder;
        // getDimensionPixelOffset truncates to an int pixel count, for example 304.6px becomes
        // 304.
        if (builder.widthRes > 0) this.fixedWidth =
            getContext().getResources().getDimensionPixelOffset(this.params.widthRes);
    }

    /**
     * 绑定内容
     */
    public abstract void bindContent();

    /**
     * 绑定行为
     */
    public abstract void bindActions();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cutout handling comes before setContentView so it applies to the window the layout is
        // placed in.
        if (OperateSdk.getOptions().compatNotch) DisplayCutoutUtils.applyCutoutToDialog(this);
        setContentView(params.layoutRes);
        setCancelable(params.cancelable);
        // bindActions runs before bindContent, so content code can rely on the title and button
        // views already being set up.
        bindActions();
        bindContent();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Writes the locked width again on each focus change, on top of any explicit updateWidth
        // calls.
        updateWidth();
    }

    @Override
    public void show() {
        try {
            Window window = getWindow();
            if (window != null) {
                // An explicit windowAnimations always wins. Otherwise the global animation is used
                // only when widthRes is -1. With a default builder, windowAnimations is -1 and
                // widthRes is a resolved id, so neither branch runs and the theme's animation
                // stays.
                if (params.windowAnimations != -1) {
                    // 若设置动画即采用设置的动画
                    window.setWindowAnimations(params.windowAnimations);
                } else if (params.widthRes == -1) {
                    // 未设置宽度资源时采用全局配置的窗口动画
                    window.setWindowAnimations(OperateSdk.getOptions().windowAnimations);
                }
            }
            super.show();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception ignore) {
        }
    }

    /**
     * Only the width attribute is changed, and only when a positive width resource was given; the
     * height is left as is.
     */
    public final void updateWidth() {
        if (params.widthRes > 0) {
            Window window = getWindow();
            if (window != null) {
                // 锁定宽度数值
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.width = fixedWidth;
                window.setAttributes(layoutParams);
            }
        }
    }

    public final void setTitle(@StringRes int textRes) {
        setTextResource(ResUtil.getIdResId("thee_id_tv_dialog_title"), textRes);
    }

    public final void setTitle(CharSequence text) {
        setText(ResUtil.getIdResId("thee_id_tv_dialog_title"), text);
    }

    /**
     * Both text setters force the view to VISIBLE, so they also reveal a view the layout starts
     * out hidden.
     */
    public final void setTextResource(@IdRes int id, @StringRes int textRes) {
        TextView textView = findViewById(id);
        if (textView != null) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(textRes);
        }
    }

    public final void setText(@IdRes int id, CharSequence text) {
        TextView textView = findViewById(id);
        if (textView != null) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
    }

    public void setClickListener(@IdRes int id, View.OnClickListener listener) {
        View clickView = findViewById(id);
        if (clickView != null) clickView.setOnClickListener(listener);
    }

    public final void setVisibleOrInvisible(@IdRes int id, boolean visible) {
        View targetView = findViewById(id);
        if (targetView != null) targetView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public final void setVisibleOrGone(@IdRes int id, boolean visible) {
        View targetView = findViewById(id);
        if (targetView != null) targetView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The cast assumes the id names a ViewStub. After inflation the stub leaves the hierarchy, so
     * a repeat call normally finds nothing and does nothing.
     */
    public final void inflateStub(@IdRes int id) {
        ViewStub viewStub = (ViewStub) findViewById(id);
        if (viewStub != null) {
            viewStub.inflate();
        }
    }

    /**
     * Plain holder for dialog settings. Setters return the builder for chaining. AbsDialog reads
     * layout, theme, animation, width and cancelable; the title and button fields are consumed by
     * ActionDialog.
     */
    public static class DialogBuilder {
        @LayoutRes
        public int layoutRes;

        @StyleRes
        public int themeRes;
        /**
         * -1 means no dialog-specific animation.
         */
        public int windowAnimations;
        /**
         * Dimension resource id. A value above 0 locks the width; -1 turns on the global window
         * animation in show.
         */
        public int widthRes;

        @StringRes
        public int titleRes;
        public CharSequence title;

        public CharSequence positiveText;
        @StringRes
        public int positiveTextRes;
        public DialogInterface.OnClickListener positiveListener;

        public CharSequence negativeText;
        @StringRes
        public int negativeTextRes;
        public DialogInterface.OnClickListener negativeListener;

        /**
         * Dialogs are not cancelable unless the caller opts in.
         */
        public boolean cancelable = false;

        /**
         * Defaults: the base dialog theme, no custom animation, and the normal width dimension.
         */
        public DialogBuilder() {
            this.themeRes = ResUtil.getStyleResId("thee.Theme.Dialog.Base");
            this.windowAnimations = -1;
            this.widthRes = ResUtil.getDimenResId("thee_dialog_width_normal");
        }

        public DialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public DialogBuilder setTheme(@StyleRes int themeRes) {
            this.themeRes = themeRes;
            return this;
        }

        public DialogBuilder setWindowAnimations(int windowAnimations) {
            this.windowAnimations = windowAnimations;
            return this;
        }

        public DialogBuilder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public DialogBuilder setTitleRes(@StringRes int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public DialogBuilder setLayout(@LayoutRes int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        public DialogBuilder setWidthRes(int widthRes) {
            this.widthRes = widthRes;
            return this;
        }

        /**
         * Text and resource are kept separately; ActionDialog uses the text when it is non-empty
         * and otherwise the resource.
         */
        public DialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public DialogBuilder setNegativeButtonRes(@StringRes int textRes, DialogInterface.OnClickListener listener) {
            this.negativeTextRes = textRes;
            this.negativeListener = listener;
            return this;
        }

        public DialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public DialogBuilder setPositiveButtonRes(@StringRes int textRes, DialogInterface.OnClickListener listener) {
            this.positiveTextRes = textRes;
            this.positiveListener = listener;
            return this;
        }
    }
}
