/*
 * Displays, through show(), one confirm dialog at a time, built from a JSON object, whose positive
 * button counts down once a second and then acts as if tapped. show() needs a live current
 * activity and closes the login and account-selector dialogs by broadcast before displaying. The
 * static shown flag blocks another dialog until the dismiss listener clears it. Confirming clears
 * a logged-in session, closes the user-center window and dismisses.
 */
package com.mivaria.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.widget.TextView;

import com.mivaria.operate.account.AccountsSelectorCloseDialog;
import com.mivaria.operate.account.LoginCloseDialog;
import com.mivaria.operate.extension.index.UserCenterWindowHelper;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;

import org.json.JSONObject;

public class CountdownDialog extends ConfirmDialog {

  public static boolean shown = false;
  public final UiModel model;
  public Countdown countdown;

  public static synchronized void show(final JSONObject obj) {
    final Activity activity = AppComponents.getInstance().getCurrentActivity();
    // With no live activity the JSON is dropped.
    if (!AppChecks.isActivityAlive(activity)) return;
    if (!shown) {
      final Dialog dialog = new CountdownDialog(activity, new UiModel(obj));
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          shown = false;
        }
      });
      // Close the login and account selector dialogs first.
      dismissCloseDialogs(activity);
      dialog.show();
      shown = true;
    }
  }

  public static void dismissCloseDialogs(final Activity activity) {
    LoginCloseDialog.sendCloseBroadcast(activity);
    AccountsSelectorCloseDialog.sendCloseBroadcast(activity);
  }

  public CountdownDialog(final Activity activity, final UiModel model) {
    super(activity, new AbsDialog.DialogBuilder()
        .setTitle(model.title));
    setOwnerActivity(activity);
    params.setPositiveButton(model.buttonText, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        onConfirm(CountdownDialog.this);
      }
    });
    this.model = model;
  }

  /**
   * Stops pending ticks first, so a queued tick cannot run onConfirm again on a closing dialog.
   */
  @Override
  public void dismiss() {
    countdown.stop();
    super.dismiss();
  }

  @Override
  public void bindContent() {
    super.bindContent();
    TextView tv = (TextView) findViewById(ResUtil.getIdResId("thee_id_tv_positive"));
    countdown = new Countdown(tv);
    countdown.start();
  }

  /**
   * Reached from the button tap and when the countdown hits zero; isShowing keeps a repeat call
   * from dismissing twice.
   */
  public final void onConfirm(final AbsDialog dialog) {
    if (UserFacade.isLoggedIn()) {
      UserFacade.clearSession();
      UserCenterWindowHelper.sendCloseBroadcast(AppComponents.getInstance().getCurrentActivity());
    } else {
      Logger.logDebug("Not login now, so ignore it...");
    }
    if (isShowing()) {
      dismiss();
    }
  }

  public class Countdown {
    public final TextView label;
    public int remaining;

    public Countdown(final TextView label) {
      this.label = label;
      this.remaining = model.countdown;
    }

    /**
     * With countdown 3 the label shows 3 at once, then 2 and 1 a second apart. At the third second
     * remaining hits 0 and onConfirm runs with no label update. A start of 0 or less shows that
     * number, and the first tick matches neither branch, so nothing further happens.
     */
    public void start() {
      label.setText(String.format(model.countdownText, remaining));
      label.postDelayed(new Runnable() {
        @Override
        public void run() {
          remaining--;
          if (remaining > 0) {
            label.setText(String.format(model.countdownText, remaining));
            label.postDelayed(this, 1000);
          }
          // End.
          else if (remaining == 0) {
            onConfirm(CountdownDialog.this);
          }
        }
      }, 1000);
    }

    public void stop() {
      // Null while the label is detached, and then nothing is removed.
      final Handler handler = label.getHandler();
      if (handler != null) {
        handler.removeCallbacksAndMessages(null);
      }
    }
  }

  public static class UiModel {
    public final String title;
    public final String buttonText;
    public final String buttonAction;
    public final int countdown;
    public final String countdownText;

    /**
     * Missing strings read as empty, per org.json optString. Both branches default to ten seconds
     * and to the same format resource, which String.format fills with the remaining seconds.
     */
    public UiModel(@NonNull final JSONObject obj) {
      this.title = obj.optString("text");
      final JSONObject jo = obj.optJSONObject("button");
      if (jo != null) {
        this.buttonText = jo.optString("text");
        this.buttonAction = jo.optString("func");
        this.countdown = jo.optInt("countdown", 10);
        this.countdownText = jo.optString("countdown_text", ResUtil.getStringById(ResUtil.getStringResId("thee_ope_init_kickoff_action_fmt")));
      } else {
        this.buttonText = ResUtil.getStringById(ResUtil.getStringResId("thee_ope_account_login_again"));
        this.buttonAction = "login";
        this.countdown = 10;
        this.countdownText = ResUtil.getStringById(ResUtil.getStringResId("thee_ope_init_kickoff_action_fmt"));
      }
    }

    @Override
    @NonNull
    public String toString() {
      return "UiModel{" +
          "title='" + title + '\'' +
          ", btnText='" + buttonText + '\'' +
          ", btnAction='" + buttonAction + '\'' +
          ", countdown=" + countdown + '\'' +
          ", countdown_text=" + countdownText +
          '}';
    }
  }

}
