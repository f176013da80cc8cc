/*
 * Forwards the companion page's dismissal to the ChatJsInterface of the RotateTask that opened it.
 */
package com.mivaria.operate.im;

public class DismissListener implements ImCompanionFragment.DismissCallback {

  public final RotateTask rotateTask;

  public DismissListener(RotateTask rotateTask) {
    this.rotateTask = rotateTask;
  }

  @Override
  public void onDismiss() {
    rotateTask.chatJsInterface.onRotateBack();
  }
}
