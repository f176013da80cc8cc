package com.mivaria.operate;

import com.mivaria.operate.account.onekey.main.ClientConfig;
import com.mivaria.operate.support.AlResult;

public class InitResultHandler implements AlResultCallback<ClientConfig>
{

  public final OneKeyLoginSdk sdk;
  public final CodeMessageCallback callback;

  public InitResultHandler(OneKeyLoginSdk sdk, CodeMessageCallback callback)
  {
    this.sdk = sdk;
    this.callback = callback;
  }

  @Override
  public void onResult(AlResult<ClientConfig> result)
  {
    // Logs the config result unconditionally before branching.
    Logger.logErrorFormatUnconditional("====== 1.1 Init SDK: %s", new Object[]{result});
    if (result.success()) {
      ClientConfig config = result.data();
      // On success the SDK's AuthClient selects a service for the loaded config, and
      // InitAuthHandler reports to the same callback; a failed load reports its code and message
      // directly.
      OneKeyLoginSdk.getAuthClient(this.sdk).selectService(config, new InitAuthHandler(this, config));
    } else {
      callback.onResult(result.code(), result.message());
    }
  }
}
