/*
 * Static helpers for the user center dialog window: sizing its containers to the screen, closing
 * it through a broadcast, fitting it around display cutouts and setting system bar flags. Screen
 * size, last touch time and notch size live in static fields shared by every caller.
 * adjustDialogLayout takes sizes from getDimension and getRotation and installs tap-to-close
 * listeners that call sendCloseBroadcast. createCloseReceiver registers the receiver that reacts
 * to that broadcast, and unregisterCloseReceiver removes it. applyNotchLayout relies on
 * queryNotchHeight to size the notch spacer.
 */
package com.mivaria.operate.extension.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.mivaria.operate.EventReporter;
import com.mivaria.operate.EventTracker;
import com.mivaria.operate.OperateSdk;
import com.mivaria.operate.DisplayUtils;
import com.mivaria.operate.ReceiverRegistrar;
import com.mivaria.operate.ResUtil;
import com.mivaria.operate.AlResultCallback;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.support.AlResult;

import java.util.List;

import org.json.JSONObject;

/**
 * 用户中心辅助类
 */
public class UserCenterWindowHelper {
    /**
     * Built when the class loads, so TheeOperate options must be set before first use. Because the
     * game id is appended, only receivers built with the same game id react.
     */
    public static final String closeAction = "new.handler.close.user.center" + TheeOperate.getOptions().getGameId();

    /**
     * Cached sizes in pixels, refreshed by getDimension only when screenWidth is 0 or sizeDirty is
     * set.
     */
    public static int screenHeight;
    public static int screenWidth;
    /**
     * Set it to make the next getDimension call read the screen again; getDimension then clears
     * it.
     */
    public static boolean sizeDirty;

    /**
     * Gives both containers the same size. Portrait uses full width and a height of
     * getDimension("height"), plus 20 dp when the display is not at rotation 0. Landscape uses
     * full height and a width of getDimension("left") plus 4 dp, for example screenWidth 2400
     * gives 1176 px plus 4 dp. If either container or its layout params is missing, it returns
     * before the touch listeners are set.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void adjustDialogLayout(final Dialog userCenterDialog) {
        final View targetContainer = userCenterDialog.findViewById(ResUtil.getIdResId("thee_ope_id_container"));
        final View placeHolderContainer = userCenterDialog.findViewById(ResUtil.getIdResId("thee_ope_id_placeholder_container"));
        boolean isPortrait = TheeOperate.getOptions().isPortrait();
        if (targetContainer == null || placeHolderContainer == null) {
            return;
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) targetContainer.getLayoutParams();
        if (null == layoutParams)
            return;
        int targetWidth = isPortrait ? ViewGroup.LayoutParams.MATCH_PARENT : (getDimension("left") + ResUtil.dpToPx(4));
        int targetHeight = isPortrait ? (getDimension("height") + ResUtil.dpToPx(getRotation() == Surface.ROTATION_0 ? 0 : 20)) : ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.width = targetWidth;
        layoutParams.height = targetHeight;
        targetContainer.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) placeHolderContainer.getLayoutParams();
        if (null == params)
            return;
        params.width = targetWidth;
        params.height = targetHeight;
        placeHolderContainer.setLayoutParams(params);

        // A quick tap closes the window: DOWN stores the time, and an UP within 200 ms of it sends
        // the close broadcast, while longer presses do not. Returning false leaves the event to
        // the rest of the view hierarchy.
        View parent = userCenterDialog.findViewById(ResUtil.getIdResId("thee_ope_id_parent"));
        parent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        setLastTouchTime(System.currentTimeMillis());
                        break;
                    case MotionEvent.ACTION_UP:
                        if (System.currentTimeMillis() - getLastTouchTime() < 200) {
                            sendCloseBroadcast(userCenterDialog.getOwnerActivity());
                        }
                }
                return false;
            }
        });
        // Same handler on the placeholder layer, so a tap closes the window while the placeholder
        // is shown too. Both listeners share lastTouchTime.
        View parentPlaceholder = userCenterDialog.findViewById(ResUtil.getIdResId("thee_ope_id_placeholder_parent"));
        parentPlaceholder.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        setLastTouchTime(System.currentTimeMillis());
                        break;
                    case MotionEvent.ACTION_UP:
                        if (System.currentTimeMillis() - getLastTouchTime() < 200) {
                            sendCloseBroadcast(userCenterDialog.getOwnerActivity());
                        }
                }
                return false;
            }
        });
    }

    /**
     * Both overloads do the same lookup; a missing placeholder view is ignored.
     */
    public static void setPlaceholderVisibility(Dialog userCenterDialog, int visibility) {
        View placeholderParent = userCenterDialog.findViewById(ResUtil.getIdResId("thee_ope_id_placeholder_parent"));
        if (placeholderParent != null) {
            placeholderParent.setVisibility(visibility);
        }
    }

    public static void setPlaceholderVisibility(View userCenterView, int visibility) {
        View placeholderParent = userCenterView.findViewById(ResUtil.getIdResId("thee_ope_id_placeholder_parent"));
        if (placeholderParent != null) {
            placeholderParent.setVisibility(visibility);
        }
    }


    /**
     * Returns 41/50 of screenHeight for "height", 49/100 of screenWidth for "left" and 0 for any
     * other key. Example: screenHeight 2000 gives 1640.
     */
    public static int getDimension(String str) {
        boolean isPortrait = TheeOperate.getOptions().isPortrait();
        if (screenWidth == 0 || sizeDirty) {
            int screenDisplayWidth = ResUtil.getScreenWidth();
            // A new reading replaces the cached value only if it differs by more than 50 dp.
            // Example: cached 1080 and reading 1100 at density 3 (150 px threshold) keeps 1080.
            if (Math.abs(screenDisplayWidth - screenWidth) > ResUtil.dpToPx(50)) {
                screenWidth = screenDisplayWidth;
            }
            int screenDisplayHeight = ResUtil.getScreenHeight();
            // In portrait, the larger of the reported height and width is used as the height.
            if (isPortrait && screenDisplayHeight < ResUtil.getScreenWidth())
                screenDisplayHeight = ResUtil.getScreenWidth();

            if (Math.abs(screenDisplayHeight - screenHeight) > ResUtil.dpToPx(50)) {
                screenHeight = screenDisplayHeight;
            }
            sizeDirty = false;
        }
        switch (str) {
            case "height":
                return screenHeight * 41 / 50;
            case "left":
                return screenWidth * 49 / 100;
            default:
                return 0;
        }
    }

    /**
     * Sends the close action, then reports close_ball with a duration string equal to
     * EventArgs.duration plus the time since EventArgs.startTime. Example: duration 3000 and a
     * start 2000 ms ago gives "5000".
     */
    public static void sendCloseBroadcast(Activity activity) {
        activity.sendBroadcast(new Intent(closeAction));
        long j = System.currentTimeMillis();
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("duration", String.valueOf(EventTracker.EventArgs.duration + j - EventTracker.EventArgs.startTime));
        } catch (Exception e) {
            e.printStackTrace();
        }
        EventReporter.reportEventWithParams("close_ball", jSONObject.toString());
    }

    /**
     * The receiver cancels the given dialog, or finishes the activity when the dialog is null, and
     * prints and swallows any error. Keep the returned receiver to pass to
     * unregisterCloseReceiver.
     */
    public static BroadcastReceiver createCloseReceiver(final Activity activity, final Dialog dialog) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (dialog == null) {
                        activity.finish();
                    } else {
                        dialog.cancel();
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        };
        ReceiverRegistrar.register(receiver, createCloseFilter());
        return receiver;
    }

    /**
     * Null arguments are ignored, and errors such as an unregistered receiver are swallowed.
     */
    public static void unregisterCloseReceiver(Activity activity, BroadcastReceiver receiver) {
        if (activity != null && receiver != null) {
            try {
                activity.getApplication().unregisterReceiver(receiver);
            } catch (Throwable th) {
            }
        }
    }

    public static IntentFilter createCloseFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(closeAction);
        return intentFilter;
    }

    //初始化需要安全区域
    public static int notchHeight = 0;

    /**
     * Works only in landscape on API 28 or later. The window may draw into short-edge cutouts, and
     * content is laid out fullscreen at rotation 90, with those flags cleared at other rotations.
     * The notch spacer is shown only at rotation 90, with its width set to the notch size; in
     * every other case it is hidden. A null window or missing spacer ends the call early.
     */
    public static void applyNotchLayout(Window window) {
        if (null == window) {
            return;
        }
        View notch = window.findViewById(ResUtil.getIdResId("thee_ope_id_notch"));
        if (null == notch) {
            return;
        }
        boolean isPortrait = TheeOperate.getOptions().isPortrait();
        if (Build.VERSION.SDK_INT >= 28 && !isPortrait) {
            try {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(layoutParams);
            } catch (Exception e) {

            }

            View decorView = window.getDecorView();
            if (getRotation() == Surface.ROTATION_90) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & (~View.SYSTEM_UI_FLAG_LAYOUT_STABLE) & (~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN));
            }
            notch.setVisibility(getRotation() == Surface.ROTATION_90 ? View.VISIBLE : View.GONE);
            // This callback can run twice: at once with the cached size, and again after the
            // posted measurement. Each call sets the width.
            queryNotchHeight(window, new AlResultCallback<Integer>() {
                @Override
                public void onResult(AlResult<Integer> result) {
                    ViewGroup.LayoutParams layoutParams = notch.getLayoutParams();
                    layoutParams.width = result.data();
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    notch.setLayoutParams(layoutParams);
                }
            });
        } else {
            notch.setVisibility(View.GONE);
        }
    }

    /**
     * DisplayCutout and the cutout window attributes exist from API 28.
     */
    @SuppressLint("AnnotateVersionCheck")
    public static boolean isNotchSupported() {
        return Build.VERSION.SDK_INT >= 28;
    }

    public static int getNotchHeight() {
        return notchHeight;
    }

    public static int setNotchHeight(int value) {
        notchHeight = value;
        return notchHeight;
    }


    /**
     * Reports the cached size at once. If nothing is cached yet (0) on API 28 or later, it also
     * posts a measurement that stores the first cutout rect's height in portrait or width in
     * landscape and reports again. Example: a landscape rect from left 0 to right 120 stores 120.
     * With no insets, cutout or rects, the posted task reports nothing.
     */
    public static void queryNotchHeight(Window window, AlResultCallback<Integer> callback) {
        if (isNotchSupported() && null != window && getNotchHeight() == 0) {
            final View decorView = window.getDecorView();
            // Posted because getRootWindowInsets returns null until the view is attached.
            decorView.post(new Runnable() {
                @Override
                public void run() {
                    WindowInsets windowInsets = decorView.getRootWindowInsets();
                    if (null == windowInsets) {
                        return;
                    }
                    DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                    if (null == displayCutout) {
                        return;
                    }
                    List<Rect> rects = displayCutout.getBoundingRects();
                    if (rects.size() == 0) {
                        return;
                    }
                    boolean isPortrait = TheeOperate.getOptions().isPortrait();
                    setNotchHeight(isPortrait ? rects.get(0).bottom - rects.get(0).top : rects.get(0).right - rects.get(0).left);
                    callback.onResult(new AlResult<>(AlResult.OK, getNotchHeight()));
                }
            });
            callback.onResult(new AlResult<>(AlResult.OK, getNotchHeight()));
        } else {
            callback.onResult(new AlResult<>(AlResult.OK, getNotchHeight()));
        }
    }

    /**
     * In landscape it clears translucent navigation and enables system bar background drawing,
     * both of which the navigation bar color needs to take effect; color 0 makes that bar fully
     * transparent. On API 29 or later it turns off contrast enforcement, so the system adds no
     * scrim behind either bar.
     */
    public static void applyFullscreenFlags(Window window) {
        if (null == window) {
            return;
        }
        boolean isPortrait = TheeOperate.getOptions().isPortrait();
        if (!isPortrait) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(0);
        }
        if (Build.VERSION.SDK_INT >= 29) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
    }

    /**
     * Written on DOWN and read on UP by both touch listeners of adjustDialogLayout.
     */
    public static long lastTouchTime;

    public static long setLastTouchTime(long time) {
        lastTouchTime = time;
        return lastTouchTime;
    }

    public static long getLastTouchTime() {
        return lastTouchTime;
    }

    /**
     * Every callback is empty, so an instance used as is reacts to no display event.
     */
    public static class DisplayChangeListener implements DisplayManager.DisplayListener {
        public void onDisplayAdded(int displayId) {
        }

        public void onDisplayChanged(int displayId) {
        }

        public void onDisplayRemoved(int displayId) {
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so display callbacks arrive on that
     * thread, which must have a Looper.
     */
    public static void registerDisplayListener(Activity activity, DisplayChangeListener listener) {
        DisplayManager displayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        displayManager.registerDisplayListener((DisplayManager.DisplayListener) listener, new Handler());
    }

    /**
     * A null activity or listener is ignored.
     */
    public static void unregisterDisplayListener(Activity activity, DisplayChangeListener listener) {
        if (activity == null || listener == null) {
            return;
        }
        DisplayManager displayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        displayManager.unregisterDisplayListener((DisplayManager.DisplayListener) listener);
    }

    /**
     * Rotation of the default display relative to its natural orientation, read through the app
     * context.
     */
    public static int getRotation() {
        WindowManager windowManager = (WindowManager) OperateSdk.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getRotation();
    }


}
