/*
 * Finishes SDK init once a service has been selected: while config.hasNextP3rd() is true, init
 * reports 0 and "success" whatever the selection returned; otherwise the selection's code and
 * message are passed through.
 */
package com.mivaria.operate;

import com.mivaria.operate.account.onekey.main.ClientConfig;

public class InitAuthHandler implements AuthClient.AuthCallback
{

  public final InitResultHandler handler;
  public final ClientConfig config;

  public InitAuthHandler(InitResultHandler h, ClientConfig c)
  {
    this.handler = h;
    this.config = c;
  }

  @Override
  public void onResult(long code, String msg, OperatorAuth operator)
  {
    if (this.config.hasNextP3rd()) {
      this.handler.callback.onResult(0L, "success");
    } else {
      this.handler.callback.onResult(code, msg);
    }

  }
}
