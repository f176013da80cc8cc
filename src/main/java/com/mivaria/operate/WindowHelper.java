/*
 * Computes the usable screen size in pixels by correcting the default display size for status bar,
 * navigation bar, notch and a few device brands, and builds the layout params for a floating
 * window. getScreenSize splits on API 28: newer systems compare the real display size with the
 * reported one, older ones rely on isTallScreen. createOverlayParams picks a window type from the
 * context kind and API level.
 */
package com.mivaria.operate;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.support.Device;

/**
 * 窗口工具类
 * 用于计算视窗大小和创建LayoutParams
 */
public class WindowHelper {

    /**
     * 计算屏幕视窗大小（宽，高）
     */
    public static Pair<Integer, Integer> getScreenSize(Context context) {

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();


        // Orientation decides whether corrections apply to the height (portrait) or the width
        // (landscape).
        final boolean isPort = TheeOperate.getOptions().isPortrait();
        int statusBarHeight = DisplayUtils.getStatusBarHeight(context);
        boolean hasNavBar = NavigationBarUtils.isNavBarShown();
        String brand = Build.BRAND;

        if(Device.SDK_INT >= 28){
            Point point = new Point();
            windowManager.getDefaultDisplay().getRealSize(point);

            // A real size larger than the reported size plus the status bar counts as a shown
            // navigation bar; e.g. portrait, reported 2160, real 2340, status bar 80: 2340 > 2240,
            // so true.
            boolean isShowNavBar = isPort ? point.y > (screenHeight+statusBarHeight) : point.x > (screenWidth + statusBarHeight);

            // On the checked brand, a detected bar is confirmed against
            // NavigationBarUtils.navBarVisible instead.
            if(isShowNavBar && "ZTE".equals(brand)){
                isShowNavBar = NavigationBarUtils.navBarVisible;
            }

            // The real size is used when there is a notch, when the bar is both detected and
            // reported, or when no bar is detected on the checked brand. The status bar then comes
            // off unless there is a notch or the brand is one of two listed; continuing the
            // example with a reported bar gives 2340 - 80 = 2260.
            if(DisplayUtils.getNotchState()!=0 || (isShowNavBar && hasNavBar) || (!isShowNavBar && "ZTE".equals(brand))){

                screenHeight = point.y;
                screenWidth = point.x;

                //有刘海，不减去状态栏高度
                if (DisplayUtils.getNotchState() == 0 && !"blackshark".equals(brand) && !"HONOR".equals(brand)) {
                    if (isPort) {
                        screenHeight -= statusBarHeight;
                    } else {
                        screenWidth -= statusBarHeight;
                    }
                }

            }

            // With a notch and a detected but unreported bar, the bar height comes off the
            // real-based size.
            if(DisplayUtils.getNotchState()!=0 && isShowNavBar && !hasNavBar ){
                if (isPort) {
                    screenHeight -= NavigationBarUtils.getNavBarHeight(true,context);
                } else {
                    screenWidth -= NavigationBarUtils.getNavBarHeight(true,context);
                }

            }

        }

        if (Device.SDK_INT < 28) {
            if (isTallScreen(context)) {

                if (isPort) {
                    // E.g. height 2160, status bar 80 and a reported bar of 130 give 2160 - 80 +
                    // 130 = 2210.
                    screenHeight = (screenHeight - statusBarHeight) + (hasNavBar ? NavigationBarUtils.getNavBarHeight(true, context) : 0);
                } else {
                    screenWidth = (screenWidth - statusBarHeight) + (hasNavBar ? NavigationBarUtils.getNavBarHeight(true, context) : 0);
                }

            } else {
                if(("ZTE".equals(brand) && !NavigationBarUtils.navBarVisible)){
                    if (isPort) {
                        // On the checked brand with its bar hidden, twice the status bar height is
                        // added.
                        screenHeight = screenHeight + statusBarHeight * 2;
                    } else {
                        screenWidth = screenWidth + statusBarHeight * 2;
                    }
                }

            }
        }

        return new Pair(screenWidth,screenHeight);
    }

    /**
     * 初始化LayoutParams
     */
    public static WindowManager.LayoutParams createOverlayParams(Context context) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Touches outside the window pass to what lies beneath, the window never takes key focus,
        // and outside touches are reported to it as ACTION_OUTSIDE.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

        if (Build.VERSION.SDK_INT >= 28 && NavigationBarUtils.isNavBarShown()) {
            params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        }

        // An Activity context gets an application window on that activity; any other context gets
        // a window type by API level: TYPE_PHONE below 19 and at 25, TYPE_TOAST from 19 to 24
        // except on one manufacturer, and TYPE_APPLICATION_OVERLAY from 26 on.
        if (!(context instanceof Activity)) {

            if (Build.VERSION.SDK_INT < 19) {
                params.type = WindowManager.LayoutParams.TYPE_PHONE;
            } else if (Build.VERSION.SDK_INT < 25) {
                String manufacturer = Build.MANUFACTURER;
                if ("Xiaomi".equalsIgnoreCase(manufacturer)) {
                    params.type = WindowManager.LayoutParams.TYPE_PHONE;
                } else {
                    params.type = WindowManager.LayoutParams.TYPE_TOAST;
                }
            } else if (Build.VERSION.SDK_INT < 26) {
                params.type = WindowManager.LayoutParams.TYPE_PHONE;
            } else {
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }

        } else {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        }

        params.format = PixelFormat.RGBA_8888;

        // Top-left gravity makes the x and y offsets count from the top-left corner of the screen.
        params.gravity = Gravity.START | Gravity.TOP; // 调整悬浮窗口至左上角

        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // The timestamp gives each window a distinct title.
        params.setTitle("GameAssistWindow:" + System.currentTimeMillis());

        DisplayUtils.compatParams(params);

        return params;
    }

    /**
     * 是否全面屏（长宽比不小于1.97）
     */
    public static boolean isTallScreen(Context context) {
        boolean isTallScreen = false;
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            float strength;
            Display defaultDisplay = windowManager.getDefaultDisplay();
            Point realSizePoint = new Point();
            defaultDisplay.getRealSize(realSizePoint);
            // Divides the long side by the short side whatever the orientation: 1080x2160 gives
            // 2.0 and counts as tall, 1080x1920 gives about 1.78 and does not. Without a window
            // manager the result is false.
            if (realSizePoint.x < realSizePoint.y) {
                strength = (float) realSizePoint.x;
                isTallScreen = ((float) realSizePoint.y) / strength >= 1.97f;
            } else {
                strength = (float) realSizePoint.y;
                isTallScreen = ((float) realSizePoint.x) / strength >= 1.97f;
            }
        }

        return isTallScreen;
    }


}
