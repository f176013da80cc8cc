/*
 * A user-center dialog that hosts a web page with three JavaScript bridges. It passes IM pushes,
 * login changes, network changes and pending recharge notices into the page through callJs. show
 * registers lifecycle callbacks, an observer, a close receiver, a network monitor, a display
 * listener, an IM listener and a keyboard monitor, and dismiss unregisters them. Each show should
 * therefore be matched by one dismiss. The keyboard monitor is bound to the dialog window and is
 * rebuilt when activities resume.
 */
package com.mivaria.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.mivaria.operate.ActivityLifecycleAdapter;
import com.mivaria.operate.AppChecks;
import com.mivaria.operate.AppComponents;
import com.mivaria.operate.ImManager;
import com.mivaria.operate.Logger;
import com.mivaria.operate.PushCallback;
import com.mivaria.operate.RechargeController;
import com.mivaria.operate.RequestHelper;
import com.mivaria.operate.ResUtil;
import com.mivaria.operate.account.UserProvider;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.web.BasicJsInterface;
import com.mivaria.operate.im.ChatJsInterface;
import com.mivaria.operate.im.KeyboardMonitor;
import com.mivaria.operate.im.port.api.PushResult;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.HtmlDialog;
import com.mivaria.operate.support.component.webview.AlWebView;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class UserCenterDialog extends HtmlDialog implements Observer {
   public BroadcastReceiver closeReceiver;
   public UserCenterWindowHelper.DisplayChangeListener displayChangeListener;
   /**
    * Runs for every activity resume in the application. In portrait, the monitor is rebuilt only
    * when the owner activity resumes with the keyboard shown, and it keeps the old stable height.
    * In landscape it is always rebuilt. The notch layout is reapplied on every resume.
    */
   public final ActivityLifecycleAdapter lifecycleCallbacks = new ActivityLifecycleAdapter() {
      @Override
      public void onActivityResumed(@NonNull Activity activity) {
         super.onActivityResumed(activity);
         Window window = UserCenterDialog.this.getWindow();
         if (TheeOperate.getOptions().isPortrait()) {
            if (activity == UserCenterDialog.this.getOwnerActivity() && window != null && UserCenterDialog.this.keyboardMonitor != null && UserCenterDialog.this.keyboardMonitor.isKeyboardShown()) {
               Logger.logDebugFormat("[IMM] %s, %s", UserCenterDialog.this.keyboardMonitor.isKeyboardShown(), UserCenterDialog.this.keyboardMonitor.getStableHeight());
               UserCenterDialog.this.keyboardMonitor.detach();
               // The right side is evaluated while the field still holds the old monitor, so its
               // stable height carries over to the new one.
               UserCenterDialog.this.keyboardMonitor = new KeyboardMonitor(window, UserCenterDialog.this.keyboardMonitor.getStableHeight());
               UserCenterDialog.this.keyboardMonitor.attach(UserCenterDialog.this.chatJsInterface);
            }
         } else {
            UserCenterDialog.this.initImHelper();
         }

         UserCenterWindowHelper.applyNotchLayout(UserCenterDialog.this.getWindow());
      }
   };
   /**
    * Each pushed message is sent to the page on its own. Pushes are dropped while the chat bridge
    * is null, which is the case before bindContent runs.
    */
   public final PushCallback pushCallback = new PushCallback() {
      @Override
      public void onPushReceived(List<PushResult> result) {
         if (UserCenterDialog.this.chatJsInterface != null) {
            for (PushResult r : result) {
               UserCenterDialog.this.chatJsInterface.onMessageReceived(r.getContent());
            }
         }

      }
   };
   public ChatJsInterface chatJsInterface;
   public KeyboardMonitor keyboardMonitor;
   /**
    * Makes the placeholder shown only on the first progress callback, not on every one.
    */
   public boolean firstProgress = true;
   /**
    * Set to true once loading starts and to false after a load error; isOnEntryPage requires it to
    * be true.
    */
   public boolean pageLoaded;

   public UserCenterDialog(@NonNull Activity context, String url) {
      super(context, url, 2, (new AbsDialog.DialogBuilder()).setLayout(ResUtil.getLayoutResId("thee_ope_uc_dialog")).setWidthRes(-1).setWindowAnimations(ResUtil.getStyleResId("thee.Operate.Anim.New.UserCenterDialog")).setTheme(ResUtil.getStyleResId("thee.Operate.UserCenterDialog.Theme")).setCancelable(true));
      // The owner activity must be set, because the lifecycle filter, receivers, monitors and
      // listeners all get it through getOwnerActivity.
      this.setOwnerActivity(context);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      UserCenterWindowHelper.applyFullscreenFlags(this.getWindow());
   }

   @Override
   public void bindContent() {
      super.bindContent();
      // Settings are applied here explicitly, before any bridge is added.
      super.webView.initSettings();
      Activity activity = this.getOwnerActivity();
      super.webView.addJsInterface(new BasicJsInterface(activity, super.webView), "basicNativeApi");
      this.chatJsInterface = new ChatJsInterface(super.webView);
      // The page reaches these bridges as basicNativeApi, ssbq_chat and fabNativeApi.
      super.webView.addJsInterface(this.chatJsInterface, "ssbq_chat");
      super.webView.addJsInterface(new UserCenterJsInterface(activity, super.webView, this.getWindow().getDecorView()), "fabNativeApi");
      super.webView.setWebChromeClient(new AlWebView.DefaultChromeClient(super.webView) {
         @Override
         public void onProgressChanged(WebView webView, int newProgress) {
            if (UserCenterDialog.this.firstProgress) {
               UserCenterWindowHelper.setPlaceholderVisibility(UserCenterDialog.this, 0);
               UserCenterDialog.this.firstProgress = false;
            }

         }
      });
      super.webView.startLoading();
      // This marks that loading has started, not finished; onLoadError clears it.
      this.pageLoaded = true;
   }

   @Override
   public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
      // Key code 4 is back. On the entry page, the page handles back through
      // fabJsApi.onBackPressed; on other pages the dialog is cancelled. The key is consumed in
      // both cases.
      if (keyCode == 4) {
         if (this.isOnEntryPage()) {
            super.webView.callJs("fabJsApi.onBackPressed");
         } else {
            this.cancel();
         }

         return true;
      } else {
         return super.onKeyDown(keyCode, event);
      }
   }

   @Override
   public void update(Observable o, Object arg) {
      // Only login-status notifications are handled. The page hears of a user change only on
      // onLogin, but the close broadcast goes out for every status.
      if (arg instanceof UserProvider.LoginStatus) {
         UserProvider.LoginStatus statusObj = (UserProvider.LoginStatus)arg;
         if (super.webView != null && statusObj == UserProvider.LoginStatus.onLogin) {
            super.webView.callJs("fabJsApi.onUserChange");
         }

         UserCenterWindowHelper.sendCloseBroadcast(this.getOwnerActivity());
      }

   }

   @Override
   public void show() {
      super.show();
      // Lifecycle callbacks are registered on every show, since dismiss unregisters them, and only
      // when the dialog has an owner activity.
      if (this.getOwnerActivity() != null) {
         this.getOwnerActivity().getApplication().registerActivityLifecycleCallbacks(this.lifecycleCallbacks);
      }
      UserCenterWindowHelper.adjustDialogLayout(this);
      AppComponents.getInstance().addObserver(this);
      this.closeReceiver = UserCenterWindowHelper.createCloseReceiver(this.getOwnerActivity(), this);
      NetworkChangeMonitor.register(this.getOwnerActivity(), new NetworkChangeMonitor.NetworkChangeListener() {
         @Override
         public void onDeviceChanged(String networkType) {
            if (UserCenterDialog.this.webView != null) {
               UserCenterDialog.this.webView.callJs("fabJsApi.networkChange", networkType);
            }

         }
      });
      UserCenterWindowHelper.applyNotchLayout(this.getWindow());
      this.displayChangeListener = new UserCenterWindowHelper.DisplayChangeListener() {
         @Override
         public void onDisplayChanged(int displayId) {
            super.onDisplayChanged(displayId);
            if (AppChecks.isActivityAlive(UserCenterDialog.this.getOwnerActivity())) {
               UserCenterWindowHelper.applyNotchLayout(UserCenterDialog.this.getWindow());
            }

         }
      };
      UserCenterWindowHelper.registerDisplayListener(this.getOwnerActivity(), this.displayChangeListener);
      // A recharge flagged while the dialog was hidden is reported once on the next show, and the
      // flag is then cleared.
      if (RechargeController.getInstance().isNotified()) {
         super.webView.callJs("fabJsApi.onRecharge");
         RechargeController.getInstance().resetNotified();
      }

      ImManager.getInstance().addListener(this.pushCallback);
      // The keyboard monitor is attached last, once the window is showing.
      this.initImHelper();
   }

   /**
    * Does nothing without a window. Detaching the previous monitor first keeps only one monitor
    * attached to the chat bridge.
    */
   public final void initImHelper() {
      if (this.getWindow() != null) {
         if (this.keyboardMonitor != null) {
            this.keyboardMonitor.detach();
         }
         this.keyboardMonitor = new KeyboardMonitor(this.getWindow());
         this.keyboardMonitor.attach(this.chatJsInterface);
      }

   }

   @Override
   public void dismiss() {
      // The observer and IM listener are removed before the window is dismissed. The network,
      // display and keyboard hooks are released after super.dismiss.
      AppComponents.getInstance().deleteObserver(this);
      ImManager.getInstance().removeListener(this.pushCallback, false);
      if (this.getOwnerActivity() != null) {
         this.getOwnerActivity().getApplication().unregisterActivityLifecycleCallbacks(this.lifecycleCallbacks);
      }
      UserCenterWindowHelper.unregisterCloseReceiver(this.getOwnerActivity(), this.closeReceiver);
      super.dismiss();
      NetworkChangeMonitor.unregister(this.getOwnerActivity());
      UserCenterWindowHelper.unregisterDisplayListener(this.getOwnerActivity(), this.displayChangeListener);
      if (this.keyboardMonitor != null) {
         this.keyboardMonitor.detach();
      }

   }

   @Override
   public void onStart() {
      super.onStart();
      // The web view is resumed and paused together with the dialog's start and stop.
      super.webView.resumeWebView();
   }

   @Override
   public void onStop() {
      super.onStop();
      super.webView.pauseWebView();
   }

   /**
    * Empty, so any superclass handling on detach is skipped.
    */
   @Override
   public void onDetachedFromWindow() {
   }

   public void loadBlankPage() {
      // Does nothing before the web view exists.
      if (super.webView != null) {
         super.webView.loadPage("about:blank");
      }

   }

   @Override
   public void onLoadError(String errorCode, String failingUrl) {
      super.onLoadError(errorCode, failingUrl);
      final View container = this.findViewById(ResUtil.getIdResId("thee_ope_id_container"));
      container.setVisibility(View.VISIBLE);
      super.webView.setVisibility(View.GONE);
      UserCenterWindowHelper.setPlaceholderVisibility(this, 8);
      this.pageLoaded = false;
      super.errorView.findViewById(ResUtil.getIdResId("thee_webview_error_view_container")).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            if (AppChecks.isNetworkAvailable()) {
               UserCenterWindowHelper.setPlaceholderVisibility(UserCenterDialog.this, 0);
               UserCenterDialog.this.webView.setVisibility(View.VISIBLE);
               UserCenterDialog.this.errorView.setVisibility(View.GONE);
               container.setVisibility(View.GONE);
               UserCenterDialog.this.webView.reloadUrl(UserCenterDialog.this.entryUrl);
            }
         }
      });
   }

   /**
    * Compares the web view's entry URL with entryUrl after recoverUrl processing. Returns false
    * when the web view is null or the last load failed.
    */
   public boolean isOnEntryPage() {
      if (super.webView == null) {
         return false;
      } else {
         String bkUrl = RequestHelper.getSender().recoverUrl(super.entryUrl);
         String prevUrl = super.webView.getEntryUrl();
         Logger.logDebugFormat("******: bkUrl: %s, prevUrl: %s", bkUrl, prevUrl);
         return prevUrl.equals(bkUrl) && this.pageLoaded;
      }
   }
}
