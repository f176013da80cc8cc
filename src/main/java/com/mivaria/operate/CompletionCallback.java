/*
 * Callback taking a status code and a message that may be null.
 */
package com.mivaria.operate;

import android.support.annotation.Nullable;

public interface CompletionCallback {
  void onComplete(int statusCode, @Nullable String msg);
}
