package com.mivaria.operate;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

/**
 * A progress drawable that renders an indeterminate circular progress animation.
 *
 * <h3>Theming</h3>
 *
 * <p>Drawable color is retrieved from an array of colors that are cycled through on each repeat of
 * the animation.
 */
public class CircularProgressDrawable extends Drawable implements Animatable {

    public static final int LARGE_SIZE_MODE = 0;
    public static final int DEFAULT_SIZE_MODE = 1;
    public static final int SMALL_SIZE_MODE = 2;
    public static final Interpolator FAST_OUT_SLOW_IN_INTERPOLATOR = new FastOutSlowInInterpolator();
    public static final Interpolator LINEAR_INTERPOLATOR = new LinearInterpolator();

    /**
     * Used as rotationCount / 5 * 1080, so each cycle adds 216 degrees. After 5 cycles the total
     * is 1080, which is a whole number of turns, so wrapping the count back to 0 causes no visible
     * jump.
     */
    public static final float FULL_ROTATION_DEGREES = 1080f; // 3 full rotations

    /**
     * Specifies different size modes for ring progress indicator drawable.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker {}

    public static final int DEFAULT_DIAMETER = 40;

    public static final float DEFAULT_RADIUS = 8.75f;
    public static final float DEFAULT_STROKE_WIDTH = 2.5f;
    public static final int LARGE_DIAMETER = 48;
    public static final float LARGE_RADIUS = 18.0f;
    public static final float LARGE_STROKE_WIDTH = 4f;
    public static final int SMALL_DIAMETER = 16;
    public static final float SMALL_RADIUS = 6.0f;
    public static final float SMALL_STROKE_WIDTH = 2f;

    public static final int[] COLORS =
            new int[]{ Color.BLUE };

    /**
     * Colour blending runs only when interpolatedTime is above this value, which is the last
     * quarter of each cycle.
     */
    public static final float START_TRIM_THRESHOLD = 0.75f;

    /**
     * Splits each cycle: the start trim moves in the first half and the end trim in the second.
     */
    public static final float START_TRIM_DURATION_OFFSET = 0.5f;

    public static final float HALF_VALUE = 0.5f;

    /**
     * The duration of a single progress spin in milliseconds.
     */
    public static final int ANIMATION_DURATION_MS = 1065;

    public static final float STROKE_OFFSET = 5.0f;
    public static final int DEFAULT_ARROW_WIDTH = 10;
    public static final int DEFAULT_ARROW_HEIGHT = 5;
    public static final float ARROW_OFFSET = 5.0f;
    public static final int LARGE_ARROW_WIDTH = 12;
    public static final int LARGE_ARROW_HEIGHT = 6;
    /**
     * In ring units a whole turn is 1.0, because draw multiplies trims by 360. So 0.8 is 288
     * degrees.
     */
    public static final float MAX_SWEEP_ANGLE = 0.8f;

    public final ArrayList<Animation> animations = new ArrayList<Animation>();

    public final View view;

    public double width;
    public double height;

    public final ProgressRingState ring;

    public float rotation;
    public Animation animation;
    public float rotationCount;
    public boolean endingCycle;

    /**
     * Order matters. The ring must exist before applySize, and setupAnimation must run before
     * start(), which uses animation. The 0..0.5 trims differ, so start() begins with the
     * half-length ending cycle.
     */
    public CircularProgressDrawable(View view) {
        this.view = view;
        // Redirects the ring's invalidate and schedule calls to this drawable.
        final Drawable.Callback callback =
                new Drawable.Callback() {
                    @Override
                    public void invalidateDrawable(Drawable d) {
                        invalidateSelf();
                    }

                    @Override
                    public void scheduleDrawable(Drawable d, Runnable what, long when) {
                        scheduleSelf(what, when);
                    }

                    @Override
                    public void unscheduleDrawable(Drawable d, Runnable what) {
                        unscheduleSelf(what);
                    }
                };
        ring = new ProgressRingState(callback);
        ring.setColors(COLORS);
        applySize(DEFAULT_SIZE_MODE);
        setupAnimation();
        setArrowEnabled(false);
        setArrowScale(HALF_VALUE);
        setStartEndTrim(0f, HALF_VALUE);

        setRingRotation(HALF_VALUE);
        start();
    }

    /**
     * Inputs are in dp and are scaled by screen density. The ring radius must be set before
     * setStrokeInset, which reads it. Example: default mode at density 2 gives 80px bounds, a
     * 17.5px radius and an inset of 40 - 17.5 = 22.5.
     */
    public final void setDimensions(double width, double height, double centerRadius, double strokeWidth,
                               float arrowWidth, float arrowHeight) {
        DisplayMetrics metrics = ResUtil.getDisplayMetrics();
        final float screenDensity = metrics.density;

        this.width = width * screenDensity;
        this.height = height * screenDensity;
        ring.setStrokeWidth((float) strokeWidth * screenDensity);
        ring.setRingRadius(centerRadius * screenDensity);
        ring.setColorIndex(0);
        ring.setArrowDimensions(arrowWidth * screenDensity, arrowHeight * screenDensity);
        ring.setStrokeInset((int) this.width, (int) this.height);
    }

    /**
     * Any value other than LARGE_SIZE_MODE or SMALL_SIZE_MODE falls back to the default
     * dimensions. Small mode keeps the default arrow size.
     */
    public void applySize(@SourceMarker int size) {
        if (size == LARGE_SIZE_MODE) {
            setDimensions(
                    LARGE_DIAMETER,
                    LARGE_DIAMETER,
                    LARGE_RADIUS,
                    LARGE_STROKE_WIDTH,
                    LARGE_ARROW_WIDTH,
                    LARGE_ARROW_HEIGHT);
        } else if (size == SMALL_SIZE_MODE) {
            setDimensions(
                    SMALL_DIAMETER,
                    SMALL_DIAMETER,
                    SMALL_RADIUS,
                    SMALL_STROKE_WIDTH,
                    DEFAULT_ARROW_WIDTH,
                    DEFAULT_ARROW_HEIGHT);
        } else {
            setDimensions(
                    DEFAULT_DIAMETER,
                    DEFAULT_DIAMETER,
                    DEFAULT_RADIUS,
                    DEFAULT_STROKE_WIDTH,
                    DEFAULT_ARROW_WIDTH,
                    DEFAULT_ARROW_HEIGHT);
        }
    }

    /** Sets whether the circle will have arrow heads */
    public void setArrowEnabled(boolean enabled) {
        ring.setShowArrow(enabled);
    }

    /** Sets the size of the arrow heads, if they are enabled */
    public void setArrowScale(float scale) {
        ring.setArrowScaleValue(scale);
    }

    public void setStartEndTrim(float startAngle, float endAngle) {
        ring.setStartTrim(startAngle);
        ring.setEndTrim(endAngle);
    }

    public void setRingRotation(float rotation) {
        ring.setRotation(rotation);
    }

    /** Sets the background color of the circle to be drawn behind the ring. */
    public void setBackgroundColor(int color) {
        ring.setBackgroundColor(color);
    }

    /**
     * Sets the colors the progress ring will cycle through as it spins. If only one color is
     * provided, then that color will always be used. Must be non-null.
     */
    public void setColorScheme(@NonNull int... colors) {
        // The array is stored by reference, not copied. An empty array throws
        // ArrayIndexOutOfBoundsException in setColorIndex(0).
        ring.setColors(colors);
        ring.setColorIndex(0);
    }

    @Override
    public int getIntrinsicHeight() {
        // Truncated from the density-scaled double.
        return (int) height;
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) width;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        final Rect bounds = getBounds();
        // drawArrow rotates the canvas and does not undo it. restoreToCount here discards both
        // that rotation and this one.
        int saveCount = canvas.save();
        canvas.rotate(rotation, bounds.exactCenterX(), bounds.exactCenterY());
        ring.draw(canvas, bounds);
        canvas.restoreToCount(saveCount);
    }

    @Override
    public int getAlpha() {
        return ring.getAlpha();
    }

    @Override
    public void setAlpha(int alpha) {
        ring.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        ring.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Returns whether the indeterminate drawable is currently animating.
     */
    @Override
    public boolean isRunning() {
        // True if any listed animation has started and has not yet ended.
        final ArrayList<Animation> animations = this.animations;
        final int N = animations.size();
        for (int i = 0; i < N; i++) {
            final Animation animator = animations.get(i);
            if (animator.hasStarted() && !animator.hasEnded()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void start() {
        // Reset and snapshot before choosing a duration, so the next run interpolates from the
        // current trims and rotation.
        animation.reset();
        ring.storeCurrent();

        // Schedule animation to complete out to the full ring.
        if (ring.getEndTrim() != ring.getStartTrim()) {
            endingCycle = true;
            animation.setDuration(ANIMATION_DURATION_MS / 2);
            view.startAnimation(animation);
        } else {
            ring.setColorIndex(0);
            ring.resetValues();
            animation.setDuration(ANIMATION_DURATION_MS);
            view.startAnimation(animation);
        }
    }

    @Override
    public void stop() {
        // Clears the view animation and puts rotation, arrow, colour and trims back to their
        // initial values.
        view.clearAnimation();
        setRotation(0);
        ring.setShowArrow(false);
        ring.setColorIndex(0);
        ring.resetValues();
    }

    // Interpolates each ARGB channel separately.
    public final int evaluateColor(float fraction, int startValue, int endValue) {
        // Masking with 0xff drops the sign extension that >> brings in when alpha is 0x80 or
        // higher.
        int startA = (startValue >> 24) & 0xff;
        int startR = (startValue >> 16) & 0xff;
        int startG = (startValue >> 8) & 0xff;
        int startB = startValue & 0xff;

        int endA = (endValue >> 24) & 0xff;
        int endR = (endValue >> 16) & 0xff;
        int endG = (endValue >> 8) & 0xff;
        int endB = endValue & 0xff;

        return ((startA + (int) (fraction * (endA - startA))) << 24)
                | ((startR + (int) (fraction * (endR - startR))) << 16)
                | ((startG + (int) (fraction * (endG - startG))) << 8)
                | ((startB + (int) (fraction * (endB - startB))));
    }

    /**
     * Update the ring color if this is within the last quarter of the animation, blending the
     * current ring color into the next one.
     */
    public void updateRotation(float interpolatedTime, ProgressRingState ring) {
        // Example: interpolatedTime 0.875 gives colorProgress (0.875 - 0.75) / 0.25 = 0.5. At time
        // 1 the colour equals getNextColor().
        if (interpolatedTime > START_TRIM_THRESHOLD) {
            float colorProgress = (interpolatedTime - START_TRIM_THRESHOLD) / (1f - START_TRIM_THRESHOLD);
            int color = evaluateColor(
                    colorProgress, ring.getCurrentColor(), ring.getNextColor());
            ring.setColor(color);
        }
    }

    public final float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        invalidateSelf();
    }

    /**
     * Returns the stroke angle for either start or end trim based on the tangent line (end trim and
     * start trim need to rotate in the same direction).
     *
     * <p>Calculate the stroke angle using the ratio of stroke width vs circumference to get fraction
     * of the circle, then convert it to radians.
     */
    public float getStrokeAngle(ProgressRingState ring) {
        // Example: stroke 5px and radius 17.5px give 5 / 109.96 = 0.0455. toRadians then turns
        // this into about 0.00079.
        return (float)
                Math.toRadians(
                        ring.getStrokeWidth() / (ring.getRingRadius() * (2 * Math.PI)));
    }

    /**
     * Ending cycle: the start trim closes up to just short of the held end trim. Rotation moves
     * from the stored value to floor(stored / 0.8) + 1. Example: stored 0.5 ends at 1.0, and
     * stored 1.7 ends at 3.0.
     */
    public void applyAnimationStep(float interpolatedTime, ProgressRingState ring) {
        updateRotation(interpolatedTime, ring);

        // Find the starting angle for the next iteration of the animation, and
        // complete an entire rotation.
        float floorRotation = (float) (Math.floor(ring.getStoredRotation() / MAX_SWEEP_ANGLE) + 1f);
        float strokeAngle = getStrokeAngle(ring);
        float startTrim = ring.getStoredStartTrim()
                + (ring.getStoredEndTrim() - strokeAngle - ring.getStoredStartTrim()) * interpolatedTime;
        ring.setStartTrim(startTrim);
        ring.setEndTrim(ring.getStoredEndTrim());
        float rotation =
                ring.getStoredRotation() + ((floorRotation - ring.getStoredRotation()) * interpolatedTime);
        ring.setRotation(rotation);
    }

    /**
     * Each normal cycle grows the arc by MAX_SWEEP_ANGLE - strokeAngle in the first half, then
     * shrinks it by the same amount in the second half. The arc length therefore repeats while its
     * position advances.
     */
    public final void setupAnimation() {
        final ProgressRingState ring = this.ring;
        final Animation animation =
                new Animation() {
                    @Override
                    public void applyTransformation(
                            float interpolatedTime, Transformation t) {
                        if (endingCycle) {
                            applyAnimationStep(interpolatedTime, ring);
                        } else {
                            float strokeAngle = getStrokeAngle(ring);
                            float endTrim = ring.getStoredEndTrim();
                            float startTrim = ring.getStoredStartTrim();
                            float rotation = ring.getStoredRotation();

                            updateRotation(interpolatedTime, ring);

                            // Exactly 0.5 falls in this branch, so the two phases never both run
                            // for one frame.
                            if (interpolatedTime <= START_TRIM_DURATION_OFFSET) {
                                float scaledTime =
                                        interpolatedTime / START_TRIM_DURATION_OFFSET;
                                float scaledMaxSweepAngle =  MAX_SWEEP_ANGLE - strokeAngle;

                                final float currentTrim = startTrim + scaledMaxSweepAngle
                                        * FAST_OUT_SLOW_IN_INTERPOLATOR.getInterpolation(scaledTime);

                                ring.setStartTrim(currentTrim);
                            }

                            if (interpolatedTime > START_TRIM_DURATION_OFFSET) {
                                float scaledTime =
                                        (interpolatedTime - START_TRIM_DURATION_OFFSET)
                                                / (1 - START_TRIM_DURATION_OFFSET);
                                float endTrimDelta =  MAX_SWEEP_ANGLE - strokeAngle;
                                float trim =
                                        endTrim
                                                + endTrimDelta
                                                * FAST_OUT_SLOW_IN_INTERPOLATOR.getInterpolation(scaledTime);
                                ring.setEndTrim(trim);
                            }
                            // The ring itself turns a quarter turn per cycle, measured from the
                            // rotation stored at the last repeat.
                            ring.setRotation(rotation + (0.25f * interpolatedTime));
                            // One fifth of the full rotation per cycle, offset by the completed cycles.
                            float groupRotation = interpolatedTime * 216f;
                            // Example: rotationCount 4 at time 1 gives 216 + 864 = 1080 degrees.
                            // The count then wraps to 0, and 0 degrees looks the same as 1080.
                            setRotation(groupRotation + rotationCount / 5f * FULL_ROTATION_DEGREES);
                        }
                    }
                };
        // A linear overall time is used because each phase applies its own fast-out-slow-in
        // easing.
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.RESTART);
        animation.setInterpolator(LINEAR_INTERPOLATOR);
        animation.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        rotationCount = 0;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Do nothing
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // The snapshot comes first so the next cycle measures from where this one
                        // ended. advanceColor moves to the colour the blend already reached at
                        // time 1, so there is no colour jump.
                        ring.storeCurrent();
                        ring.advanceColor();
                        ring.setStartTrim(ring.getEndTrim());

                        if (endingCycle) {
                            // Finished completing the cycle through the ring colors, start with the
                            // first color again.
                            endingCycle = false;
                            // Restores the full duration after the half-length ending cycle. That
                            // repeat does not advance rotationCount.
                            animation.setDuration(ANIMATION_DURATION_MS);
                            ring.setShowArrow(false);
                        } else {
                            // Keeps rotationCount in 0..4, which matches the 1080 / 5 step.
                            rotationCount = (rotationCount + 1) % 5f;
                        }
                    }
                });
        animations.add(animation);
        this.animation = animation;
    }

    /** Class that holds the ring information for the circular progress spinner. */
    public static class ProgressRingState {
        public final RectF arcBounds = new RectF();
        public final Paint arcPaint = new Paint();
        public final Paint arrowPaint = new Paint();
        public final Drawable.Callback callback;
        public final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public float startTrim = 0.0f;
        public float endTrim = 0.0f;
        public float rotation = 0.0f;
        public float strokeWidth = STROKE_OFFSET;
        /**
         * Until setStrokeInset runs, the inset is half the stroke width.
         */
        public float strokeInset = STROKE_OFFSET / 2;
        public int[] colors;
        // colorIndex represents the offset into the available colors that the
        // progress color should start at.
        public int colorIndex;

        // Used to reset back to the initial properties.
        public float storedStartTrim;
        public float storedEndTrim;
        public float storedRotation;

        public boolean showArrow;
        public Path arrowPath;
        public float arrowScale;
        public double ringRadius;
        public int arrowWidth;
        public int arrowHeight;
        public int alpha = 255;
        public int backgroundColor = 0xFFFAFAFA;
        public int color;

        public ProgressRingState(@NonNull Drawable.Callback callback) {
            this.callback = callback;
            arcPaint.setStrokeCap(Paint.Cap.SQUARE);
            arcPaint.setAntiAlias(true);
            arcPaint.setStyle(Paint.Style.STROKE);

            arrowPaint.setStyle(Paint.Style.FILL);
            arrowPaint.setAntiAlias(true);
        }

        /**
         * Draw the progress indicator.
         */
        public void draw(Canvas c, Rect bounds) {
            final RectF arcBounds = this.arcBounds;
            arcBounds.set(bounds); // Make a copy of bounds, so that we don't modify the original bounds.
            arcBounds.inset(strokeInset, strokeInset);

            // Example: startTrim 0.1 with rotation 0.25 gives (0.35) * 360 = 126 degrees.
            final float startAngle = (startTrim + rotation) * 360;
            final float endAngle = (endTrim + rotation) * 360;
            final float sweepAngle = endAngle - startAngle;

            arcPaint.setColor(color);
            c.drawArc(arcBounds, startAngle, sweepAngle, false, arcPaint);

            drawArrow(c, startAngle, sweepAngle, bounds);

            // Draw a circle behind the ring to simulate ring and track being two parts.
            if (alpha < 255) {
                // The canvas may still be rotated by drawArrow. The circle is centred, so this
                // does not affect it. The opacity is the inverse of the ring alpha.
                circlePaint.setColor(backgroundColor);
                circlePaint.setAlpha(255 - alpha);
                c.drawCircle(
                        bounds.exactCenterX(), bounds.exactCenterY(), (bounds.width() >> 1), circlePaint);
            }
        }

        /**
         * Leaves the canvas rotated, so the caller must restore it. The path is reused between
         * frames.
         */
        public final void drawArrow(Canvas c, float startAngle, float sweepAngle, Rect bounds) {
            if (!showArrow) {
                return;
            }
            if (arrowPath == null) {
                arrowPath = new Path();
                arrowPath.setFillType(Path.FillType.EVEN_ODD);
            } else {
                arrowPath.reset();
            }

            // Half of the integer inset, scaled. Example: inset 22.5 and scale 0.5 give (22 >> 1)
            // * 0.5 = 5.5.
            float lt = ((int) (strokeInset) >> 1) * arrowScale;

            // Because cos(0) = 1 and sin(0) = 0, this is the point at angle 0 on the ring. The
            // canvas rotation below then moves it to the arc's end.
            float x = (float) (ringRadius * Math.cos(0) + bounds.exactCenterX());
            float y = (float) (ringRadius * Math.sin(0) + bounds.exactCenterY());
            arrowPath.moveTo(0, 0);
            arrowPath.lineTo(arrowWidth * arrowScale, 0);
            arrowPath.lineTo((arrowWidth * arrowScale / 2), (arrowHeight * arrowScale));
            arrowPath.offset(x - lt, y);
            arrowPath.close();

            // Draw the arrowhead.
            arrowPaint.setColor(color);
            // Draw the arrow in the right rotation.
            c.rotate(
                    startAngle + sweepAngle - ARROW_OFFSET,
                    bounds.exactCenterX(),
                    bounds.exactCenterY());
            c.drawPath(arrowPath, arrowPaint);
        }

        public void setBackgroundColor(int color) {
            backgroundColor = color;
        }

        /**
         * Sets the dimensions of the arrowhead.
         *
         * @param width  the width of the drawable arrowhead. This will be scaled by the current arrow
         *               scale.
         * @param height the height of the drawable arrowhead. This will be scaled by the current arrow
         *               scale.
         */
        public void setArrowDimensions(float width, float height) {
            // Fractional pixels are dropped.
            arrowWidth = (int) width;
            arrowHeight = (int) height;
        }

        /**
         * Puts the ring back to its original state.
         */
        public void resetValues() {
            // Clears both the stored snapshot and the live values, so the next animation starts
            // from zero.
            storedStartTrim = 0;
            storedEndTrim = 0;
            storedRotation = 0;
            setStartTrim(0);
            setEndTrim(0);
            setRotation(0);
        }

        /**
         * Sets the colors the progress indicator can cycle through.
         */
        public void setColors(@NonNull int[] colors) {
            this.colors = colors;
            // if color changed, use first color as current color
            setColorIndex(0);
        }

        /**
         * Sets the current color of the ring.
         */
        public void setColor(int color) {
            this.color = color;
        }

        /**
         * @param index Index into the color array of the color to display in the progress indicator.
         */
        public void setColorIndex(int index) {
            colorIndex = index;
            // The index is not range-checked. An out-of-range index throws
            // ArrayIndexOutOfBoundsException.
            color = colors[colorIndex];
        }

        /**
         * @return int describing the next color the progress indicator will show.
         */
        public int getNextColor() {
            return colors[getNextColorIndex()];
        }

        public final int getNextColorIndex() {
            // Wraps to 0 after the last colour. With one colour the next colour is itself. An
            // empty array throws ArithmeticException.
            return (colorIndex + 1) % (colors.length);
        }

        public void advanceColor() {
            setColorIndex(getNextColorIndex());
        }

        public final void invalidate() {
            // The argument is ignored; the outer callback calls invalidateSelf().
            callback.invalidateDrawable(null);
        }

        public void setColorFilter(ColorFilter colorFilter) {
            arcPaint.setColorFilter(colorFilter);
            invalidate();
        }

        public int getAlpha() {
            return alpha;
        }

        public void setAlpha(int alpha) {
            // In draw() this value only changes the background circle.
            this.alpha = alpha;
        }

        public float getStrokeWidth() {
            return strokeWidth;
        }

        public void setStrokeWidth(float strokeWidth) {
            this.strokeWidth = strokeWidth;
            arcPaint.setStrokeWidth(strokeWidth);
            invalidate();
        }

        public float getStartTrim() {
            return startTrim;
        }

        public void setStartTrim(float startTrim) {
            this.startTrim = startTrim;
            invalidate();
        }

        public float getEndTrim() {
            return endTrim;
        }

        public void setEndTrim(float endTrim) {
            this.endTrim = endTrim;
            invalidate();
        }

        public float getRotation() {
            return rotation;
        }

        public void setRotation(float rotation) {
            this.rotation = rotation;
            invalidate();
        }

        // Sets the inset of the arc to accommodate the stroke width given the min
        // dimension of the ring. This inset keeps the arc in the bounds of the drawable.
        public void setStrokeInset(int width, int height) {
            // ringRadius must already be set. Without a radius the inset is half the stroke,
            // rounded up: a 5px stroke gives 3.
            float minSize = Math.min(width, height);
            if (ringRadius <= 0 || minSize < 0) {
                strokeInset = (float) Math.ceil(strokeWidth / 2.0f);
            } else {
                strokeInset = (float) ((minSize / 2.0f) - ringRadius);
            }
        }

        public float getStrokeInset() {
            return strokeInset;
        }

        public double getRingRadius() {
            return ringRadius;
        }

        // Sets the radius of the ring - this radius will be the radius of the whole
        // progress spinner, including the size of the stroke.
        public void setRingRadius(double centerRadius) {
            ringRadius = centerRadius;
        }

        public void setShowArrow(boolean show) {
            // Invalidates only when the value actually changes.
            if (showArrow != show) {
                showArrow = show;
                invalidate();
            }
        }

        public void setArrowScaleValue(float scale) {
            if (scale != arrowScale) {
                arrowScale = scale;
                invalidate();
            }
        }

        public float getStoredRotation() {
            return storedRotation;
        }

        // Sets the stored current values of the ring - to be used to calculate future animations when
        // the animation changes parameters.
        public void storeCurrent() {
            storedStartTrim = startTrim;
            storedEndTrim = endTrim;
            storedRotation = rotation;
        }

        public float getStoredEndTrim() {
            return storedEndTrim;
        }

        public float getStoredStartTrim() {
            return storedStartTrim;
        }

        public int getCurrentColor() {
            return colors[colorIndex];
        }
    }

}
