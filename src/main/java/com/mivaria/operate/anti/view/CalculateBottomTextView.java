package com.mivaria.operate.anti.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * <!-- 支持计算自身距离底边距离的TextView -->
 */
public class CalculateBottomTextView extends TextView {

    /**
     * Reused on every measure. Every constructor creates both through initRects, so they exist
     * before the first onMeasure.
     */
    public Rect visibleLineBounds;
    public Rect lastLineBounds;

    public CalculateBottomTextView(Context context) {
        super(context);
        initRects();
    }

    @SuppressWarnings("unused")
    public CalculateBottomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRects();
    }

    @SuppressWarnings("unused")
    public CalculateBottomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initRects();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This must run first, because the trim reads the layout and the measured height that
        // super.onMeasure produces.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // calculate the bottom space of the text view and remove it
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() - calculateBottomSpace());
    }

    public final void initRects() {
        visibleLineBounds = new Rect();
        lastLineBounds = new Rect();
    }

    /**
     * Calculate the empty space between the last visible line and the bottom of the view.
     *
     * @return difference in pixels
     */
    public final int calculateBottomSpace() {
        int bottomSpace = 0;
        // getLineCount() is 0 while there is no layout, so this guard also keeps getLayout()
        // non-null below.
        if (getLineCount() > 0) {
            // With no max-lines limit, this is simply lineCount - 1.
            int firstInvisibleLineIndex = Math.min(getMaxLines(), getLineCount()) - 1;
            final int lastVisibleLineIndex = getLineCount() - 1;
            if (firstInvisibleLineIndex >= 0) {
                Layout layout = getLayout();
                int offset = getLineBounds(firstInvisibleLineIndex, visibleLineBounds);
                getLineBounds(lastVisibleLineIndex, lastLineBounds);
                // Layout height without the lines cut off by maxLines.
                int visibleViewHeight = layout.getHeight() - (lastLineBounds.bottom - visibleLineBounds.bottom);
                int viewHeight = getMeasuredHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
                // The view is trimmed only when the measured height without padding equals that
                // text height exactly.
                if (viewHeight == visibleViewHeight) {
                    // This is the space between the line bottom and the descent below its
                    // baseline. For example, bottom 60, baseline 48 and descent 8 trim 4px.
                    bottomSpace = (visibleLineBounds.bottom - (offset + layout.getPaint().getFontMetricsInt().descent));
                }
            }
        }
        return bottomSpace;
    }
}
