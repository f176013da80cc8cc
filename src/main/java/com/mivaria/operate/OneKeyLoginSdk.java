/*
 * Entry point for one-key login, used through one shared instance. init stores the carrier and
 * loads the client config. requestConfig fetches the config through TaskExecutor and checks
 * providers via LoginCheckHandler; login does the same and opens the login page via
 * LoginResultHandler and LoginAuthHandler. Both report 80103 until isInitialized holds, which
 * needs the carrier set by init and an application context. notifyLoginFinished ends a login by
 * reporting to the callback, clearing loginListener and, for most codes, resetting the executor.
 */
package com.mivaria.operate;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.mivaria.operate.account.onekey.main.ClientConfig;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Device;

import java.util.Locale;

public class OneKeyLoginSdk
{

  public static final String LOGIN_UNION_KEY = "login_union";
  public final TaskExecutor taskExecutor = new TaskExecutor();
  public final AuthClient authClient = new AuthClient();
  /**
   * Uppercased MD5 string of the construction time in milliseconds, fixed for the life of the
   * shared instance.
   */
  public final String transactionId;
  /**
   * Set by init; getOperatorName and getOperatorId dereference it without a null check.
   */
  public RequestParams carrier;
  /**
   * Set by LoginAuthHandler through setLoginListener just before an operator's login starts, and
   * cleared by notifyLoginFinished.
   */
  public SessionCallback loginListener;

  public OneKeyLoginSdk()
  {
    transactionId = Md5Utils.stringMd5(String.valueOf(System.currentTimeMillis())).toUpperCase();
  }

  public static String getVersion()
  {
    return "2.9.0+100";
  }

  /**
   * 入口
   */
  public static OneKeyLoginSdk getInstance()
  {
    return OneKeyLoginSdk.SingletonHolder.getInstance();
  }

  /**
   * 是否初始化
   */
  public boolean isInitialized()
  {
    return carrier != null && OperateSdk.getAppContext() != null;
  }

  /**
   * 初始化
   */
  public void init(RequestParams config, RequestParams carrier, CodeMessageCallback callback)
  {
    // Stored before loading so that isInitialized can become true; config is read only for its
    // name in the log.
    this.carrier = carrier;
    Logger.logErrorFormatUnconditional("====== 1.0 Init SDK: %s, %s, %s", getVersion(), config.getName(), carrier.getName());
    taskExecutor.loadConfig(new InitResultHandler(this, callback));
  }

  public HeaderItem getUserAgent()
  {
    return buildUserAgent();
  }

  /**
   * 请求配置
   */
  public void requestConfig(final CodeMessageCallback callback)
  {
    if (callback == null) {
      // Without a callback there is nowhere to report, so the failure only goes to the log.
      Logger.logErrorFormatAlways("OnResultListener invalid, error code: %s", 2);
    } else if (!isInitialized()) {
      callback.onResult(80103L, ResUtil.getStringById(ResUtil.getStringResId("thee_login_error_not_init")));
    } else {
      taskExecutor.obtainConfig(
          new AlResultCallback<ClientConfig>()
          {
            @Override
            public void onResult(AlResult<ClientConfig> result)
            {
              if (result.success()) {
                ClientConfig config = result.data();
                // recycle runs on the fetched config before startAuth begins walking providers on
                // it.
                config.recycle();
                startAuth(OneKeyLoginSdk.this, config, callback);
              } else {
                callback.onResult(result.code(), result.message());
              }

            }
          }
      );
    }
  }

  public PreLoginResult getAuthResult()
  {
    if (authClient.getCurrentService() != null) {
      return authClient.getCurrentService().getConfig();
    } else {
      // No service has been selected yet, so a new PreLoginResult with code 80103 is returned.
      return new PreLoginResult(80103L, "UN", 3, "");
    }
  }

  public void login(Activity activity, SessionCallback callback, OneKeyAuthPageConfig config)
  {
    if (checkLoginArgs(activity, callback, config)) {
      taskExecutor.obtainConfig(new LoginResultHandler(this, callback, activity, config));
    }
  }


  public synchronized void clearLoginListener()
  {
    loginListener = null;
  }

  public static void notifyLoginFinished(SessionCallback callback, long postfixCode, String errToken)
  {
    if (callback != null) {
      callback.onEvent(postfixCode, errToken, null);
      // The listener is cleared on the shared instance.
      OneKeyLoginSdk sdk = getInstance();
      sdk.clearLoginListener();
      // Codes 80200 and 80201 leave the executor as it is; every other code resets it.
      if (postfixCode != 80200L && postfixCode != 80201L) {
        sdk.taskExecutor.reset();
      }

    } else {
      Logger.logDebugFormat("OnLoginFinishedListener invalid, maybe disposed, error code: %s",
          new Object[]{Long.valueOf(postfixCode)});
    }
  }

  public String getOperatorName()
  {
    return carrier.getName();
  }

  public String getOperatorId()
  {
    return carrier.getValue();
  }

  public String getTransactionId()
  {
    return transactionId;
  }

  public SessionCallback getLoginListener()
  {
    // Never returns null: with no listener set, the returned callback only logs.
    return loginListener != null ? loginListener : new SessionCallback()
    {
      @Override
      public void onEvent(long code, String msg, AuthResponse token)
      {
        Logger.logWtfFormat("Why OnLoginFinishedListener is null?");
      }
    };
  }

  public final HeaderItem buildUserAgent()
  {
    String version = "2.9.0".replace("-SNAPSHOT", "");
    // Height comes before width; a 2340-high, 1080-wide screen gives
    // "OneKeyLoginSDK/2.9.0(<os>;2340x1080;100)".
    String ua = String.format(Locale.getDefault(), "OneKeyLoginSDK/%s(%s;%dx%d;%d)",
        new Object[]{version, Device.OS_VERSION, ResUtil.getScreenHeight(), ResUtil.getScreenWidth(), Integer.valueOf(100)});
    return new HeaderItem(0, ua);
  }

  public final void authWithConfig(ClientConfig config, CodeMessageCallback callback)
  {
    authClient.selectService(config, new LoginCheckHandler(this, callback, config));
  }

  public final boolean checkLoginArgs(Activity activity, SessionCallback callback, OneKeyAuthPageConfig config)
  {
    if (callback == null) {
      Logger.logErrorFormatAlways("OnLoginFinishedListener invalid, error code: %s", new Object[]{Integer.valueOf(2)});
      return false;
    } else if (!AppChecks.isActivityAlive(activity)) {
      notifyLoginFinished(callback, 1L, "'activity invalid: null or is finishing");
      return false;
    } else if (!isInitialized()) {
      notifyLoginFinished(callback, 80103L, activity.getString(ResUtil.getStringResId("thee_login_error_not_init")));
      return false;
    } else {
      int res = config.buildPrivacyText().getPrivacyErrorCode();
      if (res != 0) {
        notifyLoginFinished(callback, 5L, activity.getString(res));
        return false;
      } else {
        Logger.logDebug("====== 2.0 Login-Check args: OK ======");
        return true;
      }
    }
  }

  /**
   * Static bridge that LoginCheckHandler uses to restart selection after nextP3rd.
   */
  public static void startAuth(OneKeyLoginSdk sdk, ClientConfig config, CodeMessageCallback callback)
  {
    sdk.authWithConfig(config, callback);
  }

  public static SessionCallback setLoginListener(OneKeyLoginSdk sdk, SessionCallback callback)
  {
    sdk.loginListener = callback;
    return callback;
  }

  public static AuthClient getAuthClient(OneKeyLoginSdk oneKeyLoginSdk)
  {
    return oneKeyLoginSdk.authClient;
  }

  public static final class SingletonHolder
  {

    @SuppressLint("StaticFieldLeak")
    public static final OneKeyLoginSdk INSTANCE = new OneKeyLoginSdk();

    public static OneKeyLoginSdk getInstance()
    {
      return INSTANCE;
    }
  }
}
