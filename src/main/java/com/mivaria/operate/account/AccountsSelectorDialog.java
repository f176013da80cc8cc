/*
 * Account picker dialog. It shows the platform user's avatar and nick, a list of game accounts
 * with the current one first, and buttons to switch platform user, explain accounts and add an
 * account. Clicks are reported through EventReporter, and account actions go through the
 * AccountController singleton, which also receives the constructor's result callback.
 * switchAccount reorders the list and rebinds the add button and the adapter, and a one-time
 * bubble points at the first row's default marker.
 */
package com.mivaria.operate.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mivaria.operate.ActivityHelper;
import com.mivaria.operate.DebouncedClickListener;
import com.mivaria.operate.EventReporter;
import com.mivaria.operate.EventTracker;
import com.mivaria.operate.EncryptedPrefs;
import com.mivaria.operate.ResUtil;
import com.mivaria.operate.AlResultCallback;
import com.mivaria.operate.UserFacade;
import com.mivaria.operate.extension.index.UserCenterWindowHelper;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;
import com.mivaria.operate.support.network.ImageLoaderHelper;
import com.mivaria.operate.support.network.NetworkImageView;

public class AccountsSelectorDialog extends AccountsSelectorCloseDialog {
  /**
   * Stored flag written when the default-account bubble is first shown, so showDefaultTip shows it
   * only while the flag is unset.
   */
  public static final String KEY_SHOW_POPUP_WINDOW_STATUS = "KEY_SHOW_POPUP_WINDOW_STATUS";

  public final String gameName;
  public AccountsEntity accounts;
  public final AccountsEntity.AccountEntry currentAccount;
  public final boolean hasSwitched;
  public final PlatformUserInfoEntity platformUserInfo;

  /**
   * data must hold at least one entry, because its first entry becomes currentAccount. That entry
   * takes hasSwitched as its login flag and is marked selected only when its lastLoginAt is
   * non-zero. The callback is handed to the AccountController singleton.
   */
  public AccountsSelectorDialog(final Activity activity, final String gameName, final PlatformUserInfoEntity platformUserInfo, final AccountsEntity data, final boolean hasSwitched, AlResultCallback<Void> callback) {
    super(activity, new AbsDialog.DialogBuilder()
        .setLayout(ResUtil.getLayoutResId("thee_ope_account_selector_dialog"))
        .setWidthRes(ResUtil.getDimenResId("thee_dialog_width_medium"))
        .setTheme(ResUtil.getStyleResId("thee.Operate.Theme.Dialog.Content.Translucent"))
    );
    AccountController.getInstance().setCallback(callback);
    this.gameName = gameName;
    this.accounts = data;
    this.currentAccount = this.accounts.get(0);
    this.currentAccount.setLoginFlag(hasSwitched);
    this.hasSwitched = hasSwitched;
    this.currentAccount.setSelected(currentAccount.lastLoginAt != 0);
    this.platformUserInfo = platformUserInfo;
    setOwnerActivity(activity);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The helpers below look up views by id, so they run after super.onCreate. showDefaultTip
    // needs the ListView that setupAccountList returns.
    loadAvatar();
    bindSwitchButton();
    bindTipButton();
    refreshAddButton();
    ListView listView = setupAccountList();
    showDefaultTip(listView);
  }

  @Override
  public void show() {
    super.show();
    EventReporter.reportEvent("account_popup_exsopure");
  }

  /**
   * Builds a new list with every entry matching selectedAccount first and the others after, in
   * their old order, then marks the new first entry current. An entry's selected flag becomes true
   * only for the original current account, and only if that account was selected. Example: [A
   * current and selected, B, C] with C chosen gives [C, A, B], with A still selected and C
   * current. If nothing matches, the old first entry stays first. An empty list fails at get(0).
   */
  public void switchAccount(String selectedAccount, AccountsEntity accounts) {
    AccountsEntity data = new AccountsEntity();
    for (int i = 0; i < accounts.size(); i++) {
      AccountsEntity.AccountEntry entry = accounts.get(i);
      entry.setSelected(entry.account.equals(currentAccount.account) && this.currentAccount.selected);
      entry.setLoginFlag(hasSwitched);
      if (entry.account.equals(selectedAccount)) {
        data.add(entry);
      }
    }
    for (AccountsEntity.AccountEntry entry : accounts) {
      if (!entry.account.equals(selectedAccount)) {
        data.add(entry);
      }
    }
    data.get(0).setCurrent(true);
    this.accounts = data;
    // Both are rebuilt from the new list: the add limit is recomputed, and a fresh adapter shows
    // the new order.
    refreshAddButton();
    setupAccountList();
  }

  public final void loadAvatar() {
    NetworkImageView avatar = findViewById(ResUtil.getIdResId("thee_ope_account_selector_niv_avatar"));
    ImageLoaderHelper.create(3)
        .setUrl(platformUserInfo.getAvatar())
        .addHeader("referer", "https://sdk.example")
        .setDefaultImageResId(ResUtil.getDrawableResId("thee_ope_account_avatar_default"))
        .setErrorImageResId(ResUtil.getDrawableResId("thee_ope_account_avatar_default"))
        .setTransforms(new ImageLoaderHelper.DrawableTransform[]{drawable -> {
          Bitmap bitmap = drawable.getBitmap();
          RoundedBitmapDrawable avatarDrawable = RoundedBitmapDrawableFactory.create(ResUtil.getResources(), bitmap);
          // A corner radius equal to the width exceeds half the size, and round-rect radii are
          // clamped to fit. A 120-pixel square bitmap is therefore drawn as a circle.
          avatarDrawable.setCornerRadius(bitmap.getWidth());
          avatarDrawable.setAntiAlias(true);
          avatarDrawable.setDither(true);
          return avatarDrawable;
        }})
        .applyTo(avatar);
    TextView nickView = findViewById(ResUtil.getIdResId("thee_ope_account_selector_tv_nick"));
    nickView.setText(platformUserInfo.getNick());
  }

  public final void bindSwitchButton() {
    View switchButton = findViewById(ResUtil.getIdResId("thee_ope_account_selector_tv_switch"));
    switchButton.setOnClickListener(new DebouncedClickListener() {
      @Override
      public void onDebouncedClick(View v) {
        ((EventTracker.EventArgs) null).eventId = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_account_select"));
        ((EventTracker.EventArgs) null).actionId = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_account_switch"));
        EventReporter.reportAccountPopupClick();

        // The dialog closes only after a successful fetch. On failure a toast shows the message
        // unless errorCode is 1.
        UserFacade.fetchUserFromActivityDefault(getOwnerActivity(), (isSuccess, errorCode, message, user) -> {
          if (isSuccess) {
            AccountsSelectorDialog.this.dismiss();
          } else if (errorCode != 1) {
            ActivityHelper.showToast(message);
          }
        });

        // Sent right after the fetch starts, without waiting for its result.
        UserCenterWindowHelper.sendCloseBroadcast(getOwnerActivity());
      }
    });
  }

  public final void bindTipButton() {
    View tipView = findViewById(ResUtil.getIdResId("thee_ope_account_selector_iv_tip"));
    tipView.setOnClickListener(new DebouncedClickListener() {
      @Override
      public void onDebouncedClick(View v) {
        ((EventTracker.EventArgs) null).actionId = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_account_explain"));
        EventReporter.reportAccountPopupClick();
        // On success a tip dialog is built from the fetched AccountTipsEntity. Its button text
        // labels a positive button that only dismisses, and bindContent fills the content view. On
        // failure the result message is toasted.
        AccountController.getInstance().fetchAccountTips(result -> {
          if (result.success()) {
            ActionDialog dialog = new ActionDialog(getOwnerActivity(), new AbsDialog.DialogBuilder()
                .setLayout(ResUtil.getLayoutResId("thee_ope_account_dialog_tip_layout"))
                .setPositiveButton(result.data().btnText, (di, i) -> {
                  di.dismiss();
                })) {
              @Override
              public void bindContent ()
              {
                TextView content = findViewById(ResUtil.getIdResId("thee_ope_account_tip_id_tv_content"));
                content.setText(result.data().content);
              }
            };
            dialog.show();
          } else {
            ActivityHelper.showToast(result.message());
          }
        });
      }
    });
  }

  public final void refreshAddButton() {
    TextView addButton = findViewById(ResUtil.getIdResId("thee_ope_account_selector_tv_add"));
    // The limit is 10 accounts. With 9 the button is active and opens account creation; with 10 it
    // is drawn dimmed and a click shows the limit toast. canAdd is captured when the listener is
    // bound, so it changes only when this method runs again, as it does from switchAccount.
    final boolean canAdd = accounts.size() < 10;
    addButton.setTextColor(Color.parseColor(canAdd ? "#FF4F5B" : "#42000000"));
    addButton.setBackground(ResUtil.getDrawableById(canAdd ?
        ResUtil.getDrawableResId("thee_ope_account_ripple_select_border_radius") :
        ResUtil.getDrawableResId("thee_ope_account_shape_select_border_no_enabled")));
    addButton.setOnClickListener(new DebouncedClickListener() {
      @Override
      public void onDebouncedClick(View v) {
        ((EventTracker.EventArgs) null).actionId = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_account_create"));
        EventReporter.reportAccountPopupClick();
        if (canAdd) {
          AccountController.getInstance().createAccount(AccountsSelectorDialog.this, getGameName(AccountsSelectorDialog.this));
        } else {
          ActivityHelper.showToast(ResUtil.getStringResId("thee_ope_account_add_limit"));
        }
      }
    });
  }

  public final ListView setupAccountList() {
    ListView listView = findViewById(ResUtil.getIdResId("thee_ope_account_selector_lv"));
    listView.setAdapter(new AccountSelectorAdapter(this, accounts, gameName));
    // Reads the accounts field at click time, so positions follow the latest order set by
    // switchAccount.
    listView.setOnItemClickListener((parent, view, position, id) -> {
      ((EventTracker.EventArgs) null).actionId = ResUtil.getStringById(ResUtil.getStringResId("event_id_login_account_select_account"));
      EventReporter.reportAccountPopupClick();
      AccountsEntity.AccountEntry accountEntry = accounts.get(position);
      AccountController.getInstance().addAccount(getOwnerActivity(), gameName, accountEntry.account);
    });
    return listView;
  }

  public final void showDefaultTip(ListView listView) {
    boolean skip = EncryptedPrefs.loadBoolean(KEY_SHOW_POPUP_WINDOW_STATUS, false);
    if (skip) {
      return;
    }
    // Posted so it runs after the list is laid out, when the first row exists and measured heights
    // are available.
    listView.post(() -> {
      View listItem = listView.getChildAt(0);
      View defaultAccountLayout = listItem.findViewById(ResUtil.getIdResId("thee_ope_account_selector_item_ll_default"));

      View bubbleView = ((LayoutInflater) getOwnerActivity()
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
          .inflate(ResUtil.getLayoutResId("thee_ope_account_default_selector_tip_bubble"), null);
      PopupWindow popupWindow = new PopupWindow(bubbleView, ResUtil.dpToPx(228.0F), ResUtil.dpToPx(37.0F), true);
      popupWindow.setOutsideTouchable(true);
      popupWindow.setTouchable(true);
      popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
      popupWindow.setAnimationStyle(android.R.style.Animation_Toast);
      int hOffset = ResUtil.dpToPx(26.0F);
      // Places the bubble below the switch row, the add row, a 10 dp gap and the first row's
      // default marker. For example, rows of 120 and 120 pixels, 10 dp as 30 pixels at density 3
      // and a 60-pixel marker give 330 pixels down and 78 pixels across.
      int vOffset = findViewById(ResUtil.getIdResId("thee_ope_account_selector_ll_switch")).getMeasuredHeight() +
          findViewById(ResUtil.getIdResId("thee_ope_account_selector_ll_add")).getMeasuredHeight() +
          ResUtil.dpToPx(10.0F) + defaultAccountLayout.getMeasuredHeight();
      // Saved before showing, so the bubble is not offered again even if it is dismissed at once.
      EncryptedPrefs.saveBoolean(KEY_SHOW_POPUP_WINDOW_STATUS, true);
      popupWindow.showAtLocation(defaultAccountLayout, Gravity.TOP | Gravity.START, hOffset, vOffset);
      // Closes the bubble after 3 seconds unless an outside touch already dismissed it.
      defaultAccountLayout.postDelayed(() -> {
        if (popupWindow.isShowing()) {
          popupWindow.dismiss();
        }
      }, 3000L);
    });
  }

  /**
   * Static accessor that the add button uses to pass the game name to createAccount.
   */
  public static String getGameName(AccountsSelectorDialog dialog) {
    return dialog.gameName;
  }
}
