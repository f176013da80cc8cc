/*
 * Checks whether the selected service can be used. On success it registers LoginCheckResultHandler
 * on the operator, whose later outcome arrives there. On failure it goes to retryOrFinish.
 */
package com.mivaria.operate;

import com.mivaria.operate.account.onekey.main.ClientConfig;

public class LoginCheckHandler implements AuthClient.AuthCallback
{

  public final OneKeyLoginSdk sdk;
  public final CodeMessageCallback callback;
  public final ClientConfig config;

  public LoginCheckHandler(OneKeyLoginSdk sdk, CodeMessageCallback callback, ClientConfig config)
  {
    this.sdk = sdk;
    this.callback = callback;
    this.config = config;
  }

  @Override
  public void onResult(long code, String msg, OperatorAuth operator)
  {
    Logger.logErrorFormat("====== 2.0 Login-%s canSupport? %s, %s",
        new Object[]{operator == null ? "None" : operator.getOperatorName(), Long.valueOf(code), msg});
    if (code == 0L && operator != null) {
      Logger.logDebugFormat("////// %s available", new Object[]{operator.getOperatorName()});
      operator.setListener(new LoginCheckResultHandler(this));
    } else {
      Logger.logDebugFormat("////// cannot support service, has next p3rd? %s", new Object[]{Boolean.valueOf(this.config.hasNextP3rd())});
      this.retryOrFinish(code, msg);
    }

  }

  /**
   * config is shared and changed in place: nextP3rd advances it, and startAuth reselects with a
   * new handler, so providers are tried in turn; when none remain, the last failure reaches
   * callback.
   */
  public final void retryOrFinish(long code, String msg)
  {
    if (this.config.hasNextP3rd()) {
      Logger.logDebug("/=/=/=/======== WARING: retry more p3rd....");
      this.config.nextP3rd();
      OneKeyLoginSdk.startAuth(this.sdk, this.config, this.callback);
    } else {
      this.callback.onResult(code, msg);
    }

  }

  /**
   * Static entry used by LoginCheckResultHandler to re-enter retryOrFinish.
   */
  public static void forwardResult(LoginCheckHandler handler, long resultCode, String resultMsg)
  {
    handler.retryOrFinish(resultCode, resultMsg);
  }
}
