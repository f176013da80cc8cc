package com.mivaria.operate;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.mivaria.operate.support.AlResult;

/**
 * 刘海屏适配 (Android P 及以上, 由 {@link DisplayUtils#createHelper()} 创建)
 */
@TargetApi(28)
public class NotchHelper {
    // 已检测到刘海
    public static boolean active;

    public void fitDialog(Dialog dialog) {
        fitWindow(dialog.getWindow());
    }

    public void fitActivity(Activity activity) {
        fitWindow(activity.getWindow());
    }

    public void fitParams(WindowManager.LayoutParams params) {
        // 允许短边显示到刘海区
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    public final void fitWindow(Window window) {
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            fitParams(params);
            window.setAttributes(params);
        }
    }

    /**
     * 检测刘海高度; check 为 false 时直接适配窗口
     */
    public void detectNotch(Activity activity, final AlResultCallback<Integer> callback, boolean check) {
        if (!check) fitActivity(activity);
        final View decorView = activity.getWindow().getDecorView();
        decorView.post(new Runnable() {
            @Override
            public void run() {
                WindowInsets insets = decorView.getRootWindowInsets();
                DisplayCutout cutout = insets != null ? insets.getDisplayCutout() : null;
                int height = cutout != null ? Math.max(Math.max(cutout.getSafeInsetTop(), cutout.getSafeInsetLeft()), Math.max(cutout.getSafeInsetBottom(), cutout.getSafeInsetRight())) : 0;
                active = height > 0;
                if (callback != null) callback.onResult(new AlResult<>(active ? AlResult.OK : AlResult.BAD, height));
            }
        });
    }
}
