/*
 * Request handler that makes wifi-only requests wait for NetworkMonitor to supply a network before
 * they go to the next handler. Other requests pass straight through. NetworkAvailableCallback and
 * NetworkAvailableTask call proceed once a network arrives.
 */
package com.mivaria.operate;

import android.os.Build;

public class WifiChangeInterceptor implements ResultHandler {

  public ResultHandler nextInterceptor;

  @Override
  public void handle(final HttpRequest request, final HttpCallback callback, final MemoryCache cache) {
    if (!request.isWifiOnly()) {
      proceed(request, callback, cache);
      return;
    }
    // 切换WiFi网络
    final NetworkMonitor networkMonitor = NetworkMonitor.getInstance(null);
    // ConnectivityManager.NetworkCallback, which the monitor hands back, exists from API 21, so
    // older versions fail at once.
    if (Build.VERSION.SDK_INT >= 21) {
      NetworkAvailableCallback networkAvailableCallback = new NetworkAvailableCallback(this, cache, request, callback, networkMonitor);
      networkMonitor.requestNetwork(networkAvailableCallback);
    } else {
      LogUtil.w("WifiChangeInterceptor", "低版本不在支持wifi切换");
      // 低版本直接返回错误
      callback.onFailure(HttpError.of(102508));
    }
  }

  /**
   * Forwards the request to the next handler with a wrapper callback that relays each response and
   * failure to the caller's callback. With no next handler set, neither callback method is ever
   * invoked.
   */
  public void proceed(final HttpRequest source, final HttpCallback result, MemoryCache cache) {
    if (nextInterceptor != null) {
      nextInterceptor.handle(source, new HttpCallback() {
        @Override
        public void onResponse(HttpResponse response) {
          result.onResponse(response);
        }

        @Override
        public void onFailure(HttpError e) {
          result.onFailure(e);
        }
      }, cache);
    }
  }

  public void setNextInterceptor(ResultHandler next) {
    this.nextInterceptor = next;
  }

}
