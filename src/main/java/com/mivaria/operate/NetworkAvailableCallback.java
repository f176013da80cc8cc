/*
 * Receives network-available notifications from NetworkMonitor for one wifi-only request and
 * passes the first one to a background task. WifiChangeInterceptor creates one instance per
 * request and passes in itself, the request, the callback, the cache and the monitor.
 * NetworkAvailableTask later reads these public fields back to resume the request and release the
 * monitor's registration.
 */
package com.mivaria.operate;

import android.net.ConnectivityManager;
import android.net.Network;

import java.util.concurrent.atomic.AtomicBoolean;

public class NetworkAvailableCallback implements NetworkMonitor.OnNetworkAvailableListener {

  public final WifiChangeInterceptor interceptor;
  public final NetworkMonitor networkMonitor;
  /**
   * Set by the first notification. getAndSet checks and sets in one atomic step, so a repeated or
   * concurrent notification returns early instead of scheduling a second task.
   */
  public final AtomicBoolean called;
  public final MemoryCache cache;
  public final HttpRequest request;
  public final HttpCallback callback;

  public NetworkAvailableCallback(final WifiChangeInterceptor interceptor, final MemoryCache cache, final HttpRequest request, final HttpCallback callback, final NetworkMonitor networkMonitor) {
    this.interceptor = interceptor;
    this.cache = cache;
    this.request = request;
    this.callback = callback;
    this.networkMonitor = networkMonitor;
    this.called = new AtomicBoolean(false);
  }

  @Override
  public void onNetworkAvailable(final Network network, final ConnectivityManager.NetworkCallback callback) {
    if (called.getAndSet(true)) {
      return;
    }
    // 只处理第一次网络回调
    TaskRunner.execute(new NetworkAvailableTask(this, null, cache, network, callback));
  }

}
