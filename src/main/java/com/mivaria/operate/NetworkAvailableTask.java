/*
 * Background step that resumes or fails a wifi-only request once NetworkMonitor reports a network.
 * It reads the request, interceptor, user callback and cache from the NetworkAvailableCallback
 * that created it, and hands the system network callback back to the monitor when done.
 */
package com.mivaria.operate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

public class NetworkAvailableTask extends TaskRunner.Task {

  public final NetworkAvailableCallback callback;
  public final ConnectivityManager.NetworkCallback owner;
  public final Network network;

  public NetworkAvailableTask(final NetworkAvailableCallback callback, final Context context, final MemoryCache cache, final Network network, final ConnectivityManager.NetworkCallback owner) {
    super(context, cache);
    this.callback = callback;
    this.network = network;
    this.owner = owner;
  }

  @Override
  public void run() {
    // With a network, the request is bound to it and re-enters the chain through proceed, skipping
    // the wifi check in handle. Without one, the caller gets the same error that old platform
    // versions get.
    if (network != null) {
      LogUtil.d("WifiChangeInterceptor", "onAvailable");
      // 使用切换后的网络继续请求
      callback.request.setNetwork(network);
      callback.interceptor.proceed(callback.request, callback.callback, callback.cache);
    } else {
      HttpError e = HttpError.of(102508);
      callback.callback.onFailure(e);
    }
    // Runs after both branches, so the monitor's registration is released whether the request
    // resumed or failed.
    callback.networkMonitor.release(owner);
  }
}
