/*
 * Draws the floating ball: a logo icon and, over it, either a small gradient dot or a gradient
 * text bubble beside it. An animation progress and rotation set through setAnimationProgress shift
 * and turn the drawing toward the edge given by direction, and the text bubble is placed
 * differently for each direction. updateContent chooses dot or text and clears cached shapes, and
 * onMeasure picks the larger fabSize only when text is shown. FabViewBuilder fills a FabStyle with
 * density-scaled defaults and builds a FloatingBall from it.
 */
package com.mivaria.operate.extension.fab;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.mivaria.operate.ResUtil;

/**
 * 浮球视图
 */
@SuppressLint("ViewConstructor")
public class FabView extends View {
    public static final int DIRECTION_LEFT = 1;
    public static final int DIRECTION_RIGHT = 2;
    public static final int DIRECTION_DOWN = 3;
    public static final int DIRECTION_UP = 4;
    public static final float ANGLE_NONE = 0.0F;
    /**
     * Square root of one half, the cosine of 45 degrees, used to place the dot on the logo's
     * diagonal.
     */
    public static final float SQRT_HALF = 0.70710678118654752440084436210485f;
    public final FabStyle style;
    public final Paint textPaint;
    public final Paint fillPaint;
    /**
     * Holds one of the DIRECTION_ constants; onDraw uses it to choose the shift, the rotation
     * pivot and the text placement.
     */
    public int direction = DIRECTION_LEFT;
    public int rotation = 0;
    /**
     * Above zero the drawing is shifted and rotated; negative values are stored but trigger no
     * redraw.
     */
    public float progress = 0.0F;
    public int iconAlpha = 0xff;
    public boolean showLogo;
    public boolean showText;
    /**
     * Cached bubble shapes, rebuilt when null or when the text offset differs from lastOffset.
     */
    public RectF bubbleRect;
    public RectF bubbleInnerRect;
    public int lastOffset = 0;
    /**
     * Cleared by any animation step other than 360 degrees and set again by resetOffset; while
     * false, a right-edge text ball is drawn shifted by hiddenOffset.
     */
    public boolean atRest = true;
    public final Path path;

    /**
     * Construct a new default view instance with the given style.
     */
    public FabView(Context context, FabStyle style) {
        super(context);
        this.style = style;
        this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setTextSize(style.dimens.textSize);
        path = new Path();
    }

    /**
     * Starts a new {@link FabView} builder.
     *
     * @param context A valid context.
     * @return Builder instance.
     */
    public static FabViewBuilder create(Context context) {
        return new FabViewBuilder(context);
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {

        final int iconSize = style.dimens.iconSize;
        final int centreXY = iconSize / 2;
        // Saved only when text is shown; the restore in the text branch undoes the shift and
        // rotation, so the bubble is placed from the unrotated canvas.
        if (showText) canvas.save();

        // Pivot and shift scale with progress: with iconSize 110 px, centreXY is 55, and progress
        // 0.5 on the left edge pivots at (27.5, 55) and moves the drawing 27.5 px left, so
        // progress 1 moves it half an icon.
        if (progress > 0.0F) {
            if (direction == DIRECTION_DOWN) {
                canvas.rotate(rotation, centreXY, centreXY * (1 - progress));
                canvas.translate(0f, -centreXY * progress);
            } else if (direction == DIRECTION_LEFT) {
                canvas.rotate(rotation, centreXY * (1 - progress), centreXY);
                canvas.translate(-centreXY * progress, 0f);
            } else if (direction == DIRECTION_RIGHT) {
                canvas.rotate(rotation, centreXY * (1 + progress), centreXY);
                canvas.translate(centreXY * progress, 0f);
            } else {
                // UP shifts the drawing downward and is not rotated.
                canvas.translate(0f, centreXY * progress);
            }
        } else if (!atRest && direction == DIRECTION_RIGHT && showText) {
            canvas.translate(style.dimens.hiddenOffset, 0f);
        }

        // Draw the logo
        final Drawable logo = style.palette.logo;
        // The logo is always drawn, at iconSize and with the current alpha.
        logo.setBounds(0, 0, iconSize, iconSize);
        logo.setAlpha(iconAlpha);
        logo.draw(canvas);

        if (showLogo) {
            final int dotRadius = style.dimens.logoPadding;
            // The dot sits on the upper-right diagonal: with centreXY 55 and logoPadding 8 px the
            // y is 55 - 47 x 0.7071 = 21.8 and the x is 21.8 + 8 + 55 = 84.8.
            final float dotCenterXY = centreXY - (centreXY - dotRadius) * SQRT_HALF;
            final float dotCentreXY = dotCenterXY + dotRadius + centreXY;
            textPaint.setColor(Color.WHITE);
            textPaint.setShader(null);
            // A white circle of dotRadius is drawn first and the gradient circle of logoPadding
            // radius over it, leaving a white ring when dotRadius is larger, e.g. 11 px against 8
            // px.
            canvas.drawCircle(dotCentreXY, dotCenterXY, style.dimens.dotRadius, textPaint);
            final FabStyle.Palette palette = style.palette;
            // The dot gradient is built once and kept in the palette; it spans the dot
            // horizontally.
            if (palette.fabShader == null) {
                palette.fabShader = new LinearGradient(dotCentreXY - dotRadius, dotCenterXY, dotCentreXY + dotRadius, dotCenterXY,
                        palette.gradientColors, style.dimens.gradientStops, Shader.TileMode.CLAMP);
            }
            textPaint.setShader(palette.fabShader);
            canvas.drawCircle(dotCentreXY, dotCenterXY, dotRadius, textPaint);
        } else if (showText) {
            canvas.restore();
            // Text width at the text size; fillPaint keeps the default left alignment, so the text
            // is drawn starting at its x.
            final float strokeWidth = fillPaint.measureText(style.palette.text);
            int offset = 0;
            if (direction == DIRECTION_DOWN) {
                canvas.translate(style.dimens.textMarginStart, -style.dimens.shadowOffset);
            } else if (direction == DIRECTION_LEFT) {
                canvas.translate(-centreXY * progress + style.dimens.textOffsetSpan, -style.dimens.textMarginStart);
            } else if (direction == DIRECTION_RIGHT) {
                // On the right edge the bubble is shifted right by hiddenOffset up to progress
                // 0.5, and left by half the shadow radius (integer division) after that.
                final int bubbleOffset = progress <= 0.5f ? style.dimens.hiddenOffset : -style.dimens.shadowRadius / 2;
                if (progress >= 0f) {
                    canvas.translate(progress * centreXY - strokeWidth - style.dimens.textMarginStart + bubbleOffset, -style.dimens.logoPadding);
                } else {
                    // Negative progress also moves the bubble right by hiddenOffset through the
                    // rects and the text x.
                    offset = style.dimens.hiddenOffset;
                    canvas.translate(progress * centreXY - strokeWidth - style.dimens.textMarginStart + bubbleOffset, -style.dimens.textMarginStart);
                }

            } else {
                canvas.translate(style.dimens.textMarginStart, progress * centreXY - style.dimens.logoPadding);
            }

            // The bubble is the text width plus textGap, and starts textMarginStart left of
            // centre.
            final float bubbleWidth = strokeWidth + style.dimens.textGap;
            final float textOffset = centreXY - style.dimens.textMarginStart;
            final float height = style.dimens.textBaseY;
            final int shadowRadius = style.dimens.shadowRadius;

            // The outer white rect extends the inner one by shadowRadius on every side, so it
            // shows as a white border around the gradient label.
            if (null == bubbleRect || offset != lastOffset) {
                bubbleRect = new RectF(textOffset - shadowRadius + offset, height - shadowRadius, textOffset + bubbleWidth + shadowRadius + offset, height + style.dimens.labelHeight + shadowRadius);
            }
            path.reset();
            // Radii are read as pairs for the top-left, top-right, bottom-right and bottom-left
            // corners, so the right-edge bubble has a square bottom-right corner and the others a
            // square bottom-left one.
            path.addRoundRect(bubbleRect, direction == DIRECTION_RIGHT ? style.dimens.bubbleRadii : style.dimens.logoRadii, Path.Direction.CW);

            fillPaint.setColor(Color.WHITE);
            fillPaint.setShader(null);
            canvas.drawPath(path, fillPaint);

            if (null == bubbleInnerRect || offset != lastOffset) {
                bubbleInnerRect = new RectF(textOffset + offset, height, textOffset + bubbleWidth + offset, height + style.dimens.labelHeight
                );
            }
            path.reset();
            path.addRoundRect(bubbleInnerRect, direction == DIRECTION_RIGHT ? style.dimens.bubbleRadii : style.dimens.logoRadii, Path.Direction.CW);
            final FabStyle.Palette palette = style.palette;
            // The label gradient runs left to right across the inner rect and is rebuilt along
            // with it.
            if (null == palette.labelShader || offset != lastOffset) {
                palette.labelShader = new LinearGradient(bubbleInnerRect.left, bubbleInnerRect.top, bubbleInnerRect.right, bubbleInnerRect.top,
                        palette.gradientColors, style.dimens.gradientStops, Shader.TileMode.CLAMP);
            }
            fillPaint.setShader(style.palette.labelShader);
            canvas.drawPath(path, fillPaint);

            fillPaint.setColor(Color.WHITE);
            fillPaint.setShader(null);


            // With offset 0 the text starts textMarginStart right of the inner rect's left edge
            // and leaves textGap minus that on the right, e.g. 10 px and 8 px at density 2; a
            // nonzero offset puts the text flush with that edge.
            canvas.drawText(style.palette.text, centreXY + (offset == 0 ? 0 : offset - style.dimens.textMarginStart), style.dimens.textBaseline, fillPaint);
            // Remembered so the next draw rebuilds the rects and shader only when the offset
            // changes.
            lastOffset = offset;

        }

    }

    /**
     * Measures a square: fabSize while text is shown, except for a right-edge ball at alpha 0xB2,
     * and iconSize otherwise, e.g. 200 or 110 px at density 2.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = showText && !(direction == DIRECTION_RIGHT && iconAlpha == 0xB2) ? style.dimens.fabSize : style.dimens.iconSize;
        setMeasuredDimension(size, size);
    }


    /**
     * @return This size of this FAB.
     */
    public int getSize() {
        // Always the icon size, even when onMeasure chose fabSize.
        return style.dimens.iconSize;
    }

    public void resetOffset() {
        atRest = true;
        if (direction == DIRECTION_RIGHT && showText) {
            invalidate();
        }

    }


    /**
     * Sets the rotation and progress of the current animation. A positive
     * progress rotates and shifts the drawing relative to {@link #style}.
     *
     * @param degrees  The exact degrees to render.
     * @param progress The progress of the current animation.
     */
    public void setAnimationProgress(int degrees, float progress) {

        // A 360-degree step leaves atRest unchanged; only resetOffset sets it back.
        if (degrees != 360) {
            atRest = false;
        }
        // A call with unchanged progress returns here, so a new rotation alone is not applied.
        if (progress == this.progress) return;
        this.progress = progress;

        if (degrees != this.rotation) {
            this.rotation = degrees;
        }

        if (progress >= 0f) invalidate();
    }

    public void setIconAlpha(int iconAlpha) {
        if (this.iconAlpha != iconAlpha) {
            this.iconAlpha = iconAlpha;
            // Layout is requested too, since onMeasure depends on iconAlpha.
            requestLayout();
            invalidate();
        }
    }


    public void updateContent(boolean listIsEmpty, String text) {
        // An empty list hides both dot and text and marks the notice as reported.
        if (listIsEmpty) {
            showText = false;
            showLogo = false;
            FabNoticeManager.getInstance().setReported(true);
            requestLayout();
            invalidate();
        } else {

            // Empty text shows the dot and other text shows the bubble; the flag not chosen keeps
            // its old value, and onDraw checks showLogo first.
            if (TextUtils.isEmpty(text)) {
                showLogo = true;
            } else {
                showText = true;
                style.palette.text = text;
            }
            FabNoticeManager.getInstance().setReported(false);
            // The cached shapes and label gradient are dropped so the next draw sizes them for the
            // new text.
            bubbleInnerRect = null;
            bubbleRect = null;
            style.palette.labelShader = null;
            requestLayout();
            invalidate();

        }
    }


    public static class FabStyle {
        public final Dimens dimens = new Dimens();
        public final Palette palette = new Palette();

        /**
         * Inner classes, not static; the two shader fields act as caches filled by onDraw.
         */
        public class Palette {
            public Drawable logo;
            public String text;
            public int[] gradientColors;
            public LinearGradient fabShader;
            public LinearGradient labelShader;
        }

        public class Dimens {
            public int fabSize;
            public int iconSize;
            public int textSize;
            public int logoPadding;
            public int dotRadius;
            public int shadowRadius;
            public int textBaseline;
            public int hiddenOffset;
            public int textGap;
            public int labelHeight;
            public int textMarginStart;
            public int shadowOffset;
            public int textOffsetSpan;
            public int textBaseY;
            public float[] logoRadii;
            public float[] bubbleRadii;
            public float[] gradientStops;
        }
    }

    /**
     * Simple builder for a floating ball view with the default style.
     */
    public static class FabViewBuilder {

        public final Context context;
        public final FabStyle style;

        /**
         * Creates a new instance of the builder that contains the default style.
         *
         * @param context A valid context.
         */
        public FabViewBuilder(Context context) {
            this.context = context;
            this.style = new FabStyle();
            applyDefaults();
        }

        /**
         * Creates a new {@link com.mivaria.operate.extension.fab.FloatingBall}
         * for use. Once created it won't be automatically added to the window.
         *
         * @return A new view instance to animate on screen.
         */
        public FloatingBall build() {
            return new FloatingBall(context, style);
        }

        /**
         * Applies a default style to this builder.
         */
        public final void applyDefaults() {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Pixels per dp and per sp; each size below is a multiple truncated to int, e.g. a
            // dotRadius of 5.5 dp gives 16 px at density 3.
            float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm);
            float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, dm);
            style.dimens.fabSize = (int) (100f * density);
            style.dimens.iconSize = (int) (55f * density);

            style.dimens.textSize = (int) (textSize * 8);
            style.dimens.logoPadding = (int) (4f * density);
            style.dimens.dotRadius = (int) (5.5 * density);
            style.dimens.shadowRadius = (int) (1.5 * density);
            style.dimens.textBaseline = (int) (19 * density);
            style.dimens.textGap = (int) (9 * density);
            style.dimens.labelHeight = (int) (12 * density);
            style.dimens.textMarginStart = (int) (5 * density);
            style.dimens.shadowOffset = (int) (1 * density);
            style.dimens.textOffsetSpan = (int) (6.5 * density);
            style.dimens.textBaseY = (int) (10 * density);
            // The logo and the gradient colors are looked up by resource name through ResUtil.
            style.palette.logo = ResUtil.getDrawableById(ResUtil.getDrawableResId("thee_ope_pop_logo_normal"));
            style.palette.gradientColors = new int[]{
                    ResUtil.getColorById(ResUtil.getColorResId("thee_ope_color_fab_fe4e5a")),
                    ResUtil.getColorById(ResUtil.getColorResId("thee_ope_color_fab_ff8e4f"))};
            style.dimens.hiddenOffset = (int) (16 * density);
            final int radius = (int) (6 * density);

            style.dimens.logoRadii = new float[]{radius, radius, radius, radius, radius, radius, 0, 0};

            style.dimens.bubbleRadii = new float[]{radius, radius, radius, radius, 0, 0, radius, radius};

            // Two stops matching the two gradient colors, used by both the dot gradient and the
            // label gradient.
            style.dimens.gradientStops = new float[]{0.0f, 1.0f};
        }
    }

}
