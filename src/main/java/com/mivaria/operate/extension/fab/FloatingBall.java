/*
 * A floating ball view added to the window through WindowManager, keeping two positions. posX/posY
 * is a logical point that may run half a ball past each screen edge, and layoutParams x/y is
 * clamped fully on screen. ScrollTouchHandler takes the touch events, the ViewHost getters hand it
 * posX, posY, screenWidth and screenHeight, and setSize applies its scroll deltas back.
 * addToWindow and dismiss add and remove the view, tracked by attached, and resume or pause the
 * handler. Position is saved and restored as screen fractions in encrypted preferences.
 */
package com.mivaria.operate.extension.fab;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.ViewManager;
import android.view.WindowManager;

import com.mivaria.operate.AppComponents;
import com.mivaria.operate.AppChecks;
import com.mivaria.operate.Logger;
import com.mivaria.operate.EncryptedPrefs;
import com.mivaria.operate.ResUtil;
import com.mivaria.operate.ScrollTouchHandler;
import com.mivaria.operate.ViewHost;
import com.mivaria.operate.WindowHelper;
import com.mivaria.operate.api.TheeOperate;

import java.util.List;

/**
 * 悬浮球
 */
@SuppressLint("ViewConstructor")
public class FloatingBall extends FabView implements ActivityWatcher.SizeListener, ViewHost {

  public interface BallListener {

    void onClick();

    void onLongClick();
  }

  public final ScrollTouchHandler touchHelper = new ScrollTouchHandler(this);

  public final WindowManager windowManager;

  public final WindowManager.LayoutParams layoutParams;

  public BallListener listener;

  // 当前坐标
  public int posX;
  public int posY;

  /**
   * Last layout coordinates sent to the window, so setSize skips updateViewLayout when clamping
   * leaves them unchanged.
   */
  public int lastX;
  public int lastY;

  public int screenWidth;
  public int screenHeight;

  /**
   * This flag belongs to each FloatingBall instance, and each constructor resets it to false.
   */
  public boolean attached = false;

  public FloatingBall(Context context, FabStyle style) {
    super(context, style);
    this.layoutParams = WindowHelper.createOverlayParams(context);
    this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Pair<Integer, Integer> sizeData = WindowHelper.getScreenSize(context);

    screenWidth = sizeData.first;
    screenHeight = sizeData.second;
    attached = false;
  }

  /**
   * x and y are deltas added to the logical position, and they are ignored while detached. Example
   * with screenWidth 1080, size 100 and posX 500: a delta of 600 gives 1100, so layoutParams.x
   * clamps to 980 and posX to 1030. A further positive x delta changes neither, so the window is
   * not updated.
   */
  @Override
  public void setSize(int x, int y) {
    if (attached == false) {
      return;
    }

    this.posX += x;
    this.posY += y;
    setPosition(posX, posY);

    touchHelper.onScrolled(posX, posY);

    direction = touchHelper.state;
    setAnimationProgress(touchHelper.startAngle, touchHelper.ratio);

    int xNew = layoutParams.x;
    int yNew = layoutParams.y;
    if (lastX == xNew && lastY == yNew) {
      return;
    }

    lastX = xNew;
    lastY = yNew;
    // Exceptions from updateViewLayout are printed and ignored.
    try {
      ((ViewManager) windowManager).updateViewLayout(this, layoutParams);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * A new size is adopted only if it differs and the top activity of the first running task has
   * the current activity's class name. Otherwise the stored size and handler state stay as they
   * are.
   */
  @Override
  public void onSizeChanged(int width, int height) {
    // 没添加，也没有监听，没必要更新属性.
    if (attached == false && listener == null) {
      return;
    }

    if (width == screenWidth && height == screenHeight) {
      return;
    }

    // 悬浮球当前显示的Activity和 最上层的Activity是开放平台的.
    ActivityManager manager =
        (ActivityManager) AppComponents.getInstance().getCurrentActivity().getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningTaskInfo> runningTasks = manager.getRunningTasks(1);
    if (runningTasks == null || runningTasks.size() <= 0) {
      return;
    }

    ComponentName top = runningTasks.get(0).topActivity;
    if (top == null) {
      return;
    }

    String topClassName = top.getClassName();
    if (topClassName.equals(AppComponents.getInstance().getCurrentActivity().getClass().getName()) == false) {
      return;
    }

    screenWidth = width;
    screenHeight = height;

    touchHelper.resume();

    // 有些情况下，横竖屏切换时 onSizeChanged 可能会提前调用，悬浮球可能还未添加，所以 100ms 后再刷新一次.
    new Handler(Looper.myLooper())
        .postDelayed(
            new Runnable() {
              @Override
              public void run() {
                touchHelper.resume();
              }
            },
            100);
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return touchHelper.onTouch(event);
  }

  /**
   * Forwards to the click callback rather than making the view visible.
   */
  @Override
  public void show() {
    if (listener != null) {
      listener.onClick();
    }

    // 隐藏后需要清除 动画状态.
    resetOffset();
  }

  /**
   * Forwards to the long-click callback.
   */
  @Override
  public void release() {
    if (listener != null) {
      listener.onLongClick();
    }
  }

  @Override
  public void attach(Context context, boolean show) {}

  @Override
  public void setState(int state) {
    setIconAlpha(state);
  }

  /**
   * The ViewHost getters return posX, posY, screenWidth and screenHeight respectively.
   */
  @Override
  public int getHostWidth() {
    return posX;
  }

  @Override
  public int getHostHeight() {
    return posY;
  }

  @Override
  public int getMode() {
    return screenWidth;
  }

  @Override
  public int getOffset() {
    return screenHeight;
  }

  /**
   * Saves the clamped layout position as screen fractions, so a restore after a size change keeps
   * the relative spot. For example, x 540 on a width of 1080 stores 0.5.
   */
  @SuppressLint("ApplySharedPref")
  public void saveLocation() {
    // 记录真实的屏幕坐标.
    float ratioX = layoutParams.x / (float) screenWidth;
    float ratioY = layoutParams.y / (float) screenHeight;

    EncryptedPrefs.open(getClass().getName()).putFloat("pctX", ratioX).apply();
    EncryptedPrefs.open(getClass().getName()).putFloat("pctY", ratioY).apply();
  }

  /**
   * -1 in both keys means nothing was saved. Portrait then puts the ball at the left edge, one
   * seventh down the free height plus 6 dp (height 1920 and size 120 give 257 px plus 6 dp), and
   * landscape puts it at the top edge, one seventh across. A single missing key yields a negative
   * coordinate, which setPosition clamps.
   */
  public void restoreLocation() {

    float ratioX = EncryptedPrefs.open(getClass().getName()).getFloat("pctX", -1);
    float ratioY = EncryptedPrefs.open(getClass().getName()).getFloat("pctY", -1);
    // 需要还原真实坐标.
    int x = (int) (screenWidth * ratioX);
    int y = (int) (screenHeight * ratioY);

    if (ratioX == -1 && ratioY == -1) {

      if (TheeOperate.getOptions().isPortrait()) {
        x = 0;
        int hMax = screenHeight - getSize();
        hMax = hMax / 7;
        y = hMax + ResUtil.dpToPx(6);
      } else {
        x = (screenWidth - getSize()) / 7;
        y = 0;
      }
    }

    setPosition(x, y);
  }

  /**
   * Adds the view only when it is not attached and the current activity is alive. The handler is
   * resumed even if nothing was added.
   */
  public void addToWindow() {

    if (attached == false && AppChecks.isActivityAlive(AppComponents.getInstance().getCurrentActivity()) == true) {
      try {
        ((ViewManager) windowManager).addView(this, layoutParams);
        attached = true;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    touchHelper.resume();
  }

  /**
   * attached is cleared before removal, so a failed removal still counts as detached. needNew
   * false also drops the listener, so show and release then do nothing.
   */
  public void dismiss(boolean needNew) {
    if (attached == false) {
      return;
    }

    touchHelper.pause();
    attached = false;

    if (needNew == false) {
      listener = null;
    }

    try {
      windowManager.removeViewImmediate(this);
    } catch (Throwable throwable) {

      Logger.logErrorFormatAlways("ball remove throwable %s", throwable);
      throwable.printStackTrace();
    }
  }

  public void setListener(BallListener listener) {
    this.listener = listener;
  }

  public boolean isAttached() {
    return attached;
  }

  public void refreshState() {
    touchHelper.resume();
  }

  /**
   * Example with size 100: x -80 gives layoutParams.x 0 and posX -50.
   */
  public final void setPosition(int x, int y) {
    posX = x;
    layoutParams.x = x;
    posY = y;
    layoutParams.y = y;

    int size = getSize();
    int offset = size / 2;

    if (x < 0) {
      layoutParams.x = 0;
    } else if (x > screenWidth - size) {
      layoutParams.x = screenWidth - size;
    }
    if (y < 0) {
      layoutParams.y = 0;
    } else if (y > screenHeight - size) {
      layoutParams.y = screenHeight - size;
    }

    if (x < -offset) { // 逻辑坐标最多可超出屏幕半个球的大小
      posX = -offset;
    } else if (x > screenWidth - offset) {
      posX = screenWidth - offset;
    }
    if (y < -offset) {
      posY = -offset;
    } else if (y > screenHeight - offset) {
      posY = screenHeight - offset;
    }
  }
}
