package com.mivaria.operate;

import android.support.annotation.Nullable;

public interface ResultCallback6 {
  void onComplete(int statusCode, @Nullable String msg);
}
