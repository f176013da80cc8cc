/*
 * Static helpers that look up app resources by name or by id and convert between dp and pixels.
 * Name lookups resolve through getIdentifier against the package of OperateSdk's app context, then
 * read the value from that context's Resources. Screen size and unit conversion use the display
 * metrics of the current top Activity when there is one, and otherwise those of the Resources.
 */
package com.mivaria.operate;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class ResUtil {

    /**
     * Only getMetrics reads this; the other methods ignore it.
     */
    public static DisplayMetrics cachedMetrics;

    public static Resources getResources() {
        return getAppContext().getResources();
    }

    public static DisplayMetrics getDisplayMetrics() {
        // With a top Activity, the window's display is measured; otherwise the application
        // Resources' metrics are used.
        if (getTopActivity() == null) return getResources().getDisplayMetrics();

        DisplayMetrics metrics = new DisplayMetrics();
        getTopActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return metrics;
    }

    public static int getStringResId(String id) {
        return getIdentifier(id, "string");
    }

    public static String getStringByName(String id) {
        // An unknown name gives id 0 from getIdentifier, and getString(0) then throws
        // Resources.NotFoundException; the same holds for the other readers that take a name.
        return getAppContext().getString(getIdentifier(id, "string"));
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
        return getIdentifier(id, "array");
    }

    public static int getIdResId(String id) {
        return getIdentifier(id, "id");
    }

    public static int getLayoutResId(String id) {
        return getIdentifier(id, "layout");
    }

    public static int getStyleResId(String id) {
        return getIdentifier(id, "style");
    }

    public static int getAnimResId(String id) {
        return getIdentifier(id, "anim");
    }

    public static int getDimenResId(String id) {
        return getIdentifier(id, "dimen");
    }

    public static int getDimenPixelSize(String id) {
        // getDimensionPixelOffset truncates, so 10.7 px gives 10, whereas getDimensionPixelSize
        // would round.
        return getResources().getDimensionPixelOffset(getIdentifier(id, "dimen"));
    }

    public static int getDimenPixelSizeById(int id) {
        return getResources().getDimensionPixelOffset(id);
    }

    public static int getIntegerResId(String id) {
        return getIdentifier(id, "integer");
    }

    public static int getIntegerByName(String id) {
        return getResources().getInteger(getIdentifier(id, "integer"));
    }

    public static int getIntegerById(int id) {
        return getResources().getInteger(id);
    }

    public static int getColorResId(String id) {
        return getIdentifier(id, "color");
    }

    public static int getColorByName(String id) {
        return getResources().getColor(getColorResId(id));
    }

    public static int getColorById(int id) {
        return getResources().getColor(id);
    }

    public static int getBoolResId(String id) {
        return getIdentifier(id, "bool");
    }

    public static int getRawResId(String id) {
        return getIdentifier(id, "raw");
    }

    public static boolean getBooleanByName(String id) {
        return getResources().getBoolean(getIdentifier(id, "bool"));
    }

    public static int getDrawableResId(String id) {
        return getIdentifier(id, "drawable");
    }

    public static Drawable getDrawableByName(String id) {
        return getResources().getDrawable(getDrawableResId(id));
    }

    public static Drawable getDrawableById(int id) {
        return getResources().getDrawable(id);
    }

    public static int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return getDisplayMetrics().heightPixels;
    }

    public static int dpToPx(float dpValue) {
        // Truncates: 10 dp at density 2.75 is 27.5 px, returned as 27.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getDisplayMetrics());
    }

    public static int pxToDp(float pxValue) {
        final float scale = getDisplayMetrics().density;
        // Rounds to the nearest value by adding 0.5 before the cast: 50 px at density 3 is 16.67 +
        // 0.5 = 17.17, returned as 17.
        return (int) (pxValue / scale + 0.5f);
    }

    public static int getIdentifier(String id, String defType) {
        // Returns 0 when no resource of that name and type exists in the app package.
        return getResources().getIdentifier(id, defType, getAppContext().getPackageName());
    }

    public static Context getAppContext() {
        return OperateSdk.getAppContext();
    }

    public static DisplayMetrics getMetrics() {
        // cachedMetrics is returned whenever it is set; otherwise the Resources' current metrics
        // are used.
        return cachedMetrics == null ? getResources().getDisplayMetrics() : cachedMetrics;
    }

    public static Activity getTopActivity() {
        // May be null when no Activity is tracked, a case getDisplayMetrics checks for.
        return AppComponents.getInstance().getCurrentActivity();
    }

}
