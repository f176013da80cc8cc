/*
 * Starts the vending app's OAuth login and relays its result. onCreate checks that the SDK options
 * exist and AppComponents is ready. If so, it shows a loading dialog and launches the vending app
 * with the action from its arguments. Otherwise it initializes the SDK, reports a failed login to
 * LoginManager and finishes the host activity. onActivityResult passes the outcome, with the
 * loading dialog, to VendingLoginLauncher.
 */
package com.mivaria.operate.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.mivaria.operate.AppComponents;
import com.mivaria.operate.DisplayUtils;
import com.mivaria.operate.Logger;
import com.mivaria.operate.LoginManager;
import com.mivaria.operate.ResUtil;
import com.mivaria.operate.VendingLoginLauncher;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.component.MediatorFragment;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.app.ProgressDialog;

public class AppLoginFragment extends MediatorFragment {
  /**
   * Argument key for the intent action that starts the vending app.
   */
  public static final String KEY_ACTION_OAUTH = "LoginRelayFragment.KEY_ACTION_OAUTH";

  public final VendingLoginLauncher loginHelper = new VendingLoginLauncher();
  /**
   * Set only on the ready path in onCreate, so it is still null when onVendingResult receives it
   * after the other paths.
   */
  public ProgressDialog progressDialog;

  public AppLoginFragment() {
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    DisplayUtils.compatActivity(getActivity());
    TheeOptions options = TheeOperate.getOptions();
    if (options != null && AppComponents.getInstance().isReady()) {
      progressDialog = ProgressDialog.show(getActivity(), ResUtil.getStringResId("thee_ope_loading"));
      Bundle args = getArguments() != null ? getArguments() : new Bundle();
      // The default action is used when no action is supplied in the arguments.
      loginHelper.launchVendingApp(this, args.getString(KEY_ACTION_OAUTH, "com.example.vending.action.OAUTH"));
    } else if (getActivity() != null) {
      initSdk(getActivity(), options);
      // Reports code 5 with the broken-state message, so the login caller gets a result even when
      // the flow cannot start.
      LoginManager.getInstance().onLoginResult(new AlResult<>(5, false, ResUtil.getStringResId("thee_error_broken_state")));
      finishActivity();
    } else {
      Logger.d("AppLoginFragment onCreate getContext is null");
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    loginHelper.onVendingResult(getActivity(), progressDialog, requestCode, resultCode, data);
  }

  public final AppComponents getSession() {
    return AppComponents.getInstance();
  }
}
