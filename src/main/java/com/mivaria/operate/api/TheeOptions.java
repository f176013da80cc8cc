package com.mivaria.operate.api;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.support.annotation.NonNull;

import com.mivaria.operate.AppComponents;

/**
 * <p> THEE 参数
 */
public class TheeOptions {

    public final boolean debugEnabled;
    /**
     * This is the application context of the context given to the builder, or null when the
     * builder got null.
     */
    public final Context appContext;
    public final int orientation;
    @NonNull
    public final String gameId;
    public final boolean compatNotch;

    /**
     * The builder fields are copied once, so later builder changes do not affect this instance.
     */
    public TheeOptions(Builder builder) {
        appContext = builder.appContext;
        debugEnabled = builder.debugEnabled;
        orientation = builder.orientation;
        gameId = builder.gameId;
        compatNotch = builder.compatNotch;
    }

    /**
     * <p> DebugEnabled
     *
     * @return true if debug, otherwise false
     * @see Builder#setDebugEnabled(boolean)
     */
    @SuppressWarnings("unused")
    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * <p> ApplicationContext
     *
     * @return application context.
     * @see Builder#Builder(Context)
     */
    public Context getAppContext() {
        return appContext;
    }

    /**
     * <p> Orientation
     *
     * @return application orientation.
     * @see Builder#setOrientation(int)
     */
    public int getOrientation() {
        // A current activity overrides the configured value. The result can then be any requested
        // orientation, including values setOrientation would reject.
        Activity activity = AppComponents.getInstance().getCurrentActivity();
        return activity == null ?
                // No any activity, use given orientation.
                orientation
                // Use activity orientation.
                : activity.getRequestedOrientation();
    }

    /**
     * <p> Orientation
     *
     * @return application portrait.
     * @see Builder#setOrientation(int)
     */
    @SuppressWarnings("unused")
    public boolean isPortrait() {
        int currentOrientation = getOrientation();
        // Only these two values count as portrait. Reverse or user portrait and the unspecified
        // value return false.
        return currentOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || currentOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    @SuppressWarnings("unused")
    public boolean compatNotch() {
        return compatNotch;
    }

    /**
     * @return THEE GAME ID.
     */
    @SuppressWarnings("unused")
    public String getGameId() {
        return gameId;
    }

    @NonNull
    @Override
    public String toString() {
        return "TheeOptions{" +
                "mDebugEnabled=" + debugEnabled +
                ", mOrientation=" + orientation +
                ", mGameKey='" + gameId + '\'' +
                ", mCompatNotch=" + compatNotch +
                '}';
    }

    public static class Builder {

        public boolean debugEnabled;
        public int orientation;
        public String gameId;
        public Context appContext;
        public boolean compatNotch;


        public Builder(Context context) {
            // A null context leaves appContext null instead of throwing.
            if (context != null) {
                appContext = context.getApplicationContext();
            }
            // Only debugEnabled and orientation get defaults here.
            resetDefaults();
        }

        /**
         * <p> 调试模式
         * <p> <b>默认值为false</b>
         *
         * @param debugEnabled true if debug, otherwise false
         * @return this builder
         */
        public Builder setDebugEnabled(boolean debugEnabled) {
            this.debugEnabled = debugEnabled;
            return this;
        }

        /**
         * <p> 应用方向
         * <p> <b>默认值为{@link ActivityInfo#SCREEN_ORIENTATION_LANDSCAPE}</b>
         *
         * @param orientation screen orientation value
         *                    {@link ActivityInfo#SCREEN_ORIENTATION_LANDSCAPE},
         *                    {@link ActivityInfo#SCREEN_ORIENTATION_PORTRAIT},
         *                    {@link ActivityInfo#SCREEN_ORIENTATION_SENSOR_LANDSCAPE},
         *                    {@link ActivityInfo#SCREEN_ORIENTATION_SENSOR_PORTRAIT}.
         * @return this builder
         */
        public Builder setOrientation(int orientation) {
            // Values outside the four accepted ones are ignored silently, and the previous
            // orientation stays.
            if (isValidOrientation(orientation)) {
                this.orientation = orientation;
            }
            return this;
        }

        /**
         * <p> THEE服务ID
         */
        public Builder setGameId(String gameKey) {
            gameId = gameKey;
            return this;
        }

        /**
         * <p> 刘海屏兼容
         */
        @SuppressWarnings("unused")
        public Builder compatNotch(boolean isCompat) {
            compatNotch = isCompat;
            return this;
        }

        /**
         * Build a THEE options to init THEE SDK.
         *
         * @return THEE options
         */
        public TheeOptions build() {
            return new TheeOptions(this);
        }

        public final boolean isValidOrientation(int orientation) {
            return orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        }

        /**
         * gameId, compatNotch and appContext are left as they are.
         */
        public final void resetDefaults() {
            debugEnabled = false;
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
    }
}
