/*
 * Runs a periodic heartbeat against a check service and acts on its answers. sendHeartbeat builds
 * the GET request, and its response passes through shouldRetry, a signature check against the
 * configured secret, and then handleResult. handleResult parses a ConfigResponse; handleResponse
 * and applyResponse then store the token and interval, show popups through the StatusListener, or
 * stop the heartbeat. Failures flow into retryAfterError and the retry dialog, whose retry button
 * can call sendHeartbeat again. The token, the retry counters, hasPendingAction and pendingNotice
 * are shared across these paths and are cleared by checkUidChanged, dispatchNotice or reset.
 */
package com.mivaria.operate;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.TextView;

import com.mivaria.operate.account.LoginEntity;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;
import com.mivaria.operate.support.app.ConfirmDialog;
import com.mivaria.operate.support.network.RequestBuilder;

import java.util.Map;

import org.json.JSONObject;

public class HeartbeatController {
    /**
     * Uid of the last seen login, set by checkUidChanged; getLastUid turns it into the
     * AntiModulePrefs key for the stored duration.
     */
    public String lastUid = "";
    /**
     * Set on failure paths and read by showRetryDialog to name the reported event; null means no
     * event is reported.
     */
    public String errorCode;
    /**
     * Extra detail, sent with the event only for fcm.error.sign failures.
     */
    public String errorMessage;
    /**
     * Consecutive offline results counted by shouldRetry; zeroed once a result arrives while the
     * network is available.
     */
    public int requestRetries;
    /**
     * Failures counted by maybeShowRetryDialog, capped at health.failTimes and zeroed by
     * retryAfterError on the listed codes.
     */
    public int retryCount;
    /**
     * Server-issued token. An empty value selects the first branch of applyResponse and lets
     * handleResponse flush a stored duration. It is cleared on a uid change, on code 402 and by
     * reset.
     */
    public String token;
    /**
     * Remembered so that scheduled retries and the dialog's retry button resend with the same
     * choice.
     */
    public boolean useToken;
    public boolean dialogShowing;
    /**
     * Set when a popup, banner or float is shown. While it is true, typeTwo notices are held in
     * pendingNotice and onActivityStarted does not restart the heartbeat. Only dispatchNotice and
     * reset clear it.
     */
    public boolean hasPendingAction;
    public Notice pendingNotice;
    /**
     * Makes the non-forced code 202 handling run once, until reset clears it.
     */
    public boolean hasHandledRetry;
    public int resultCode;
    /**
     * Both stay -1 until a response sets them from the server, or sets them to 1 when StateChecker
     * clears an answer that has no result object.
     */
    public int serverStatus = -1;
    public int serverCode = -1;
    public final StatusListener listener;
    public String lastActivityName = "";
    public TipDialog tipDialog;

    public static final String HEARTBEAT_URL = "https://fcm.example/heartbeat";

    public ActivityLifecycleAdapter lifecycleCallbacks;
    /**
     * Read from config during construction, so AppComponents must hold its config before the
     * controller is created; handleResponse replaces it when the server sends a different positive
     * interval.
     */
    public int heartbeatInterval = getSdkInstance().getConfig().fcm.defaultInterval;

    public HeartbeatController(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * The request carries the token only when useToken is set, and sends the listener's countdown
     * as the duration; notify is applied to the listener before sending. Every outcome ends in
     * handleResult or reportFailure, unless shouldRetry schedules another attempt.
     */
    public final synchronized void sendHeartbeat(
            final boolean useToken,
            final boolean notify,
            final boolean allowDialog,
            final AlResultCallback<ConfigResponse> callback
    ) {
        listener.setAdEnabled(notify);
        this.useToken = useToken;
        LoginEntity user = getSdkInstance().getUserProvider().getLoginInfo();
        RequestBuilder
                .get()
                .setUrl(getHeartbeatUrl())
                .addQueryParam("token", useToken ? this.token : "")
                .addQueryParam("gid", TheeOperate.getOptions().getGameId())
                .addQueryParam("uid", user.getUid())
                .addQueryParam("duration", String.valueOf(listener.getCountdown()))
                .addQueryParam("version", "2")
                .addQueryParam("sdk_version", AppComponents.getSdkVersion())
                .addQueryParam("ptid", getSdkInstance().getConfig().fcm.ptId)
                .addQueryParam("rich_text_tip", "1")
                .addQueryParam("device_model", getSdkInstance().getDeviceInfoProvider().getDeviceModel())
                .addQueryParam("access_token", user.getToken())
                .executeAsync(result -> {
                    // True means the result was consumed: either a retry is scheduled or the
                    // offline failure has been reported.
                    if (shouldRetry(notify, callback)) return;
                    ApiResponse response = result.data();
                    // Missing data and a body that is not JSON are treated as the same failure,
                    // tagged with the retry error code for the report.
                    if (response == null) {
                        errorCode = "fcm.error.retry.times";
                        int errCode = ResUtil.getStringResId("thee_ope_anti_result_failure");
                        reportFailure(allowDialog, notify, errCode, callback);
                        return;
                    }
                    JSONObject json = response.getJsonBody();
                    if (null == json) {
                        errorCode = "fcm.error.retry.times";
                        int errCode = ResUtil.getStringResId("thee_ope_anti_result_failure");
                        reportFailure(allowDialog, notify, errCode, callback);
                        return;
                    }
                    String sign = json.optString("sign");
                    if (TextUtils.isEmpty(sign)) {
                        handleMissingSign(json, allowDialog, notify, result, callback);
                    } else {
                        verifySign(response, json, allowDialog, notify, sign, result, callback);
                    }
                });
    }

    /**
     * With a secret configured, an empty sign counts as a signature failure; without one, the
     * unsigned body is accepted as is.
     */
    public final void handleMissingSign(
            JSONObject json,
            boolean allowDialog,
            boolean notify,
            AlResult<ApiResponse> result,
            AlResultCallback<ConfigResponse> callback
    ) {
        if (getSdkInstance().getConfig().fcm.hasSecret) {
            errorCode = "fcm.error.sign";
            errorMessage = "sign is empty";
            int code = ResUtil.getStringResId("thee_ope_anti_result_failure");
            reportFailure(allowDialog, notify, code, callback);
        } else {
            handleResult(result.success(), notify, json, callback);
        }
    }

    /**
     * Recomputes the signature over the raw body. CR, LF and tab characters are stripped and the
     * sign key and value are cut out; the MD5 of the rest plus the configured secret must then
     * equal sign.
     */
    public final void verifySign(
            ApiResponse response,
            JSONObject json,
            boolean allowDialog,
            boolean notify,
            String sign,
            AlResult<ApiResponse> result,
            AlResultCallback<ConfigResponse> callback
    ) {
        String str = response
                .getBodyString()
                .replace("\r", "")
                .replaceAll("\n", "")
                .replaceAll("\t", "");
        // 去掉 sign 字段后再校验签名
        String substring;
        // With sign first, {"sign":"abc","code":200} cuts "sign":"abc", from index 1 to just past
        // the first comma, leaving {"code":200}. Otherwise, {"code":200,"sign":"abc"} cuts from
        // ,"sign through abc", with the same result.
        if (str.startsWith("{\"sign")) {
            substring = str.substring(1, str.indexOf(",") + 1);
        } else {
            substring = str.substring(str.indexOf(",\"sign"), str.indexOf(sign + "\"") + (sign + "\"").length());
        }
        if (sign.equals(Md5Utils.stringMd5(str.replace(substring, "") + getSdkInstance().getConfig().fcm.secret))) {
            handleResult(result.success(), notify, json, callback);
        } else {
            errorCode = "fcm.error.sign";
            // The stripped body goes into errorMessage, so the sign report in showRetryDialog
            // carries exactly what was hashed.
            errorMessage = "sign is:" + sign + ";signJson is:" + str.replace(substring, "");
            int code = ResUtil.getStringResId("thee_ope_anti_result_failure");
            reportFailure(allowDialog, notify, code, callback);
        }
    }

    /**
     * Acts only when the network is unavailable, offline retries are configured and StateChecker
     * is not busy. With underageRetryTimes 3, the first three offline results each schedule a
     * resend, and the fourth reports failure with the dialog allowed. The counter is not zeroed
     * there, so later offline results fail at once until one arrives with the network up.
     */
    public final boolean shouldRetry(boolean notify, AlResultCallback<ConfigResponse> callback) {
        if (Device.isNetworkUnavailable() && getSdkInstance().getConfig().fcm.underageRetryTimes > 0 && !StateChecker.isBusy()) {
            requestRetries++;
            if (requestRetries > getSdkInstance().getConfig().fcm.underageRetryTimes) {
                // A null errorCode keeps showRetryDialog from reporting an event for this failure.
                errorCode = null;
                int code = ResUtil.getStringResId("thee_ope_request_error");
                reportFailure(true, notify, code, callback);
            } else {
                // new Handler() binds to the calling thread's Looper, so this code needs a thread
                // that has one.
                Handler handler = new Handler();
                // The interval is in seconds and multiplying by 1000L keeps the product in long
                // arithmetic; for example, 5 gives 5000 ms.
                handler.postDelayed(() -> {
                    sendHeartbeat(useToken, notify, false, callback);
                }, getSdkInstance().getConfig().fcm.underageRetryInterval * 1000L);
            }
            return true;
        } else {
            requestRetries = 0;
            return false;
        }
    }

    /**
     * Missing fields default to code 3 and message success. Without a result object, the outcome
     * comes from StateChecker.checkState alone and handleResponse is skipped, so the token,
     * interval and popups are untouched. With one, the parsed response updates
     * StateChecker.cleared and the server status fields before the answer is dispatched.
     */
    public final void handleResult(boolean success, boolean notify, JSONObject result, AlResultCallback<ConfigResponse> callback) {
        ConfigResponse configResponse = new ConfigResponse();
        JSONObject jsonObject = result.optJSONObject("result");
        String message = result.optString("message", "success");
        int code = result.optInt("code", 3);
        resultCode = code;
        if (null == jsonObject) {
            StateChecker.checkState(map -> {
                AlResult alResult;
                if (map.data()) {
                    alResult = new AlResult(0, true, message, configResponse);
                    serverStatus = 1;
                    serverCode = 1;
                } else {
                    alResult = new AlResult(code, false, message);
                }
                if (callback != null) {
                    callback.onResult(alResult);
                }
            });
            return;
        }
        configResponse.parse(jsonObject);
        StateChecker.cleared = configResponse.verified;
        serverStatus = configResponse.idcardStatus;
        serverCode = configResponse.verifyStatus;
        AlResult alResult = new AlResult(code, success, message);
        AlResult answer = new AlResult(alResult, configResponse);
        // notify decides the order: the response handling and retry check run before the callback
        // when it is set, and after it otherwise. allowDialog is false here, so a dialog appears
        // only when retryCount reaches failTimes.
        if (notify) {
            handleResponse(answer);
            retryAfterError(false, true, code, callback);
            if (callback != null) {
                callback.onResult(answer);
            }
        } else {
            if (callback != null) {
                callback.onResult(answer);
            }
            handleResponse(answer);
            retryAfterError(false, false, code, callback);
        }
    }

    /**
     * When StateChecker.checkState yields true, the failure is hidden and the callback gets OK
     * with an empty ConfigResponse. Otherwise it gets a failed result carrying the message
     * resource id, ordered around retryAfterError the same way as in handleResult.
     */
    public final void reportFailure(
            boolean allowDialog,
            boolean notify,
            int code,
            AlResultCallback<ConfigResponse> callback
    ) {
        StateChecker.checkState(result -> {
            if (result.data()) {
                if (callback != null) {
                    callback.onResult(new AlResult(AlResult.OK, new ConfigResponse()));
                }
            } else {
                AlResult answer = new AlResult(3, false, code);
                if (notify) {
                    retryAfterError(allowDialog, true, answer.code(), callback);
                    if (callback != null) {
                        callback.onResult(answer);
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(answer);
                    }
                    retryAfterError(allowDialog, false, answer.code(), callback);
                }
            }
        });
    }

    /**
     * The first branch applies when some popup of types one, three, four or five exists, a typeTwo
     * notice exists and there is no token. typeTwo is then held back, and only the first present
     * of types one, three, four and five is shown, in that order. For example, types one, four and
     * two with an empty token show only the popup and hold the notice; with a token set, both
     * popup and float are shown.
     */
    public final void applyResponse(ConfigResponse response) {
        if ((response.typeOnePopup != null || response.typeThreePopup != null || response.typeFourPopup != null || response.typeFivePopup != null)
                && null != response.typeTwoPopup && TextUtils.isEmpty(token)) {
            this.pendingNotice = response.typeTwoPopup;
            // 弹窗
            if (response.typeOnePopup != null) {
                hasPendingAction = true;
                listener.showPopup(response.typeOnePopup, response.otherPopups);
            } else if (response.typeThreePopup != null) {
                hasPendingAction = true;
                listener.showBanner(response.typeThreePopup, response.otherPopups);
            } else if (response.typeFourPopup != null) {
                hasPendingAction = true;
                listener.showFloat(response.typeFourPopup, response.otherPopups);
            } else {
                // A typeFive notice shown alone does not set hasPendingAction.
                listener.showNotice(response.typeFivePopup, response.otherPopups);
            }
            // In both branches a present typeFive keeps the heartbeat running; otherwise the
            // heartbeat is stopped.
            if (response.typeFivePopup == null) {
                stopHeartbeat();
            }
        } else {
            if (response.typeOnePopup != null) {
                hasPendingAction = true;
                listener.showPopup(response.typeOnePopup, response.otherPopups);
            }
            if (response.typeThreePopup != null) {
                hasPendingAction = true;
                listener.showBanner(response.typeThreePopup, response.otherPopups);
            }
            if (response.typeFourPopup != null) {
                hasPendingAction = true;
                listener.showFloat(response.typeFourPopup, response.otherPopups);
            }
            if (response.typeFivePopup != null) {
                listener.showNotice(response.typeFivePopup, response.otherPopups);
            } else {
                stopHeartbeat();
            }
            // hasPendingAction may still be true from an earlier response, which also holds
            // typeTwo back instead of showing it now.
            if (hasPendingAction) {
                this.pendingNotice = response.typeTwoPopup;
            } else if (null != response.typeTwoPopup) {
                listener.showBubble(response.typeTwoPopup, response.otherPopups);
            }
        }

    }

    /**
     * Sends a stored duration with the current token and zeroes the stored value on any result,
     * success or not.
     */
    public final void reportDuration(int duration) {
        LoginEntity user = getSdkInstance().getUserProvider().getLoginInfo();
        RequestBuilder.get()
                .setUrl(getHeartbeatUrl())
                .addQueryParam("token", token)
                .addQueryParam("gid", TheeOperate.getOptions().getGameId())
                .addQueryParam("uid", user.getUid())
                .addQueryParam("duration", String.valueOf(duration))
                .addQueryParam("version", "2")
                .addQueryParam("sdk_version", AppComponents.getSdkVersion())
                .addQueryParam("ptid", getSdkInstance().getConfig().fcm.ptId)
                .addQueryParam("access_token", user.getToken())
                .executeAsync(ConfigResponse.class, result -> {
                    AntiModulePrefs.putInt(getLastUid(), 0);
                });
    }

    public final void handleResponse(AlResult<ConfigResponse> result) {
        ConfigResponse configResponse = result.data();
        // The first time a token arrives while none is held, a stored positive duration for the
        // uid is flushed through reportDuration.
        if (configResponse != null && !TextUtils.isEmpty(configResponse.token)) {
            int duration = AntiModulePrefs.getInt(getLastUid());
            if (TextUtils.isEmpty(token) && duration > 0) {
                reportDuration(duration);
            }
            token = configResponse.token;
        }
        // A new positive interval resets the listener's running total before it is stored.
        if (configResponse != null && configResponse.interval > 0 && configResponse.interval != heartbeatInterval) {
            Logger.logErrorFormat("interval update ={0}", heartbeatInterval);
            listener.resetTotal();
            heartbeatInterval = configResponse.interval;
        }
        // Codes not listed below leave the heartbeat as it is and only reach the duration reset at
        // the end.
        switch (result.code()) {
            case 100:
                stopHeartbeat();
                getSdkInstance().getVerifyInfo().reset();
                break;
            case 200: // 只停止心跳
                stopHeartbeat();
                break;
            case 201:
                if (null == configResponse) {
                    stopHeartbeat();
                    // Returning here skips zeroing the stored duration at the end, unlike the null
                    // case of 202.
                    return;
                } else {
                    applyResponse(configResponse);
                }
                break;
            case 202:
                if (null == configResponse) {
                    stopHeartbeat();
                } else if (null != configResponse.typeOnePopup && configResponse.typeOnePopup.must) {
                    listener.cancelPending();
                    listener.showPopup(configResponse.typeOnePopup, configResponse.otherPopups);
                    hasPendingAction = true;
                    stopHeartbeat();
                } else {
                    // Runs once until reset clears hasHandledRetry; a countdown bubble is
                    // scheduled only when both the offline popup and the countdown are present.
                    if (!hasHandledRetry) {
                        if (null != configResponse.offlinePopup && null != configResponse.countdown) {
                            listener.scheduleBubble(configResponse.offlinePopup, configResponse.otherPopups, configResponse.countdown, configResponse.timeRemaining);
                        }
                        applyResponse(configResponse);
                        hasHandledRetry = true;
                    }
                }
                break;
            case 203:
                if (null == configResponse) {
                    stopHeartbeat();
                    return;
                } else {
                    applyResponse(configResponse);
                    listener.dismissAll();
                }
                break;
            case 401: // 参数错误
                new ConfirmDialog(
                        getSdkInstance().getCurrentActivity(),
                        new AbsDialog.DialogBuilder().setTitleRes(ResUtil.getStringResId("thee_ope_warning")).setPositiveButtonRes(
                                ResUtil.getStringResId("thee_ope_quit_game"),
                                (dialog, which) -> TheeFacade.destroy(getSdkInstance().getCurrentActivity())
                        ),
                        ResUtil.getStringResId("thee_ope_anti_params_error")
                ).show();
                getSdkInstance().getVerifyInfo().destroy();
                break;
            case 402: // 清空 token
                token = "";
                break;
        }
        // Zeroes the stored duration for the current uid on every path that reaches this point.
        AntiModulePrefs.putInt(getLastUid(), 0);
    }

    /**
     * Any open tip dialog is dismissed first. Codes 100 and 200 to 203, a disabled health config
     * or a busy StateChecker reset retryCount and show nothing; any other code may raise the retry
     * dialog.
     */
    public final void retryAfterError(
            boolean allowDialog,
            boolean notify,
            int errCode,
            AlResultCallback<ConfigResponse> callback
    ) {
        if (null != tipDialog) {
            tipDialog.dismiss();
            dialogShowing = false;
        }
        OperateConfig.HealthConfig config = AppComponents.getInstance().getConfig().health;
        if (errCode == 100
                || errCode == 200
                || errCode == 201
                || errCode == 202
                || errCode == 203
                || !config.enabled
                || StateChecker.isBusy()) {
            retryCount = 0;
            return;
        }
        maybeShowRetryDialog(allowDialog, notify, callback);
    }

    public final void maybeShowRetryDialog(boolean allowDialog, boolean notify, AlResultCallback<ConfigResponse> callback) {
        OperateConfig.HealthConfig retry = getSdkInstance().getConfig().health;
        // retryCount rises only up to failTimes. With failTimes 3, the first two silent failures
        // show nothing and the third shows the dialog; every later one shows it too until
        // retryAfterError zeroes the count.
        if (retryCount < getSdkInstance().getConfig().health.failTimes) retryCount++;
        if (allowDialog || retryCount == retry.failTimes) {
            // The first button fills the left, negative side and the second the right, positive
            // side, with name as the text and action as the key for onDialogAction; further
            // entries are ignored. An empty array shows no dialog, while no array shows one
            // without button texts or actions.
            if (null != retry.buttons) {
                if (retry.buttons.length > 1) {
                    String left = null;
                    String right = null;
                    String checkedLeft = null;
                    String checkedRight = null;
                    OperateConfig.HealthConfig.ButtonEntity first = retry.buttons[0];
                    OperateConfig.HealthConfig.ButtonEntity second = retry.buttons[1];
                    if (first != null) {
                        checkedLeft = first.name;
                        left = first.action;
                    }
                    if (second != null) {
                        checkedRight = second.name;
                        right = second.action;
                    }
                    showRetryDialog(allowDialog, notify, checkedLeft, checkedRight, left, right, callback);
                } else if (retry.buttons.length > 0) {
                    String left = null;
                    String checkedLeft = null;
                    OperateConfig.HealthConfig.ButtonEntity first = retry.buttons[0];
                    if (first != null) {
                        checkedLeft = first.name;
                        left = first.action;
                    }
                    showRetryDialog(allowDialog, notify, checkedLeft, null, left, null, callback);
                }
            } else {
                showRetryDialog(allowDialog, notify, null, null, null, null, callback);
            }
        }
    }

    public final void showRetryDialog(
            boolean allowDialog,
            boolean notify,
            String leftText,
            String rightText,
            String leftAction,
            String rightAction,
            AlResultCallback<ConfigResponse> callback
    ) {
        OperateConfig.HealthConfig retry = getSdkInstance().getConfig().health;
        UiHelper.clear();
        // The dialog shows health.content; dialogShowing is set only once the dialog is actually
        // shown, and the lifecycle restart checks that flag.
        tipDialog = new TipDialog(
                getSdkInstance().getCurrentActivity(),
                new AbsDialog.DialogBuilder().setLayout(ResUtil.getLayoutResId("thee_ope_account_dialog_tip_layout"))
                        .setNegativeButton(leftText, (dialog, which) -> onDialogAction(allowDialog, notify, leftAction, dialog, callback))
                        .setPositiveButton(rightText, (dialog, which) -> {
                            onDialogAction(allowDialog, notify, rightAction, dialog, callback);
                        }),
                retry.content
        );
        tipDialog.setOnShowListener(dialog -> dialogShowing = true);
        tipDialog.show();

        ErrorReporter event = new ErrorReporter();
        if (null != errorCode) {
            // With allowDialog the event is reported as a login error, otherwise under errorCode
            // itself.
            event.setEvent(allowDialog ? "fcm.error.login" : errorCode);
            if (errorCode.equals("fcm.error.sign")) {
                event.setParam("signDescription", errorMessage);
            }
            event.report();
        }
    }

    public final void onDialogAction(
            boolean allowDialog,
            boolean notify,
            String action,
            DialogInterface dialog,
            AlResultCallback<ConfigResponse> callback
    ) {
        // retry resends only after UiHelper.ensureReady succeeds, reusing the stored useToken.
        // kill_process destroys the verify info before the facade. Unknown actions do nothing.
        switch (action) {
            case "retry":
                UiHelper.ensureReady(result -> {
                    if (result.success()) {
                        sendHeartbeat(useToken, notify, allowDialog, callback);
                    }
                });
                break;
            case "exit_popup":
                dialog.dismiss();
                break;
            case "kill_process":
                getSdkInstance().getVerifyInfo().destroy();
                TheeFacade.destroy(getSdkInstance().getCurrentActivity());
                break;
        }
    }

    public final void stopHeartbeat() {
        listener.stop();
    }

    /**
     * The config's fcm.check_url when it gives one, else the built-in address.
     */
    public final String getHeartbeatUrl() {
        String checkUrl = getSdkInstance().getConfig().fcm.checkUrl;
        return TextUtils.isEmpty(checkUrl) ? HEARTBEAT_URL : checkUrl;
    }

    public final AppComponents getSdkInstance() {
        return AppComponents.getInstance();
    }

    public void start() {
        // First heartbeat: sent with the token, not notifying, with no dialog and no callback.
        sendHeartbeat(true, false, false, null);
    }

    public void restart(boolean useToken, boolean allowDialog, AlResultCallback<ConfigResponse> callback) {
        sendHeartbeat(useToken, false, allowDialog, callback);
    }

    public void refresh(AlResultCallback<ConfigResponse> callback) {
        // Resets StateChecker before a send without a token that notifies and allows the dialog.
        StateChecker.reset();
        sendHeartbeat(false, true, true, callback);
    }

    /**
     * Registers only once. onActivityStarted restarts the heartbeat only when the started activity
     * is the SDK's current activity and also the last one paused, so a return from the background
     * qualifies but arrival from another activity does not. It also requires a logged-in user, no
     * pending action or dialog, and StateChecker.checkState returning false.
     */
    public void registerLifecycle() {
        if (lifecycleCallbacks != null) {
            return;
        }
        Application application = getSdkInstance().getCurrentActivity().getApplication();
        this.lifecycleCallbacks = new ActivityLifecycleAdapter() {
            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                super.onActivityStarted(activity);
                String curName = activity.getClass().getName();
                String mainName = getSdkInstance().getCurrentActivity().getClass().getName();
                if (curName.equals(mainName)
                        && curName.equals(lastActivityName)
                        && UserFacade.isLoggedIn()
                        && !hasPendingAction
                        && !dialogShowing) {
                    StateChecker.checkState(result -> {
                        if (!result.data()) {
                            restart(true, true, null);
                        }
                    });
                }
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                super.onActivityPaused(activity);
                lastActivityName = activity.getClass().getName();
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                super.onActivityDestroyed(activity);
                String currName = activity.getClass().getName();
                String mainName = getSdkInstance().getCurrentActivity().getClass().getName();
                // Unregisters when the main activity goes away; lifecycleCallbacks stays set, so a
                // later registerLifecycle call returns without registering again.
                if (currName.equals(mainName)) {
                    activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                }
            }
        };
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * An empty new uid leaves the state alone and returns false. For example, with lastUid empty
     * and new uid 42, it stores 42, clears the token and returns true; a second call with 42
     * returns false.
     */
    public boolean checkUidChanged() {
        String newUid = getSdkInstance().getUserProvider().getLoginInfo().getUid();
        Logger.logErrorFormat("old uid={0},new uid={1}", lastUid, newUid);
        if (TextUtils.isEmpty(newUid)) {
            return false;
        }
        if (!lastUid.equals(newUid)) {
            lastUid = newUid;
            token = "";
            return true;
        }
        return false;
    }

    // 展示暂存的公告
    public void dispatchNotice(Map<String, Object> params) {
        // hasPendingAction is cleared even when nothing is stored, and the notice is shown with
        // the given params rather than the popups it arrived with.
        hasPendingAction = false;
        if (null != pendingNotice) {
            listener.showBubble(pendingNotice, params);
        }
        pendingNotice = null;
    }

    public String getLastUid() {
        return String.valueOf(lastUid);
    }

    /**
     * Retry counters, the interval and the server status fields are left as they are.
     */
    public void reset() {
        token = "";
        lastUid = "";
        hasPendingAction = false;
        pendingNotice = null;
        hasHandledRetry = false;
    }

    public static class TipDialog extends ActionDialog {
        public final String message;

        public TipDialog(Activity activity, AbsDialog.DialogBuilder builder, String message) {
            super(activity, builder);
            this.message = message;
        }

        @Override
        public void bindContent() {
            TextView tv = findViewById(ResUtil.getIdResId("thee_ope_account_tip_id_tv_content"));
            tv.setText(message);
        }

        @Override
        public void dismiss() {
            // Closing is delayed 800 ms, so the dialog stays visible briefly after retryAfterError
            // has already cleared dialogShowing.
            new Handler().postDelayed(super::dismiss, 800);
        }
    }
}
