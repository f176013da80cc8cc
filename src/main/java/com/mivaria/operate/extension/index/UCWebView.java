/*
 * An AlWebView whose default-settings hook is emptied, so whoever uses it must apply any settings.
 */
package com.mivaria.operate.extension.index;

import android.content.Context;
import android.util.AttributeSet;

import com.mivaria.operate.support.component.webview.AlWebView;

public class UCWebView extends AlWebView {
   public UCWebView(Context context) {
      super(context);
   }

   public UCWebView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   @Override
   public void initDefaultSettings() {
   }
}
