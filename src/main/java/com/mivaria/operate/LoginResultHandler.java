/*
 * Receives the ClientConfig fetched for login. On success it asks the SDK's AuthClient to select a
 * service and passes itself and the result to LoginAuthHandler, which reads activity, page config
 * and callback from these fields. On failure notifyLoginFinished reports the code and clears the
 * listener.
 */
package com.mivaria.operate;

import android.app.Activity;

import com.mivaria.operate.account.onekey.main.ClientConfig;
import com.mivaria.operate.support.AlResult;

public class LoginResultHandler implements AlResultCallback<ClientConfig>
{

  public final OneKeyLoginSdk sdk;
  public final SessionCallback callback;
  public final Activity activity;
  public final OneKeyAuthPageConfig config;

  public LoginResultHandler(OneKeyLoginSdk sdk, SessionCallback callback, Activity activity, OneKeyAuthPageConfig config)
  {
    this.sdk = sdk;
    this.callback = callback;
    this.activity = activity;
    this.config = config;
  }

  @Override
  public void onResult(AlResult<ClientConfig> result)
  {
    if (result.success()) {
      OneKeyLoginSdk.getAuthClient(this.sdk).selectService(result.data(), new LoginAuthHandler(this, result));
    } else {
      OneKeyLoginSdk.notifyLoginFinished(this.callback, result.code(), result.message());
    }
  }
}
