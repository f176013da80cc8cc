/*
 * Shows the chat entry page full screen in portrait as a companion page. When the view is created
 * it wires the native JS bridges, push forwarding and keyboard reporting, and onLeave tears them
 * down. A static DismissCallback, set by RotateTask after opening the page, fires once when the
 * page leaves, so the opener learns that the companion is gone. Any notification from
 * AppComponents, which this fragment observes while shown, finishes the hosting activity.
 */
package com.mivaria.operate.im;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.ApiConfig;
import com.mivaria.operate.AppComponents;
import com.mivaria.operate.ImManager;
import com.mivaria.operate.OperateSdk;
import com.mivaria.operate.PackageUtils;
import com.mivaria.operate.PushCallback;
import com.mivaria.operate.component.HtmlFullScreenFragment;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.component.web.BasicJsInterface;
import com.mivaria.operate.extension.index.UserCenterJsInterface;
import com.mivaria.operate.im.port.api.PushResult;
import com.mivaria.operate.support.app.HtmlFragment;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONStringer;

public class ImCompanionFragment extends HtmlFullScreenFragment implements Observer {

    /**
     * One-shot: onLeave calls it and then clears it, so it has to be set again for each opening.
     */
    public static DismissCallback dismissCallback;

    public KeyboardMonitor keyboardMonitor;

    public ChatJsInterface chatJsInterface;

    public static void openCompanion(Activity activity, String uriSuffix) {
        // e.g. an enterUrl of page#/home with suffix ?a=1 opens page?a=1; a URL without # is used
        // as is.
        String reqUrl = AppComponents.getInstance().getConfig().customer.enterUrl;
        // drop the hash part of the page URL before appending the suffix
        int indexOfSharp = reqUrl.indexOf("#");
        if (indexOfSharp != -1) {
            reqUrl = reqUrl.substring(0, indexOfSharp);
        }

        HtmlFragment.newBuilder()
                .setFragmentClass(ImCompanionFragment.class)
                .setNavigation(2)
                .setEntryUrl(reqUrl + uriSuffix)
                .setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .start(activity, OperateActivity.class);
    }

    @Override
    public void update(Observable o, Object arg) {
        // Any change that AppComponents notifies about closes the page; onLeave removes the
        // observer.
        finishActivity();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppComponents.getInstance().addObserver(this);

      webView.addJsInterface(new BasicJsInterface(getActivity(), webView) {
          @Override
          @JavascriptInterface
          public String sdk() throws JSONException {
              // isPortrait is fixed to true because openCompanion opens this page in portrait.
              return new JSONStringer()
                  .object()
                  .key("isPortrait").value(true)
                  .key("device").value(AppComponents.getInstance().getDeviceInfoProvider().getUidPayload())
                  .key("env").value(ApiConfig.getEnvironment())
                  .key("versionName").value(PackageUtils.getAppVersionName())
                  .key("versionCode").value(PackageUtils.getAppVersionCode())
                  .key("").value(OperateSdk.getInfoProvider().getUserId())
                  .endObject()
                  .toString();
          }
      }, "basicNativeApi");
      webView.addJsInterface(new UserCenterJsInterface(getActivity(), webView, getView()), "fabNativeApi");
      // Registered before chatJsInterface exists, which is why pushListener checks it for null.
      ImManager.getInstance().addListener(pushListener);

        // Overrides toggleRotate so the same page call closes this companion instead of opening
        // another one; the back press leads to onLeave, which fires dismissCallback.
        chatJsInterface = new ChatJsInterface(webView) {
            @Override
            @JavascriptInterface
            @Keep
            public void toggleRotate(String suffix) {
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.onBackPressed();
                        }
                    });
                }
            }
        };
        webView.addJsInterface(chatJsInterface, "");

        // Without a window there is no keyboard reporting, and onLeave skips detach because
        // keyboardMonitor stays null.
        if (getActivity() != null && getActivity().getWindow() != null) {
            keyboardMonitor = new KeyboardMonitor(getActivity().getWindow());
            keyboardMonitor.attach(chatJsInterface);
        }

        // Loaded last so every JS interface is in place before the page's scripts run.
        webView.load();
    }

    @Override
    public void onLeave() {
        super.onLeave();

        // Cleared after one call so a repeated onLeave does not notify the opener twice.
        if (dismissCallback != null) {
            dismissCallback.onDismiss();
            dismissCallback = null;
        }

        AppComponents.getInstance().deleteObserver(this);
        if (pushListener != null) {
            ImManager.getInstance().removeListener(pushListener, false);
            // Nulled so a repeated onLeave does not remove the listener a second time.
            pushListener = null;
        }

        if (keyboardMonitor != null) {
            // detach also reports the keyboard as hidden to the page before the monitor is
            // dropped.
            keyboardMonitor.detach();
            keyboardMonitor = null;
        }
    }

  public PushCallback pushListener = new PushCallback() {
    @Override
    public void onPushReceived(List<PushResult> results) {
      if (ImCompanionFragment.this.chatJsInterface != null) {
        // Each push result is forwarded in list order as its own page call.
        for (PushResult result : results) {
          ImCompanionFragment.this.chatJsInterface.onMessageReceived(result.getContent());
        }
      }
    }
  };

    public interface DismissCallback {
        void onDismiss();
    }
}
