/*
 * Silent counterpart of AppLoginFragment. When the SDK options exist and AppComponents is ready,
 * onCreate starts SilentLoginLauncher, and onActivityResult hands the returned result to it.
 * Otherwise it initializes the SDK, reports a failed login with code 5 and the broken-state
 * message to LoginManager, and finishes the host activity. With no activity attached it only logs.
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
import com.mivaria.operate.SilentLoginLauncher;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.component.MediatorFragment;
import com.mivaria.operate.support.AlResult;

public class AppSilentLoginFragment extends MediatorFragment {

  public final SilentLoginLauncher silentLoginHelper = new SilentLoginLauncher();

  public AppSilentLoginFragment() {
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    DisplayUtils.compatActivity(getActivity());
    TheeOptions options = TheeOperate.getOptions();
    // Unlike the vending login, no loading dialog is shown before launching.
    if (options != null && AppComponents.getInstance().isReady()) {
      silentLoginHelper.launch(this);
    } else if (getActivity() != null) {
      initSdk(getActivity(), options);
      LoginManager.getInstance().onLoginResult(new AlResult<>(5, false, ResUtil.getStringResId("thee_error_broken_state")));
      finishActivity();
    } else {
      Logger.d("AppLoginFragment onCreate getContext is null");
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    silentLoginHelper.handleResult(getActivity(), requestCode, resultCode, data);
  }
}
