/*
 * Receives an operator's availability check: code 0 goes straight to the original callback, and
 * any other code sends the handler back to retryOrFinish to try the next provider.
 */
package com.mivaria.operate;

public class LoginCheckResultHandler implements CodeMessageCallback
{

  public final LoginCheckHandler handler;

  public LoginCheckResultHandler(LoginCheckHandler handler)
  {
    this.handler = handler;
  }

  @Override
  public void onResult(long resultCode, String resultMsg)
  {
    if (resultCode == 0L) {
      this.handler.callback.onResult(resultCode, resultMsg);
    } else {
      LoginCheckHandler.forwardResult(this.handler, resultCode, resultMsg);
    }

  }
}
