/*
 * From Android P on, lets a window whose theme sets windowFullscreen lay out into the display
 * cutout along the short edges. The activity and dialog entry points work out a portrait flag from
 * the rotation and the requested orientation and pass it to setCutoutMode. In portrait that sets
 * the layout-fullscreen and layout-stable flags; otherwise it removes just those two.
 */
package com.mivaria.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class DisplayCutoutUtils {

    /**
     * 窗口设置全屏方案的刘海适配
     */
    public static void applyCutoutToActivity(final Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final Window window = activity.getWindow();
            final boolean portrait = isPortraitOrientation(activity);
            setCutoutMode(window, portrait);
        }
    }

    /**
     * 弹窗全屏方案的刘海适配
     */
    public static void applyCutoutToDialog(final Dialog dialog) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The orientation comes from the owner activity, not from the dialog's own window.
            final Activity activity = dialog.getOwnerActivity();
            final Window window = dialog.getWindow();
            final boolean portrait = isPortraitOrientation(activity);
            setCutoutMode(window, portrait);
        }
    }


    public static void setCutoutMode(final Window window, final boolean viewFullscreen) {
        // A null window, or one whose theme lacks windowFullscreen, is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && window != null && isTranslucentStatus(window)) {
            final WindowManager.LayoutParams lp = window.getAttributes();
            // 允许短边显示到刘海区
            final int shortEdges = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            lp.layoutInDisplayCutoutMode = shortEdges;
            window.setAttributes(lp);

            final View decorView = window.getDecorView();
            if (viewFullscreen) {
                // This replaces every system UI flag already on the decor view with only these
                // two.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            } else {
                final int visibility = decorView.getSystemUiVisibility();
                final int layoutFullscreen = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                final int layoutStable = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                // Clearing just the two layout bits keeps any other visibility flags that are
                // already set.
                decorView.setSystemUiVisibility(visibility & (~layoutFullscreen) & (~layoutStable));
            }
        }
    }

    /**
     * Reads only the theme's windowFullscreen attribute. An unset attribute does not have the
     * boolean type, so it yields false.
     */
    public static boolean isTranslucentStatus(final Window window) {
        final Context context = window.getContext();
        final Resources.Theme theme = context.getTheme();
        final int windowFullscreen = android.R.attr.windowFullscreen;
        final int[] FULLSCREEN_ATTRS = {windowFullscreen};

        final TypedArray ta = theme.obtainStyledAttributes(FULLSCREEN_ATTRS);
        final TypedValue value = new TypedValue();
        ta.getValue(0, value);
        // The array is recycled only after its value has been copied into the TypedValue, which
        // stays readable afterwards.
        ta.recycle();
        // 检查主题是否设置了全屏（windowFullscreen）属性
        final boolean dataType = value.type == TypedValue.TYPE_INT_BOOLEAN;
        return dataType && value.data != 0;
    }

    /**
     * Rotation is measured from the display's natural orientation, so on a device whose natural
     * orientation is landscape, ROTATION_0 also counts as portrait here.
     */
    public static boolean isPortraitOrientation(final Activity activity) {
        if (AppChecks.isActivityAlive(activity)) {
            final WindowManager windowManager = activity.getWindowManager();
            final Display display = windowManager.getDefaultDisplay();
            final int reverse = Surface.ROTATION_180;
            final int angle = display.getRotation();
            final boolean isPortrait = Surface.ROTATION_0 == angle || reverse == angle;
            final int userOrientation = activity.getRequestedOrientation();
            // A requested portrait orientation makes the result true even at rotation 90 or 270.
            return isPortrait || ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == userOrientation;
        }
        // An activity that is not alive yields false, and setCutoutMode then clears the two layout
        // flags.
        return false;
    }
}
