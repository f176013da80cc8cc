/*
 * Single-method callback reporting whether an operation succeeded.
 */
package com.mivaria.operate;

/**
 * 处理结果回调。
 */
public interface ResultCallback {
  void onResult(boolean success);
}
