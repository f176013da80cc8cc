/*
 * Converts between pixels and dp or sp units, using the display density or font scale from
 * ResUtil's resources. The float overloads round to nearest by adding 0.5 before truncating. The
 * int overloads go through TypedValue.applyDimension and truncate, so they can give one less.
 */
package com.mivaria.operate;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * 单位转换
 *
 */
public class DimensionUtils {

    /**
     * 像素转dp
     */
    public static int pxToDp(final float pxValue) {
        final float scale = ResUtil.getResources().getDisplayMetrics().density;
        // Example: density 2.75 and 100 px gives 36.36 + 0.5 = 36.86, cast to 36. The 0.5 rounds
        // only positive values correctly, because the cast truncates toward zero.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * dp转像素
     */
    public static int dpToPx(final float dpValue) {
        final float scale = ResUtil.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 像素转sp
     */
    public static int pxToSp(final float pxValue) {
        final float fontScale = ResUtil.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }

    /**
     * sp转像素
     */
    public static int spToPx(final float spValue) {
        final float fontScale = ResUtil.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    /**
     * dp转px
     */
    public static int dpToPx(int dpValue) {
        Resources r = ResUtil.getResources();
        // An int argument selects this overload, e.g. dpToPx(1) at density 1.5 gives 1.5 cast to
        // 1, where dpToPx(1f) gives 2.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dpValue, r.getDisplayMetrics());
    }

    /**
     * sp转px
     */
    public static int spToPx(int spValue) {
        Resources r = ResUtil.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                spValue, r.getDisplayMetrics());
    }
}
