/*
 * A LinearLayout whose height is capped at a maximum pixel value, so a coupon list can grow up to
 * a limit and no further. The cap comes from a named dimension resource unless setMaxHeight sets
 * it first.
 */
package com.mivaria.operate.coupon;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.mivaria.operate.ResUtil;

public class CouponExpandedLayout extends LinearLayout {

    /**
     * Zero means not yet set; the first measure pass then loads the default dimension.
     */
    public int maxHeightPx;

    public CouponExpandedLayout(Context ctx, @Nullable AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (maxHeightPx == 0) {
            // Inside the layout editor the dimension is read from the view's own resources; at
            // runtime it is resolved through ResUtil.
            maxHeightPx = isInEditMode() ? getResources().getDimensionPixelOffset(ResUtil
                            .getDimenResId("thee_dialog_finite_height")) :
                    ResUtil.getDimenPixelSizeById(ResUtil.getDimenResId("thee_dialog_finite_height"));
        }
        // The cap is applied only when the parent offers more room than the cap allows. For
        // example, a 900 px offer with a 600 px cap becomes AT_MOST 600, while a 400 px offer
        // keeps its original spec and mode.
        if (maxHeight > maxHeightPx) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeightPx, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Takes a dimension resource id, not a pixel value, and converts it to whole pixels.
     */
    public void setMaxHeight(int heightRes) {
        maxHeightPx = getResources().getDimensionPixelOffset(heightRes);
    }
}
