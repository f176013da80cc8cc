/*
 * A full-screen web fragment for the customer-service page. It registers two JavaScript bridges
 * and sends both the back key and the navigation bar's return button through a confirm dialog. It
 * also resizes its container on every global layout, so the page stays above the soft keyboard or
 * the system navigation bar. initViews calls setupLayoutListener last; that method caches the
 * container view and its layout params, and adjustContentHeight needs both of them. The navigation
 * bar height is measured lazily and reset to -1 in onResume, so it is measured again after the
 * fragment returns.
 */
package com.mivaria.operate.extension.ics;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.support.annotation.Keep;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.mivaria.operate.AppChecks;
import com.mivaria.operate.CustomerServiceEntry;
import com.mivaria.operate.NavigationBarUtils;
import com.mivaria.operate.ResUtil;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.HtmlFullScreenBackGameFragment;
import com.mivaria.operate.component.web.BasicJsInterface;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;
import com.mivaria.operate.support.app.NavigationBar;

public class CustomerServiceFragment54 extends HtmlFullScreenBackGameFragment {
   public View contentView;
   /**
    * Visible frame height from the last adjustment. It starts at 0, so the first layout callback
    * always adjusts.
    */
   public int lastVisibleHeight;
   public FrameLayout.LayoutParams contentLayoutParams;
   /**
    * -1 means "not measured yet"; getNavigationBarHeight replaces it with the real height on first
    * use.
    */
   public int navigationBarHeight = -1;

   /**
    * If the activity is not alive or the container is not found, nothing is registered and
    * contentView stays null, so adjustContentHeight never runs.
    */
   public void setupLayoutListener() {
      if (AppChecks.isActivityAlive(this.getActivity())) {
         this.contentView = this.getActivity().findViewById(ResUtil.getIdResId("thee_ope_fragment_container"));
         if (this.contentView != null) {
            this.contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
               public void onGlobalLayout() {
                  CustomerServiceFragment54.this.adjustContentHeight();
               }
            });
            // The cast needs the container's parent to be a FrameLayout; any other parent type
            // throws ClassCastException here.
            this.contentLayoutParams = (FrameLayout.LayoutParams)this.contentView.getLayoutParams();
         }
      }

   }

   @Override
   public void onResume() {
      // Clearing the cache and requesting a layout triggers a fresh global layout pass, and that
      // pass re-measures the navigation bar through adjustContentHeight.
      this.navigationBarHeight = -1;
      if (this.contentView != null) {
         this.contentView.requestLayout();
      }

      super.onResume();
   }

   @Override
   public boolean handleBackPressed() {
      // Always returns true, so the back press is consumed; the activity finishes only when the
      // user confirms.
      new ConfirmDialog(this.getActivity(), new AbsDialog.DialogBuilder().setPositiveButtonRes(ResUtil.getStringResId("thee_action_confirm"), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // Tells the page to close its session through a javascript: URL before the activity is
            // finished.
            CustomerServiceFragment54.this.webView.loadPage("javascript:window.IM.SDKServer.closeByWindow()");
            CustomerServiceFragment54.this.finishActivity();
         }
      }).setNegativeButtonRes(ResUtil.getStringResId("thee_action_cancel"), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
         }
      }), ResUtil.getStringResId("thee_ope_customer_54_return_title")).show();
      return true;
   }

   @Override
   public void initViews() {
      super.initViews();
      // A config orientation of "port" makes the fragment request portrait before the page loads.
      if ("port".equals(CustomerServiceEntry.getInstance().getConfig().orientation)) {
         this.requestOrientation(1);
      }

      // These bridge names are the globals the page script calls.
      this.webView.addJsInterface(new CustomerServiceFragment54.CustomerServiceInterface(), "customerService");
      this.webView.addJsInterface(new BasicJsInterface(this.getActivity(), this.webView), "basicNativeApi");
      View navigationBarContainer = this.findView(ResUtil.getIdResId("thee_navigation_bar"));
      if (navigationBarContainer != null) {
         NavigationBar navigationBar = new NavigationBar(navigationBarContainer);
         navigationBar.bindReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The return button uses the same confirm dialog as the back key.
               CustomerServiceFragment54.this.handleBackPressed();
            }
         });
      }

      this.setupLayoutListener();
   }

   /**
    * Example with root height 2000: a visible height of 1200 gives a diff of 800, which is more
    * than 500, so the height becomes 1200. A visible height of 1900 gives a diff of 100, so the
    * height becomes 2000 or 2000 minus the navigation bar. The method returns early when the
    * visible height is unchanged, because its own requestLayout fires another global layout.
    */
   public final void adjustContentHeight() {
      Rect r = new Rect();
      this.contentView.getWindowVisibleDisplayFrame(r);
      int visibleH = r.bottom - r.top;
      if (visibleH != this.lastVisibleHeight) {
         int originH = this.contentView.getRootView().getHeight();
         int hDiff = originH - visibleH;
         // A shrink of more than a quarter of the root height is taken as the soft keyboard being shown
         if (hDiff > originH / 4) {
            // originH - hDiff equals visibleH, so the container is shrunk to the visible area.
            this.contentLayoutParams.height = originH - hDiff;
         } else if (AppChecks.isActivityAlive(this.getActivity())) {
            // The navigation bar height is subtracted only when that view id exists, the requested
            // orientation is not 0, and it is not 3 unless the game options say portrait.
            if (((Activity)this.getActivity()).findViewById(16908336) != null && ((Activity)this.getActivity()).getRequestedOrientation() != 0 && (((Activity)this.getActivity()).getRequestedOrientation() != 3 || TheeOperate.getOptions().isPortrait())) {
               this.contentLayoutParams.height = originH - this.getNavigationBarHeight();
            } else {
               this.contentLayoutParams.height = originH;
            }
         }

         this.contentView.requestLayout();
         // Recorded after the layout request, so the callback that this request causes sees the
         // same height and returns early.
         this.lastVisibleHeight = visibleH;
      }

   }

   public final int getNavigationBarHeight() {
      if (this.navigationBarHeight == -1) {
         this.navigationBarHeight = NavigationBarUtils.getNavBarHeight(false, this.getContext());
      }

      return this.navigationBarHeight;
   }

   @Override
   public int getLayoutResId() {
      return ResUtil.getLayoutResId("thee_ope_support_fragment_html");
   }

   @Override
   public boolean isFullScreen() {
      return true;
   }

   @Keep
   public class CustomerServiceInterface {
      private CustomerServiceInterface() {
      }

      @JavascriptInterface
      public void browserByIntent(String url) {
         try {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
               url = "http://" + url;
            }

            Uri cpuUri = Uri.parse(url);
            Intent intent = new Intent("android.intent.action.VIEW", cpuUri);
            CustomerServiceFragment54.this.startActivity(intent);
         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   }
}
