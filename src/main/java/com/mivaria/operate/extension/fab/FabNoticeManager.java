/*
 * Fetches a notice record for the floating ball, decides whether the ball shows the notice text, a
 * chat-mention text or nothing, and reports the notice as read. On success, fetchNotice stores the
 * parsed NoticeData and the ball. onTabChanged, the push listener, onMention and showNoticeDialog
 * then read and update the shared notice, fabView, currentTab, mentioned and reported fields.
 * Pushes reach onMention only after registerPush, and a notice with the chat switch off removes
 * that listener again.
 */
package com.mivaria.operate.extension.fab;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.ApiConfig;
import com.mivaria.operate.EventReporter;
import com.mivaria.operate.EventTracker;
import com.mivaria.operate.ImManager;
import com.mivaria.operate.JsonChecker;
import com.mivaria.operate.PushCallback;
import com.mivaria.operate.ResponseParser;
import com.mivaria.operate.AlResultCallback;
import com.mivaria.operate.AppComponents;
import com.mivaria.operate.extension.index.UserCenterDialog;
import com.mivaria.operate.extension.index.UserCenterWindowHelper;
import com.mivaria.operate.im.port.api.PushResult;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.network.RequestBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公告信息管理
 */
public class FabNoticeManager {

  public static final String REDDOT_URL = ApiConfig.sdkApiUrl + "notice-reddot";
  public static final String READ_URL = ApiConfig.sdkApiUrl + "notice-read";

  public static final FabNoticeManager INSTANCE = new FabNoticeManager();

  /**
   * fetchNotice assigns notice and fabView together on success. markRead and showNoticeDialog use
   * both without null checks; onMention skips the ball update while they are null.
   */
  public NoticeData notice;

  public FloatingBall fabView;

  /**
   * Last tab id passed to onTabChanged, which showNoticeDialog clears to empty; it is compared
   * with "chat" and with notice.type.
   */
  public String currentTab;

  public boolean mentioned; // 自己被@

  /**
   * Set by markRead or setReported; while it is true, showNoticeDialog opens nothing and returns
   * false.
   */
  public boolean reported;

  /**
   * Stops at the first result once a mention is recorded or while the chat tab is open, since the
   * ball then needs no mention text.
   */
  public final PushCallback pushListener = new PushCallback() {
    @Override
    public void onPushReceived(List<PushResult> pushResults) {

      for (PushResult pushResult : pushResults) {

        // 自己已被@，无需再处理.
        if (mentioned) {
          break;
        }

        // 已开启聊天，不需要后续的下滑到聊天等操作.
        if (Objects.equals(currentTab, "chat")) {
          break;
        }
        onMention(pushResult.getContent());
      }
    }
  };

  public static FabNoticeManager getInstance() { return INSTANCE;}

  /**
   * Clears the ball and resets mentioned before the request, and the callback then picks the text.
   * Example with the chat switch on, chatOrder 1 and order 2: a mention that arrives while the
   * request is in flight shows chatText. Without a mention, the notice text shows, or the notice
   * is marked read if its type is the current tab. With chatOrder 3 and order 2, any mention is
   * ignored.
   */
  public void fetchNotice(FloatingBall floatingBall) {

    floatingBall.updateContent(true, "");

    mentioned = false;

    ChainedMap paramMap = AppComponents.getInstance().getCommonParams();
    paramMap.put("token", AppComponents.getInstance().getUserProvider().getUserInfo().getToken());
    RequestBuilder request =
        RequestBuilder.post()
            .setUrl(REDDOT_URL)
            .addHeader("mtoken", AppComponents.getInstance().getUserProvider().getLoginInfo().getToken())
            .addBodyParams(paramMap);

    AlResultCallback<NoticeData> callback =
        new AlResultCallback<NoticeData>() {
          @Override
          public void onResult(AlResult<NoticeData> result) {
            if (result.success()) {
              notice = result.data();
              fabView = floatingBall;

              // With the switch off, the ball stays cleared and pushListener is taken off
              // ImManager.
              if (notice.chatSwitchOn) {
                EventTracker.Params.ballText = notice.text;
                if (notice.chatOrder < notice.order) {
                  if (mentioned) {
                    floatingBall.updateContent(false, notice.chatText);
                    EventTracker.Params.ballText = notice.chatText;
                  } else if (notice.order != 100) { // 100 为未下发 order 时的默认值
                    if (Objects.equals(currentTab, notice.type)) {
                      markRead();
                    } else {
                      floatingBall.updateContent(false, notice.text);
                    }
                  }
                } else if (Objects.equals(currentTab, notice.type)) {
                  markRead();
                } else {
                  floatingBall.updateContent(false, notice.text);
                }
              } else {
                ImManager.getInstance().removeListener(pushListener, false);
              }
            }

            // The exposure is reported whether or not the request succeeded.
            EventReporter.reportExposureBall();
          }
        };

    request.executeAsync(NoticeData.class, callback);
  }

  /**
   * The chat tab clears the mention and the ball. The tab matching notice.type clears the ball and
   * marks the notice read. Any other tab only updates currentTab.
   */
  public void onTabChanged(String tabId) {
    currentTab = tabId;
    if (Objects.equals(tabId, "chat")) { // 聊天tab
      mentioned = false;
      if (fabView != null) {
        fabView.updateContent(true, "");
      }
    } else {
      if (notice != null && Objects.equals(tabId, notice.type)) {
        if (fabView != null) {
          fabView.updateContent(true, "");
        }

        // optString gives an empty type for a missing key, so an empty tab id would otherwise
        // match it and send a read request.
        if (!TextUtils.isEmpty(tabId)) {
          markRead();
        }
      }
    }
  }

  public void registerPush() {
    ImManager.getInstance().addListener(pushListener);
  }

  public void setReported(boolean reported) {
    this.reported = reported;
  }

  /**
   * Returns false and opens nothing when no notice is stored, the notice was already reported, or
   * the chosen URL is empty. chatEnterUrl replaces enterUrl only when the chat switch is on, the
   * user was mentioned and chatOrder is below order.
   */
  public boolean showNoticeDialog(Activity activity) {

    if (notice == null || reported) {
      return false;
    }

    String url = notice.enterUrl;

    if (notice.chatSwitchOn && mentioned) {
      if (notice.chatOrder < notice.order) {
        url = notice.chatEnterUrl;
      }
    }

    if (TextUtils.isEmpty(url)) {
      return false;
    }

    fabView.updateContent(true, "");
    mentioned = false;
    currentTab = "";

    UserCenterWindowHelper.sendCloseBroadcast(activity);

    // The ball controller is suspended for USER_CENTER while the dialog shows and resumed when it
    // is cancelled.
    UserCenterDialog dialog =
        new UserCenterDialog(activity, url) {
          @Override
          public void show() {
            super.show();
            AppComponents.getInstance().getFabController().suspendFor(FabController.ShowSource.USER_CENTER);
          }

          @Override
          public void cancel() {
            super.cancel();
            AppComponents.getInstance().getFabController().resumeFor(FabController.ShowSource.USER_CENTER);
          }
        };
    dialog.show();
    // markRead sets reported, so a second call returns false.
    markRead();
    return true;
  }

  /**
   * Only a JSON message whose exts has event_type 11, is_mention true and a target_uids entry
   * equal to the login uid sets mentioned and shows chatText. Any other message changes nothing,
   * and a parse error is only printed.
   */
  public final void onMention(String message) {
    try {
      JSONObject data = new JSONObject(message);
      JSONObject exts = data.optJSONObject("exts");
      if (exts == null) {
        return;
      }

      int event_type = exts.optInt("event_type");
      if (event_type != 11) {
        return;
      }

      if (exts.optBoolean("is_mention") == false) {
        return;
      }

      // 该用户被@到了.
      String uid = AppComponents.getInstance().getUserProvider().getLoginInfo().getUid();

      JSONArray uids = exts.optJSONArray("target_uids");
      if (uids == null) {
        return;
      }

      for (int i = 0; i < uids.length(); i++) {
        String each = uids.optString(i);
        if (Objects.equals(each, uid) == false) {
          continue;
        }

        mentioned = true;
        if (fabView != null && notice != null) {
          fabView.updateContent(false, notice.chatText);
        }
        return;
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Posts the common params, user token and notice type without waiting for a reply, and sets
   * reported at once. notice must be non-null.
   */
  public final void markRead() {

    // 标为已读.
    HashMap<String, String> data = AppComponents.getInstance().getCommonParams();
    data.put("token", AppComponents.getInstance().getUserProvider().getUserInfo().getToken());
    data.put("type", String.valueOf(notice.type));
    RequestBuilder.post()
        .setUrl(READ_URL)
        .addHeader("mtoken", AppComponents.getInstance().getUserProvider().getLoginInfo().getToken())
        .addBodyParams(data)
        .executeAndForget();

    reported = true;
  }

  /**
   * isSuccess accepts a response only when code is 0 and result is not empty.
   */
  public static class NoticeData implements ResponseParser {

    public String text;
    public String enterUrl;
    public int order;
    public String type;

    public boolean chatSwitchOn;
    public String chatText;
    public String chatEnterUrl;
    public int chatOrder;

    @Override
    public boolean isSuccess(int errorCode, JSONObject data) {
      return (new JsonChecker()).addEquals(0, "code").addNotEmpty("result").validate(data);
    }

    @Override
    public void parse(JSONObject data) {
      text = data.optString("text");
      enterUrl = data.optString("enter_url");
      order = data.optInt("order", 100);
      type = data.optString("type");

      JSONObject chatSwitch = data.optJSONObject("chat_switch");
      if (chatSwitch != null) {
        // Only a switch value of 1 turns chat on. A missing chat order reads as 0, which is below
        // the default notice order of 100.
        chatSwitchOn = chatSwitch.optInt("switch", 0) == 1;
        chatEnterUrl = chatSwitch.optString("enter_url");
        chatOrder = chatSwitch.optInt("order");
        chatText = chatSwitch.optString("text");
      }
    }
  }
}
