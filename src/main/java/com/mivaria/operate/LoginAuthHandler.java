/*
 * Last step of login after a service is chosen. With code 0 and an operator, the SDK's login
 * listener is set to the caller's callback before the operator's login starts. Otherwise onEvent
 * receives the code and message with a null token, without the listener clearing or executor reset
 * that notifyLoginFinished performs.
 */
package com.mivaria.operate;

import com.mivaria.operate.account.onekey.main.ClientConfig;
import com.mivaria.operate.support.AlResult;

public class LoginAuthHandler implements AuthClient.AuthCallback
{

  public final LoginResultHandler handler;
  public final AlResult result;

  public LoginAuthHandler(LoginResultHandler handler, AlResult result)
  {
    this.handler = handler;
    this.result = result;
  }

  @Override
  public void onResult(long code, String msg, OperatorAuth operator)
  {
    if (code == 0L && operator != null) {
      OneKeyLoginSdk.setLoginListener(this.handler.sdk, this.handler.callback);
      operator.login(this.handler.activity, (ClientConfig) result.data(), this.handler.config, this.handler.callback);
    } else {
      this.handler.callback.onEvent(code, msg, null);
    }
  }
}
