/*
 * Adjusts app windows for display cutouts, with all switches held in static fields. Adjustment
 * needs the helper to be active: either the forced flag together with NotchHelper.active, or a
 * helper on Android P or later with the compatNotch option on. applyWindow then moves the
 * navigation bar, or else the web view containers, below the status bar. applyCurrent works on the
 * current activity: it either detects the cutout and stores the result as notchState, or runs
 * detection without a callback.
 */
package com.mivaria.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.support.AlResult;

public class DisplayUtils {
    public static boolean forced;
    /**
     * Cached status bar height in pixels; 0 means it has not been read yet, so getStatusBarHeight
     * reads it again.
     */
    public static int statusBarHeight = 0;

    public static int getNotchState() {
        return notchState;
    }

    public static boolean isHelperActive() {
        return NotchHelper.active;
    }

    public static int setNotchState(int state) {
        notchState = state;
        return state;
    }

    /**
     * Set by applyCurrent's callback; in the non-forced case applyWindow treats any nonzero value
     * as a cutout to adjust for.
     */
    public static int notchState = 0;

    public static NotchHelper createHelper() {
        return isAndroidP() ? new NotchHelper() : null;
    }

    /**
     * Built once when the class loads and null below Android P; fetchNotch and applyWithoutCheck
     * check it for null before use.
     */
    public static final NotchHelper helper = createHelper();

    public static boolean compatNotch() {
        return TheeOperate.getOptions().compatNotch();
    }

    public static void compatDialog(Dialog dialog) {
        if (isActive()) {
            helper.fitDialog(dialog);
        }
    }

    public static void compatActivity(Activity activity) {
        if (isActive()) {
            DisplayUtils.helper.fitActivity(activity);
        }
    }

    public static void compatParams(WindowManager.LayoutParams params) {
        if (isActive()) {
            helper.fitParams(params);
        }
    }

    public static void setForced(boolean status) {
        forced = status;
    }

    public static void applyActivity(Activity activity) {
        if (DisplayCutoutUtils.isPortraitOrientation(activity)) {
            applyWindow(activity.getWindow());
        }
    }

    public static void applyDialog(Dialog dialog) {
        if (DisplayCutoutUtils.isPortraitOrientation(dialog.getOwnerActivity())) {
            applyWindow(dialog.getWindow());
        }
    }

    public static void applyWindow(Window window) {
        // Forced mode needs only NotchHelper.active; otherwise the helper must be active and a
        // cutout must be recorded in notchState.
        if ((forced && NotchHelper.active) || (isActive() && notchState != 0)) {
            View content = window.findViewById(android.R.id.content);
            View navigationBar = content.findViewById(ResUtil.getIdResId("thee_navigation_bar"));
            // The navigation bar takes precedence; the web view parent and its error view are
            // adjusted only when no bar is found, each on its own when present.
            if (navigationBar != null) {
                applyMargin(navigationBar, window);
            } else {
                View webParent = content.findViewById(ResUtil.getIdResId("thee_webview_parent"));
                View webErrParent = content.findViewById(ResUtil.getIdResId("thee_webview_stub_error_view"));
                if (webParent != null) {
                    applyMargin(webParent, window);
                }
                if (webErrParent != null) {
                    applyMargin(webErrParent, window);
                }
            }
        }

    }

    public static void applyMargin(View navigationBar, Window window) {
        // Linear and relative parents get a top margin equal to the status bar height, a frame
        // parent gets a taller view with matching top padding, and any other layout params leave
        // the view as it is.
        if (navigationBar.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) navigationBar.getLayoutParams();
            params.setMargins(0, getStatusBarHeight(window.getContext()), 0, 0);
            navigationBar.setLayoutParams(params);
        } else if (navigationBar.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) navigationBar.getLayoutParams();
            // Example: if 56dp converts to 168 px and the status bar is 72 px, the bar becomes 240
            // px tall with 72 px top padding.
            params.height = ResUtil.dpToPx(56.0F) + getStatusBarHeight(window.getContext());
            navigationBar.setLayoutParams(params);
            navigationBar.setPadding(0, getStatusBarHeight(window.getContext()), 0, 0);
        } else if (navigationBar.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) navigationBar.getLayoutParams();
            params.setMargins(0, getStatusBarHeight(window.getContext()), 0, 0);
            navigationBar.setLayoutParams(params);
        }
    }

    public static int getStatusBarHeight(Context context) {
        if (statusBarHeight != 0) {
            return statusBarHeight;
        }
        Resources resources = context.getResources();
        // Reads the platform's status_bar_height dimension; the first nonzero result is reused by
        // all later calls.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        statusBarHeight = resources.getDimensionPixelSize(resourceId);
        return statusBarHeight;
    }

    public static boolean isActive() {
        return (forced && NotchHelper.active) || (helper != null && compatNotch());
    }

    @SuppressLint("AnnotateVersionCheck")
    public static boolean isAndroidP() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public void applyCurrent() {
        Activity activity = AppComponents.getInstance().getCurrentActivity();
        if (AppChecks.isActivityAlive(activity)) {
            if (compatNotch()) {
                // The state is stored only on success, so a failed detection keeps the previous
                // notchState.
                fetchNotch(activity, new AlResultCallback<Integer>() {
                    @Override
                    public void onResult(AlResult<Integer> result) {
                        if (result.success()) {
                            setNotchState(result.data());
                        }
                    }
                });
            } else {
                applyWithoutCheck(activity);
            }
            NavigationBarUtils.updateNavBarState(activity);
        }
    }

    public final void fetchNotch(Activity activity, AlResultCallback<Integer> callback) {
        if (helper != null) {
            helper.detectNotch(activity, callback, true);
        } else {
            // Without a helper the callback is answered at once with a BAD result carrying 0, so
            // the caller's success branch is skipped.
            callback.onResult(new AlResult<>(AlResult.BAD, 0));
        }
    }

    public final void applyWithoutCheck(Activity activity) {
        if (helper != null) {
            helper.detectNotch(activity, null, false);
        }
    }
}
