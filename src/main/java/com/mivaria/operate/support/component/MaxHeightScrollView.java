/*
 * A ScrollView whose height is capped at maxHeight pixels when that value is positive. onMeasure
 * applies the cap, and setMaxHeightIntValue requests a layout so a new value takes effect.
 */
package com.mivaria.operate.support.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * 限制最大高度的ScrollView，内容超出时滚动。
 */
public class MaxHeightScrollView extends ScrollView {
    public int maxHeight;

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxHeightIntValue(int maxHeight) {
        this.maxHeight = maxHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Zero or less keeps the parent's spec.
        if (maxHeight > 0) {
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
