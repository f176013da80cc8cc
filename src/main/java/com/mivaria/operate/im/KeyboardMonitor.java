/*
 * Infers whether the soft keyboard is shown from changes in the window's visible height during
 * global layout passes, and reports them to one KeyboardListener. The first pass records a
 * baseline height. Later shrinks or growths of more than 200 px are reported as shown or hidden
 * and become the new baseline. attach starts listening; detach stops and sends a final hidden
 * event.
 */
package com.mivaria.operate.im;

import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import com.mivaria.operate.DisplayUtils;
import com.mivaria.operate.Logger;
import com.mivaria.operate.ResUtil;
import com.mivaria.operate.api.TheeOperate;

public class KeyboardMonitor {

  public static final int KEYBOARD_THRESHOLD = 200;

  public final View decorView;
  public final ViewTreeObserver.OnGlobalLayoutListener layoutListener;

  /**
   * Baseline visible height. 0 means not yet measured, and the next layout pass only stores its
   * height.
   */
  public int currentHeight;
  public int stableHeight;
  /**
   * Difference from the last pass that got past the early return: positive on a shrink, negative
   * after a growth.
   */
  public int heightDelta;
  public KeyboardListener listener;
  public boolean keyboardShown;

  public KeyboardMonitor(@NonNull final Window window) {
    decorView = window.getDecorView();

    // detects the soft keyboard from changes of the visible window height
    layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
      public void onGlobalLayout() {

        Rect currentRect = new Rect();
        decorView.getWindowVisibleDisplayFrame(currentRect);
        int currentViewHeight = currentRect.height();

        if (currentHeight == 0) {
          currentHeight = currentViewHeight;
          return;
        }

        int statusBarHeight = 0;
        if (DisplayUtils.forced && TheeOperate.getOptions().isPortrait()) {
          statusBarHeight = DisplayUtils.getStatusBarHeight(window.getContext());
        }

        Logger.logDebugFormat("[IMM] keyboard monitor: %s, %s, %s, %s", currentHeight, statusBarHeight, ResUtil.getScreenHeight(), currentViewHeight);
        // Skips passes with no height change, and baselines that still exceed the screen height
        // after the status bar is removed.
        if ((currentHeight - statusBarHeight) > ResUtil.getScreenHeight() ||
            currentHeight == currentViewHeight) {
          return;
        }

        heightDelta = currentHeight - currentViewHeight;
        // e.g. baseline 1920 and visible 1100 give 820 > 200, so it reports shown with 820 and the
        // baseline becomes 1100. Changes of 200 or less leave the baseline alone, so small steps
        // add up until one crosses the threshold.
        if (heightDelta > KEYBOARD_THRESHOLD) {
          if (listener != null) {
            keyboardShown = true;
            listener.onKeyboardChanged(true, heightDelta);
          }

          currentHeight = currentViewHeight;
          if (stableHeight < currentHeight) {
            stableHeight = currentHeight;
          }

        } else if (currentViewHeight - currentHeight > KEYBOARD_THRESHOLD) {
          if (listener != null) {
            keyboardShown = false;
            listener.onKeyboardChanged(false, currentViewHeight - currentHeight);
          }

          currentHeight = currentViewHeight;
          if (stableHeight < currentHeight) {
            stableHeight = currentHeight;
          }

        }
      }
    };
  }

  /**
   * Presets the baseline so the first layout pass is already compared; 0 acts like the other
   * constructor.
   */
  public KeyboardMonitor(@NonNull final Window window, int currentHeight) {
    this(window);
    this.currentHeight = currentHeight;
  }

  public boolean isKeyboardShown() {
    return keyboardShown;
  }

  public int getStableHeight() {
    return stableHeight;
  }

  public void attach(KeyboardListener listener) {
    this.listener = listener;
    decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
  }

  public void detach() {
    decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);

    if (listener != null) {
      // Sends heightDelta as it stands, which after a hide is negative, e.g. 1100 - 1920 = -820.
      listener.onKeyboardChanged(false, heightDelta);
    }
  }

  public interface KeyboardListener {
    void onKeyboardChanged(boolean shown, int height);
  }
}
