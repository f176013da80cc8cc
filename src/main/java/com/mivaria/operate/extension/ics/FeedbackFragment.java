/*
 * A full-screen web fragment for the feedback page. It registers the basic bridge and a
 * "feedbackNativeApi" bridge, through which the page can close the activity or change the
 * navigation bar title. It requests portrait when the config orientation is "port".
 */
package com.mivaria.operate.extension.ics;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.CustomerServiceEntry;
import com.mivaria.operate.component.HtmlFullScreenFragment;
import com.mivaria.operate.component.web.BasicJsInterface;

public class FeedbackFragment extends HtmlFullScreenFragment {
   @Override
   public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceStatate) {
      super.onViewCreated(view, savedInstanceStatate);
      this.webView.addJsInterface(new BasicJsInterface(this.getActivity(), this.webView), "basicNativeApi");
      this.webView.addJsInterface(new FeedbackFragment.FeedbackJsInterface(), "feedbackNativeApi");
      if ("port".equals(CustomerServiceEntry.getInstance().getConfig().orientation)) {
         this.requestOrientation(1);
      }

   }

   @Keep
   public class FeedbackJsInterface {
      private FeedbackJsInterface() {
      }

      /**
       * Bridge methods are not called on the main thread, so each one posts its UI work to the
       * main looper.
       */
      @JavascriptInterface
      public void closeWindow() {
         (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
               FeedbackFragment.this.finishActivity();
            }
         });
      }

      @JavascriptInterface
      public void refreshNavigation(final String title) {
         (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
               FeedbackFragment.this.navigationBar.setTitle(title);
            }
         });
      }
   }
}
