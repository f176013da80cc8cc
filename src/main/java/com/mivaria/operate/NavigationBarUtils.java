/*
 * Works out whether a bottom navigation bar is present and how tall it is in pixels. Two static
 * flags hold shared state: fullScreen becomes true once the hide-navigation flag is seen and is
 * never reset here, while navBarVisible is recomputed on each update. The height is read from the
 * system dimen navigation_bar_height, but only when hasNavBar agrees. getNavBarHeight adds a
 * screen-size comparison and a vendor-specific Settings.Global check first. Several methods cast
 * their Context to Activity, so callers must pass an Activity.
 */
package com.mivaria.operate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.support.Device;

/**
 * 底部虚拟导航栏目相关的工具类
 */
public class NavigationBarUtils {
    public static boolean navBarVisible = false;
    public static boolean fullScreen = false;

    public static void updateNavBarState(Activity activity) {
        // Once fullScreen is true this block is skipped, so the flag stays true.
        if (!fullScreen) {
            Window window = activity.getWindow();
            View decorView = window.getDecorView();
            // The hide-navigation bit is checked in both the window attributes and the decor view
            // flags.
            fullScreen = ((window.getAttributes().systemUiVisibility
                    | decorView.getSystemUiVisibility()) & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;
        }
        navBarVisible = getNavBarHeightPx(activity) > 0;
    }

    /**
     * 获取虚拟按键的高度
     *
     * @param force   true 时不检查是否有底部导航栏
     * @param context 上下文
     * @return 单位 px
     */
    public static int getNavBarHeight(boolean force, Context context) {
        // force skips only the screen-size check; the system setting can still return 0.
        if (!force && !hasBottomNavBar(context)) {
            return 0;
        }
        if (isNavBarHiddenSetting(context)) {
            return 0;
        }
        // The context must be an Activity, or this cast throws ClassCastException.
        return getNavBarHeightPx((Activity) context);
    }

    /**
     * @return 是否设置了隐藏导航栏的标志
     */
    public static boolean isNavBarShown() {
        if (!fullScreen) {
            // Refreshes from the current activity only while the flag is false. As a side effect,
            // this also updates navBarVisible.
            updateNavBarState(AppComponents.getInstance().getCurrentActivity());
        }
        return fullScreen;
    }

    /**
     * 读取系统 dimen 资源中的导航栏高度
     *
     * @return 单位 px
     */
    public static int getNavBarHeightPx(Activity activity) {
        int result = 0;
        if (hasNavBar(activity)) {
            String key;
            key = "navigation_bar_height";
            Resources res = activity.getResources();
            // getIdentifier returns 0 when the resource is not found, and then the result stays 0.
            int resourceId = res.getIdentifier(key, "dimen", "android");
            if (resourceId > 0) {
                result = res.getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    public static boolean hasNavBar(Activity activity) {
        // Any nonzero notch state counts as having a navigation bar, before the view is looked up.
        if (DisplayUtils.getNotchState() != 0) {
            return true;
        }
        View view = activity.findViewById(android.R.id.navigationBarBackground);
        // When the background view is not found, the answer falls back to the fullScreen flag.
        if(view == null) return fullScreen;
        return view.getVisibility() != View.GONE && view.getVisibility() != View.INVISIBLE;
    }

    /**
     * 通过Settings.Global中厂商对应的key获取虚拟按键的开关状态
     *
     * @param context 上下文
     * @return true 隐藏虚拟按键
     */
    public static boolean isNavBarHiddenSetting(Context context) {
        // A missing key defaults to 0, which is treated as not hidden.
        return Settings.Global.getInt(context.getContentResolver(), navBarSettingKey(), 0) != 0;
    }

    /**
     * @return 隐藏虚拟按键的key
     */
    public static String navBarSettingKey() {
        // An empty brand and any unmatched brand use the same key as HUAWEI, and VIVO and OPPO
        // share one key.
        String navSettingKey = "";
        String brand = Build.BRAND;
        if (TextUtils.isEmpty(brand)) {
            navSettingKey = "navigationbar_is_min";
        } else if (brand.equalsIgnoreCase("HUAWEI")) {
            navSettingKey = "navigationbar_is_min";
        } else if (brand.equalsIgnoreCase("XIAOMI")) {
            navSettingKey = "force_fsg_nav_bar";
        } else if (brand.equalsIgnoreCase("VIVO")) {
            navSettingKey = "navigation_gesture_on";
        } else if (brand.equalsIgnoreCase("OPPO")) {
            navSettingKey = "navigation_gesture_on";
        } else {
            navSettingKey = "navigationbar_is_min";
        }
        return navSettingKey;
    }

    /**
     * 判断是否有底部虚拟导航栏
     *
     * @param context 上下文
     * @return true 显示了底部导航栏
     */
    public static boolean hasBottomNavBar(Context context) {
        boolean hasNavBar = false;
        // Below API 17 the method always returns false; getRealSize, used below, was added at that
        // level.
        if (Device.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int width = windowManager.getDefaultDisplay().getWidth();
            int height = windowManager.getDefaultDisplay().getHeight();
            // Portrait is assumed if the global options say so or if the activity requested
            // portrait. This casts the context to Activity.
            boolean portrait = TheeOperate.getOptions().isPortrait() || ((Activity) context).getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            int activityHeight = DisplayUtils.getStatusBarHeight(context);

            Point point = new Point();
            windowManager.getDefaultDisplay().getRealSize(point);
            if (portrait) {
                // For example, a real height of 2340, a reported height of 2200 and a status bar
                // of 80 give 2340 > 2280, so the bar counts as present.
                hasNavBar = point.y > height + activityHeight;
            } else {
                hasNavBar = point.x > width + activityHeight;
            }
        }
        return hasNavBar;
    }
}
