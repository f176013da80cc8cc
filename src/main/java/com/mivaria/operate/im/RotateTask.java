/*
 * A Runnable that toggleRotate posts to the UI thread. It opens the companion page with the page's
 * suffix and installs a DismissListener pointing back at the ChatJsInterface that started it.
 */
package com.mivaria.operate.im;

import android.app.Activity;

public class RotateTask implements Runnable {

  public final Activity activity;
  public final String suffix;
  public final ChatJsInterface chatJsInterface;

  public RotateTask(ChatJsInterface chatJsInterface,
                    Activity activity, String suffix) {

    this.chatJsInterface = chatJsInterface;

    this.activity = activity;
    this.suffix = suffix;
  }

  @Override
  public void run() {
    ImCompanionFragment.openCompanion(activity, suffix);
    ImCompanionFragment.dismissCallback = new DismissListener(this);
  }
}
