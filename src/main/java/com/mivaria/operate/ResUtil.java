package com.mivaria.operate;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class ResUtil {

    /**
     * Only getMetrics2 reads this; the other methods ignore it.
     */
    public static DisplayMetrics cachedMetrics;

    public static Resources getResources2() {
        return getAppContext().getResources();
    }

    /**
     * Prefers the top activity's display metrics; without an activity, the app resources' metrics
     * are used.
     */
    public static DisplayMetrics getDisplayMetrics2() {
        if (getTopActivity() == null) return getResources2().getDisplayMetrics();

        DisplayMetrics metrics = new DisplayMetrics();
        getTopActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return metrics;
    }

    /**
     * Names resolve in the app's own package; an unknown name gives 0, and reading resource id 0
     * throws Resources.NotFoundException.
     */
    public static int getStringResId(String id) {
        return getIdentifier2(id, "string");
    }

    public static String getStringByName(String id) {
        return getAppContext().getString(getIdentifier2(id, "string"));
    }

    public static String formatStringByName(String id, Object... args) {
        return getAppContext().getString(getStringResId(id), args);
    }

    public static String getStringById(int id) {
        return getAppContext().getString(id);
    }

    public static String formatStringById(int id, Object... args) {
        return getAppContext().getString(id, args);
    }

    public static int getArrayResId(String id) {
        return getIdentifier2(id, "array");
    }

    public static int getIdResId(String id) {
        return getIdentifier2(id, "id");
    }

    public static int getLayoutResId(String id) {
        return getIdentifier2(id, "layout");
    }

    public static int getStyleResId(String id) {
        return getIdentifier2(id, "style");
    }

    public static int getAnimResId(String id) {
        return getIdentifier2(id, "anim");
    }

    public static int getDimenResId(String id) {
        return getIdentifier2(id, "dimen");
    }

    /**
     * getDimensionPixelOffset truncates, so 10.7 px becomes 10.
     */
    public static int getDimenPixelSize(String id) {
        return getResources2().getDimensionPixelOffset(getIdentifier2(id, "dimen"));
    }

    public static int getDimenPixelSizeById(int id) {
        return getResources2().getDimensionPixelOffset(id);
    }

    public static int getIntegerResId(String id) {
        return getIdentifier2(id, "integer");
    }

    public static int getIntegerByName(String id) {
        return getResources2().getInteger(getIdentifier2(id, "integer"));
    }

    public static int getIntegerById(int id) {
        return getResources2().getInteger(id);
    }

    public static int getColorResId(String id) {
        return getIdentifier2(id, "color");
    }

    public static int getColorByName(String id) {
        // Uses the getColor overload that takes no theme.
        return getResources2().getColor(getColorResId(id));
    }

    public static int getColorById(int id) {
        return getResources2().getColor(id);
    }

    public static int getBoolResId(String id) {
        return getIdentifier2(id, "bool");
    }

    public static int getRawResId(String id) {
        return getIdentifier2(id, "raw");
    }

    public static boolean getBooleanByName(String id) {
        return getResources2().getBoolean(getIdentifier2(id, "bool"));
    }

    public static int getDrawableResId(String id) {
        return getIdentifier2(id, "drawable");
    }

    public static Drawable getDrawableByName(String id) {
        return getResources2().getDrawable(getDrawableResId(id));
    }

    public static Drawable getDrawableById(int id) {
        return getResources2().getDrawable(id);
    }

    public static int getScreenWidth() {
        // Width and height follow the current orientation.
        return getDisplayMetrics2().widthPixels;
    }

    public static int getScreenHeight() {
        return getDisplayMetrics2().heightPixels;
    }

    public static int dpToPx(float dpValue) {
        // Truncates: 10 dp at density 2.75 is 27.5 px, giving 27.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getDisplayMetrics2());
    }

    public static int pxToDp(float pxValue) {
        final float scale = getDisplayMetrics2().density;
        // Rounds half up for non-negative input: 100 px at density 3 is 33.3 dp, giving 33.
        return (int) (pxValue / scale + 0.5f);
    }

    public static int getIdentifier2(String id, String defType) {
        return getResources2().getIdentifier(id, defType, getAppContext().getPackageName());
    }

    /**
     * Every lookup in this class needs the SDK's application context to be set.
     */
    public static Context getAppContext() {
        return OperateSdk.getAppContext();
    }

    public static DisplayMetrics getMetrics2() {
        return cachedMetrics == null ? getResources2().getDisplayMetrics() : cachedMetrics;
    }

    public static Activity getTopActivity() {
        return AppComponents.getInstance().getCurrentActivity();
    }

}
