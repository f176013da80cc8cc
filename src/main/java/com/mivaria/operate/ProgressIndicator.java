/*
 * Shows an animated CircularProgressDrawable inside an ImageView and removes it by clearing the
 * image; show uses the progress color resource with MODE_BAR.
 */
package com.mivaria.operate;

import android.widget.ImageView;

public class ProgressIndicator {
    public static final int MODE_SPIN = 0;
    public static final int MODE_BAR = 1;
    public static final int MODE_DOT = 2;

    public static void show(ImageView view) {
        showWithColor(view, ResUtil.getColorById(ResUtil.getColorResId("thee_color_progress")), MODE_BAR);
    }

    /**
     * Starts the drawable before attaching it; the mode goes to applySize and the single color
     * forms the whole color scheme.
     */
    public static void showWithColor(ImageView view, int color, int mode) {
        final CircularProgressDrawable progressDrawable = new CircularProgressDrawable(view);
        progressDrawable.applySize(mode);
        progressDrawable.setColorScheme(new int[]{color});
        progressDrawable.start();
        view.setImageDrawable(progressDrawable);
    }

    public static void hide(ImageView view) {
        view.setImageDrawable(null);
    }
}
