/*
 * Dialog base that closes itself when a close broadcast for the current game arrives. The
 * constructor registers a receiver for ACTION_CLOSE through ReceiverRegistrar. sendCloseBroadcast
 * fires that action from any activity, and dismiss unregisters the receiver before closing.
 */
package com.mivaria.operate.account;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.mivaria.operate.ReceiverRegistrar;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;

public class AccountsSelectorCloseDialog extends ActionDialog {

  /**
   * 关闭 动作
   */
  public static final String ACTION_CLOSE = "close.accounts.selector.dialog" + TheeOperate.getOptions().getGameId();

  public BroadcastReceiver closeReceiver;

  public AccountsSelectorCloseDialog(Activity activity, AbsDialog.DialogBuilder builder) {
    super(activity, builder);
    registerCloseReceiver();
  }

  /**
   * A null activity makes this a no-op. Otherwise every open dialog whose receiver is registered
   * for this game's action dismisses itself.
   */
  public static void sendCloseBroadcast(Activity activity) {
    if (activity == null) {
      return;
    }
    activity.sendBroadcast(new Intent(ACTION_CLOSE));
  }

  @Override
  public void bindActions() {
    super.bindActions();

  }

  @Override
  public void bindContent() {

  }

  /**
   * The receiver is unregistered and nulled only when an owner activity is set. Nulling it lets a
   * second dismiss skip the unregister instead of repeating it.
   */
  @Override
  public void dismiss() {
    if (getOwnerActivity() != null) {
      if (closeReceiver != null) {
        getOwnerActivity().getApplication().unregisterReceiver(closeReceiver);
      }
      closeReceiver = null;
    }
    super.dismiss();
  }

  public final void registerCloseReceiver() {
    IntentFilter filter = new IntentFilter();
    filter.addAction(ACTION_CLOSE);
    closeReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Failures from dismiss are caught and printed so they do not escape the broadcast
        // delivery.
        try {
          dismiss();
        } catch (Throwable t) {
          t.printStackTrace();
        }
      }
    };
    ReceiverRegistrar.register(closeReceiver, filter);
  }
}
