/*
 * Connects a chat web page to native features. The page registers a JS handler name for each
 * event, then calls the annotated methods to pick photos, upload a file or open the portrait
 * companion page. Native code later calls the registered handlers through the web view. Picking
 * and uploading answer through callbacks that call the page functions named in the JSON
 * parameters. Keyboard, push-message and rotate-back events reach the page only after it has
 * registered a handler for that event name.
 */
package com.mivaria.operate.im;

import android.app.Activity;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.AppComponents;
import com.mivaria.operate.Logger;
import com.mivaria.operate.ResUtil;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.support.app.AbsActivity;
import com.mivaria.operate.support.component.webview.AlWebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ChatJsInterface implements KeyboardMonitor.KeyboardListener {

  public static final String KEYBOARD_EVENT = "chat_keyboard_event";
  public static final String MSG_EVENT = "chat_msg_event";
  public static final String ROTATE_EVENT = "chat_rotate_event";

  public static final String EMPTY = "";
  // event name -> JS handler function registered by the page
  public static final Map<String, String> callbacks = new HashMap<>();

  public final AlWebView webView;

  public ChatJsInterface(AlWebView webView) {
    this.webView = webView;
  }

  @JavascriptInterface
  @Keep
  public void registerEvent(String event, String handler) {
    Logger.logDebugFormat("[IMM] ======>>>>>> register event and handler: %s, %s", event, handler);
    callbacks.put(event, handler);
  }

  @JavascriptInterface
  @Keep
  public void openPhotoAlbum(String jsonParams) {
    try {
      // Malformed JSON ends in the catch below, so nothing is launched and the page gets no call.
      JSONObject params = new JSONObject(jsonParams);
      final int photoMaxNum = params.optInt("photoMaxNum", 1);
      final String successFunc = params.optString("successFuncName");

      // Hosts the view-less MediaChooser fragment in a translucent OperateActivity, and the
      // chooser reads the max count from its arguments.
      AbsActivity.createLauncher(AppComponents.getInstance().getCurrentActivity(), OperateActivity.class)
          .setEntryFragment(MediaChooser.class)
          .putInt(MediaChooser.KEY_MAX_NUM_CHOSEN, photoMaxNum)
          .setTheme(ResUtil.getStyleResId("thee.Operate.Theme.Activity.Translucent"))
          .start();

      // The callback is static on MediaChooser, so a new request replaces it and only the latest
      // successFunc gets the picked images.
      MediaChooser.callback = new MediaChooser.MediaPickCallback() {
        @Override
        public void onChosen(String images) {
          if (!TextUtils.isEmpty(successFunc)) {
            webView.callJs(successFunc, images);
          }
        }
      };
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @JavascriptInterface
  @Keep
  public void uploadFile(String jsonParams) {
    try {
      JSONObject params = new JSONObject(jsonParams);
      String filePath = params.optString("filePath");
      final String successFunc = params.optString("successFuncName");
      final String failFunc = params.optString("failFuncName");

      // ImageUploader posts the result to the main thread, so the page function is called from
      // there; success means the response JSON had code 0.
      new ImageUploader().upload(filePath, new ImageUploader.UploadCallback() {
        @Override
        public void onUploadResult(boolean success, String result) {
          if (success) {
            webView.callJs(successFunc, result);
          } else {
            webView.callJs(failFunc, result);
          }
        }
      });
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @JavascriptInterface
  @Keep
  public void toggleRotate(String jsonParams) {
    // JavascriptInterface methods are called on a WebView background thread, hence the hop to the
    // UI thread before the companion page is opened.
    final Activity activity = AppComponents.getInstance().getCurrentActivity();

    if (activity == null) {
      return;
    }

    activity.runOnUiThread(new RotateTask(this, activity, jsonParams));
  }

  /**
   * Called through DismissListener when the companion page opened by toggleRotate leaves; the
   * handler gets no arguments.
   */
  public void onRotateBack() {
    String jsHandler = callbacks.get(ROTATE_EVENT);
    Logger.logDebugFormat("[IMM] ========>>>>>>> '%s(%s)' back from portrait", ROTATE_EVENT, jsHandler);
    if (!TextUtils.isEmpty(jsHandler)) {
      webView.callJs(jsHandler, new Object[0]);
    }
  }

  /**
   * The push content string is passed unchanged as the handler's only argument.
   */
  public void onMessageReceived(String message) {
    String jsHandler = callbacks.get(MSG_EVENT);
    Logger.logDebugFormat("[IMM] ========>>>>>>> '%s(%s)' receive message: %s", MSG_EVENT, jsHandler, message);
    if (!TextUtils.isEmpty(jsHandler)) {
      webView.callJs(jsHandler, message);
    }
  }

  @Override
  public void onKeyboardChanged(boolean keyboardVisible, int keyboardHeight) {
    String jsHandler = callbacks.get(KEYBOARD_EVENT);
    Logger.logDebugFormat("[IMM] ========>>>>>>> '%s(%s)' receive keyboard changed: %s, %s", KEYBOARD_EVENT, jsHandler, keyboardVisible, keyboardHeight);
    if (jsHandler != null) {
      // Sends one JSON argument, e.g. visible true with height 820 gives
      // {"keyboardVisible":true,"keyboardHeight":820}.
      JSONStringer stringer = new JSONStringer();
      try {
        stringer.object()
            .key("keyboardVisible").value(keyboardVisible)
            .key("keyboardHeight").value(keyboardHeight)
            .endObject();
        webView.callJs(jsHandler, stringer.toString());
      } catch (JSONException ignore) {
      }
    }
  }
}
