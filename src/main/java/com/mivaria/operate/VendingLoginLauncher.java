/*
 * Drives login through an external store app. launchVendingApp starts that app's authorization
 * screen for a result, and the host screen forwards its onActivityResult to onVendingResult.
 * handleVendingAuth then exchanges a successful result for a session. Both success and failure of
 * that exchange end in LoginManager.onLoginResult, so the listener installed by LoginManager
 * receives the outcome. Launch errors and unexpected result codes are reported through
 * ErrorReporter rather than thrown.
 */
package com.mivaria.operate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.mivaria.operate.account.AccountController;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.app.ProgressDialog;

/**
 * 第三方应用（Vending）登录流程：拉起第三方应用 → 接收回调 → 用授权信息换取当前用户。
 */
public class VendingLoginLauncher {

    public static final int REQUEST_CODE_VENDING_LOGIN = 520;

    /**
     * 拉起第三方应用（Vending）的登录授权页面。
     *
     * @param fragment      发起登录的 Fragment
     * @param intentAction  Intent Action
     */
    public void launchVendingApp(Fragment fragment, String intentAction) {
        final Intent intent = new Intent(intentAction);
        // Pinning the package makes the action resolve only inside that app.
        intent.setPackage("com.ssbq.vending");
        intent.putExtra("game_key", TheeOperate.getOptions().getGameId());
        intent.putExtra("intent_external_trace", new UrlBuilder()
                .appendTag(ResUtil.getStringById(ResUtil.getStringResId("thee_ope_vending_app_from_login")))
                .build());
        final Activity a = fragment.getActivity();
        Logger.logDebugFormat("Use App Intent, action=[%s], extra=[%s]", intent.getAction(), intent.getExtras());
        // If the activity is no longer alive the launch is skipped, with only a debug log and no
        // callback.
        if (AppChecks.isActivityAlive(a)) {
            try {
                // Starting from the fragment routes the result to that fragment's onActivityResult
                // with this request code. If no app handles the intent, the exception is caught
                // and reported instead of crashing.
                fragment.startActivityForResult(intent, REQUEST_CODE_VENDING_LOGIN);

                final OperateSdk.Options uiConfig = OperateSdk.getOptions();
                a.overridePendingTransition(uiConfig.enterAnim, uiConfig.exitAnim);
            } catch (Exception e) {
                e.printStackTrace();
                new ErrorReporter()
                        .setEvent("operate.action.launch_vending")
                        .setIntent(intent)
                        .setThrowable(e)
                        .setPage(a.getClass().getSimpleName())
                        .report();
            }
        } else {
            Logger.logDebug("Use App Intent, startVendingAppOauth activity invalid");
        }
    }

    /**
     * 第三方应用授权为异步过程，因此需要在 Activity 的 onActivityResult 中继续处理后续流程。
     *
     * @param a            关联的 Activity
     * @param dialog       全局Loading窗
     * @param requestCode  请求码
     * @param resultCode   结果码
     * @param data         跳转的数据
     */
    public void onVendingResult(Activity a, ProgressDialog dialog, int requestCode, int resultCode, Intent data) {
        Logger.logDebugFormat("After App Oauth: requestCode: %s, resultCode: %s", requestCode, resultCode);
        if (null != data) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                // 不把 token 写入日志
                extras = new Bundle(extras);
                extras.remove("token");
            }
            Logger.logDebugFormat("Bundle Content: %s", MiscUtils.bundleToString(extras));
        }
        if (requestCode == REQUEST_CODE_VENDING_LOGIN) {
            // On success the activity is finished right after the account login request has been
            // handed off, not after its result arrives.
            if (resultCode == Activity.RESULT_OK && data != null) {
                AppComponents.getInstance().getDeviceInfoProvider().updateVendingId(data.getStringExtra("ids"));
                handleVendingAuth(a, dialog, data.getStringExtra("uid"), data.getStringExtra("token"));
                a.finish();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (null != dialog && dialog.isShowing()) {
                    dialog.dismiss();
                }
                a.finish();
            } else {
                // Any other result code dismisses the loading dialog and reports a parse-stage
                // error, but leaves the activity open.
                if (null != dialog && dialog.isShowing()) {
                    dialog.dismiss();
                }
                new ErrorReporter()
                        .setEvent("login.auth.refresh_token")
                        .setIntent(data)
                        .setCode(resultCode)
                        .setParam("vending_app_version", PackageUtils.getStoreVersionName())
                        .setParam("stage", "parse")
                        .report();
            }
        }
    }

    public final void handleVendingAuth(Activity a, ProgressDialog dialog, String uid, String token) {
        final AccountController accountController = AccountController.getInstance();
        // Failures are reported and toasted first. Then every result, success or not, goes to
        // LoginManager so the waiting listener gets it.
        accountController.setCallback(result -> {
            if (!result.success()) {
                reportRefreshFailure(a, result);
                ActivityHelper.showToast(result.message());
            }
            LoginManager.getInstance().onLoginResult(result);
        });
        accountController.loginByApp(dialog, uid, token);
    }

    /**
     * Tags the report with the refresh stage, the page name and the result's code and message,
     * which tells it apart from the parse-stage report in onVendingResult.
     */
    public final void reportRefreshFailure(Activity a, AlResult<Void> result) {
        new ErrorReporter()
                .setEvent("login.auth.refresh_token")
                .setPage(a.getClass().getSimpleName())
                .setCode(result.code())
                .setMessage(result.message())
                .setParam("vending_app_version", PackageUtils.getStoreVersionName())
                .setParam("stage", "refresh")
                .report();
    }

}
