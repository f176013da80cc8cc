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
    public String lastUid = "";
    public String errorCode;
    public String errorMessage;
    public int requestRetries;
    public int retryCount;
    public String token;
    public boolean useToken;
    public boolean dialogShowing;
    public boolean hasPendingAction;
    public Notice pendingNotice;
    public boolean hasHandledRetry;
    public int resultCode;
    public int serverStatus = -1;
    public int serverCode = -1;
    public final StatusListener listener;
    public String lastActivityName = "";
    public TipDialog tipDialog;

    public static final String HEARTBEAT_URL = "https://fcm.example/heartbeat";

    public ActivityLifecycleAdapter lifecycleCallbacks;
    public int heartbeatInterval = getSdkInstance().getConfig().antiAddiction.interval;

    public HeartbeatController(StatusListener listener) {
        this.listener = listener;
    }

    public final synchronized void sendHeartbeat(
            final boolean useToken,
            final boolean notify,
            final boolean allowDialog,
            final ResultCallback4<ConfigResponse> callback
    ) {
        listener.prepare(notify);
        this.useToken = useToken;
        LoginEntity user = getSdkInstance().getAccountManager().getLoginEntity();
        RequestBuilder
                .get()
                .setUrl(HEARTBEAT_URL)
                .addQueryParam("token", useToken ? this.token : "")
                .addQueryParam("gid", TheeOperate.getOptions().getGameId())
                .addQueryParam("uid", user.getUid())
                .addQueryParam("duration", String.valueOf(listener.getDuration()))
                .addQueryParam("version", "2")
                .addQueryParam("sdk_version", AppComponents.getSdkVersion())
                .addQueryParam("ptid", getSdkInstance().getConfig().antiAddiction.ptid)
                .addQueryParam("rich_text_tip", "1")
                .addQueryParam("device_model", getSdkInstance().getDeviceModel())
                .addQueryParam("access_token", user.getToken())
                .executeAsync(result -> {
                    if (shouldRetry(notify, callback)) return;
                    ApiResponse response = result.data();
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

    public final void handleMissingSign(
            JSONObject json,
            boolean allowDialog,
            boolean notify,
            AlResult<ApiResponse> result,
            ResultCallback4<ConfigResponse> callback
    ) {
        if (getSdkInstance().getConfig().antiAddiction.signRequired) {
            errorCode = "fcm.error.sign";
            errorMessage = "sign is empty";
            int code = ResUtil.getStringResId("thee_ope_anti_result_failure");
            reportFailure(allowDialog, notify, code, callback);
        } else {
            handleResult(result.success(), notify, json, callback);
        }
    }

    public final void verifySign(
            ApiResponse response,
            JSONObject json,
            boolean allowDialog,
            boolean notify,
            String sign,
            AlResult<ApiResponse> result,
            ResultCallback4<ConfigResponse> callback
    ) {
        String str = response
                .getBodyString()
                .replace("\r", "")
                .replaceAll("\n", "")
                .replaceAll("\t", "");
        // 去掉 sign 字段后再校验签名
        String substring;
        if (str.startsWith("{\"sign")) {
            substring = str.substring(1, str.indexOf(",") + 1);
        } else {
            substring = str.substring(str.indexOf(",\"sign"), str.indexOf(sign + "\"") + (sign + "\"").length());
        }
        if (sign.equals(Md5Utils.stringMd5(str.replace(substring, "") + getSdkInstance().getConfig().antiAddiction.secret))) {
            handleResult(result.success(), notify, json, callback);
        } else {
            errorCode = "fcm.error.sign";
            errorMessage = "sign is:" + sign + ";signJson is:" + str.replace(substring, "");
            int code = ResUtil.getStringResId("thee_ope_anti_result_failure");
            reportFailure(allowDialog, notify, code, callback);
        }
    }

    public final boolean shouldRetry(boolean notify, ResultCallback4<ConfigResponse> callback) {
        if (Device.isNetworkUnavailable() && getSdkInstance().getConfig().antiAddiction.maxRetries > 0 && !StateChecker.isBusy()) {
            requestRetries++;
            if (requestRetries > getSdkInstance().getConfig().antiAddiction.maxRetries) {
                errorCode = null;
                int code = ResUtil.getStringResId("thee_ope_request_error");
                reportFailure(true, notify, code, callback);
            } else {
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    sendHeartbeat(useToken, notify, false, callback);
                }, getSdkInstance().getConfig().antiAddiction.retryDelay * 1000L);
            }
            return true;
        } else {
            requestRetries = 0;
            return false;
        }
    }

    public final void handleResult(boolean success, boolean notify, JSONObject result, ResultCallback4<ConfigResponse> callback) {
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
        serverStatus = configResponse.status;
        serverCode = configResponse.statusCode;
        AlResult alResult = new AlResult(code, success, message);
        AlResult result2 = new AlResult(alResult, configResponse);
        if (notify) {
            handleResponse(result2);
            retryAfterError(false, true, code, callback);
            if (callback != null) {
                callback.onResult(result2);
            }
        } else {
            if (callback != null) {
                callback.onResult(result2);
            }
            handleResponse(result2);
            retryAfterError(false, false, code, callback);
        }
    }

    public final void reportFailure(
            boolean allowDialog,
            boolean notify,
            int code,
            ResultCallback4<ConfigResponse> callback
    ) {
        StateChecker.checkState(result -> {
            if (result.data()) {
                if (callback != null) {
                    callback.onResult(new AlResult(AlResult.OK, new ConfigResponse()));
                }
            } else {
                AlResult result2 = new AlResult(3, false, code);
                if (notify) {
                    retryAfterError(allowDialog, true, result2.code(), callback);
                    if (callback != null) {
                        callback.onResult(result2);
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(result2);
                    }
                    retryAfterError(allowDialog, false, result2.code(), callback);
                }
            }
        });
    }

    public final void applyResponse(ConfigResponse response) {
        if ((response.tip != null || response.alert != null || response.page != null || response.countdown != null)
                && null != response.notice && token.isEmpty()) {
            this.pendingNotice = response.notice;
            // 弹窗
            if (response.tip != null) {
                hasPendingAction = true;
                listener.showTip(response.tip, response.params);
            } else if (response.alert != null) {
                hasPendingAction = true;
                listener.showAlert(response.alert, response.params);
            } else if (response.page != null) {
                hasPendingAction = true;
                listener.showPage(response.page, response.params);
            } else {
                listener.showCountdown(response.countdown, response.params);
            }
            if (response.countdown == null) {
                stopHeartbeat();
            }
        } else {
            if (response.tip != null) {
                hasPendingAction = true;
                listener.showTip(response.tip, response.params);
            }
            if (response.alert != null) {
                hasPendingAction = true;
                listener.showAlert(response.alert, response.params);
            }
            if (response.page != null) {
                hasPendingAction = true;
                listener.showPage(response.page, response.params);
            }
            if (response.countdown != null) {
                listener.showCountdown(response.countdown, response.params);
            } else {
                stopHeartbeat();
            }
            if (hasPendingAction) {
                this.pendingNotice = response.notice;
            } else if (null != response.notice) {
                listener.showNotice(response.notice, response.params);
            }
        }

    }

    public final void reportDuration(int duration) {
        LoginEntity user = getSdkInstance().getAccountManager().getLoginEntity();
        RequestBuilder.get()
                .setUrl(HEARTBEAT_URL)
                .addQueryParam("token", token)
                .addQueryParam("gid", TheeOperate.getOptions().getGameId())
                .addQueryParam("uid", user.getUid())
                .addQueryParam("duration", String.valueOf(duration))
                .addQueryParam("version", "2")
                .addQueryParam("sdk_version", AppComponents.getSdkVersion())
                .addQueryParam("ptid", getSdkInstance().getConfig().antiAddiction.ptid)
                .addQueryParam("access_token", user.getToken())
                .executeAsync(ConfigResponse.class, result -> {
                    AntiModulePrefs.putInt2(getLastUid(), 0);
                });
    }

    public final void handleResponse(AlResult<ConfigResponse> result) {
        ConfigResponse configResponse = result.data();
        if (configResponse != null && !TextUtils.isEmpty(configResponse.token)) {
            int duration = AntiModulePrefs.getInt(getLastUid());
            if (TextUtils.isEmpty(token) && duration > 0) {
                reportDuration(duration);
            }
            token = configResponse.token;
        }
        if (configResponse != null && configResponse.interval > 0 && configResponse.interval != heartbeatInterval) {
            Logger.logErrorFormat("interval update ={0}", heartbeatInterval);
            listener.restartTimer();
            heartbeatInterval = configResponse.interval;
        }
        switch (result.code()) {
            case 100:
                stopHeartbeat();
                getSdkInstance().getGameSession().onStatusClear();
                break;
            case 200: // 只停止心跳
                stopHeartbeat();
                break;
            case 201:
                if (null == configResponse) {
                    stopHeartbeat();
                    return;
                } else {
                    applyResponse(configResponse);
                }
                break;
            case 202:
                if (null == configResponse) {
                    stopHeartbeat();
                } else if (null != configResponse.tip && configResponse.tip.blocking) {
                    listener.interrupt();
                    listener.showTip(configResponse.tip, configResponse.params);
                    hasPendingAction = true;
                    stopHeartbeat();
                } else {
                    if (!hasHandledRetry) {
                        if (null != configResponse.fatigueTip && null != configResponse.floatButton) {
                            listener.showFatigueTip(configResponse.fatigueTip, configResponse.params, configResponse.floatButton, configResponse.floatExtra);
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
                    listener.onContinue();
                }
                break;
            case 401: // 参数错误
                new ConfirmDialog(
                        getSdkInstance().getActivity(),
                        new AbsDialog.DialogBuilder().setTitleRes(ResUtil.getStringResId("thee_ope_warning")).setPositiveButtonRes(
                                ResUtil.getStringResId("thee_ope_quit_game"),
                                (dialog, which) -> TheeFacade.destroy(getSdkInstance().getActivity())
                        ),
                        ResUtil.getStringResId("thee_ope_anti_params_error")
                ).show();
                getSdkInstance().getGameSession().onExit();
                break;
            case 402: // 清空 token
                token = "";
                break;
        }
        AntiModulePrefs.putInt2(getLastUid(), 0);
    }

    public final void retryAfterError(
            boolean allowDialog,
            boolean notify,
            int errCode,
            ResultCallback4<ConfigResponse> callback
    ) {
        if (null != tipDialog) {
            tipDialog.dismiss();
            dialogShowing = false;
        }
        SdkConfig.RetryConfig config = AppComponents.getInstance().getConfig().retry;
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

    public final void maybeShowRetryDialog(boolean allowDialog, boolean notify, ResultCallback4<ConfigResponse> callback) {
        SdkConfig.RetryConfig retry = getSdkInstance().getConfig().retry;
        if (retryCount < getSdkInstance().getConfig().retry.maxFailures) retryCount++;
        if (allowDialog || retryCount == retry.maxFailures) {
            if (null != retry.buttons) {
                if (retry.buttons.length > 1) {
                    String left = null;
                    String right = null;
                    String checkedLeft = null;
                    String checkedRight = null;
                    SdkConfig.RetryConfig.Button first = retry.buttons[0];
                    SdkConfig.RetryConfig.Button second = retry.buttons[1];
                    if (first != null) {
                        checkedLeft = first.text;
                        left = first.action;
                    }
                    if (second != null) {
                        checkedRight = second.text;
                        right = second.action;
                    }
                    showRetryDialog(allowDialog, notify, checkedLeft, checkedRight, left, right, callback);
                } else if (retry.buttons.length > 0) {
                    String left = null;
                    String checkedLeft = null;
                    SdkConfig.RetryConfig.Button first = retry.buttons[0];
                    if (first != null) {
                        checkedLeft = first.text;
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
            ResultCallback4<ConfigResponse> callback
    ) {
        SdkConfig.RetryConfig retry = getSdkInstance().getConfig().retry;
        UiHelper.clear();
        tipDialog = new TipDialog(
                getSdkInstance().getActivity(),
                new AbsDialog.DialogBuilder().setLayout(ResUtil.getLayoutResId("thee_ope_account_dialog_tip_layout"))
                        .setNegativeButton(leftText, (dialog, which) -> onDialogAction(allowDialog, notify, leftAction, dialog, callback))
                        .setPositiveButton(rightText, (dialog, which) -> {
                            onDialogAction(allowDialog, notify, rightAction, dialog, callback);
                        }),
                retry.message
        );
        tipDialog.setOnShowListener(dialog -> dialogShowing = true);
        tipDialog.show();

        ReportEvent event = new ReportEvent();
        if (null != errorCode) {
            event.setEventName(allowDialog ? "fcm.error.login" : errorCode);
            if (errorCode.equals("fcm.error.sign")) {
                event.put("signDescription", errorMessage);
            }
            event.report();
        }
    }

    public final void onDialogAction(
            boolean allowDialog,
            boolean notify,
            String action,
            DialogInterface dialog,
            ResultCallback4<ConfigResponse> callback
    ) {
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
                getSdkInstance().getGameSession().onExit();
                TheeFacade.destroy(getSdkInstance().getActivity());
                break;
        }
    }

    public final void stopHeartbeat() {
        listener.stop();
    }

    public final AppComponents getSdkInstance() {
        return AppComponents.getInstance();
    }

    public void start() {
        sendHeartbeat(true, false, false, null);
    }

    public void restart(boolean useToken, boolean allowDialog, ResultCallback4<ConfigResponse> callback) {
        sendHeartbeat(useToken, false, allowDialog, callback);
    }

    public void refresh(ResultCallback4<ConfigResponse> callback) {
        StateChecker.reset();
        sendHeartbeat(false, true, true, callback);
    }

    public void registerLifecycle() {
        if (lifecycleCallbacks != null) {
            return;
        }
        Application application = getSdkInstance().getActivity().getApplication();
        this.lifecycleCallbacks = new ActivityLifecycleAdapter() {
            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                super.onActivityStarted(activity);
                String curName = activity.getClass().getName();
                String mainName = getSdkInstance().getActivity().getClass().getName();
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
                String mainName = getSdkInstance().getActivity().getClass().getName();
                if (currName.equals(mainName)) {
                    activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                }
            }
        };
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    public boolean checkUidChanged() {
        String newUid = getSdkInstance().getAccountManager().getLoginEntity().getUid();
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
        hasPendingAction = false;
        if (null != pendingNotice) {
            listener.showNotice(pendingNotice, params);
        }
        pendingNotice = null;
    }

    public String getLastUid() {
        return String.valueOf(lastUid);
    }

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
            new Handler().postDelayed(super::dismiss, 800);
        }
    }
}
