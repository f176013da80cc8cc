/*
 * Shows a recharge web page in a dialog and connects it to native payment through the JavaScript
 * object payNativeApi. The page's pay call posts a PayRequestTask to the UI thread. That task
 * fills the order held by the shared RechargeController and starts a PayChannel. PayResultCallback
 * then reports back to the page through PayNativeApi, using the callback names the page passed in.
 * A result code of 2 registers lifecycle callbacks, so each later resume of the owner activity
 * polls PayInquiry. Any AppComponents notification aborts the dialog, and the dismiss listener
 * undoes every registration and cancels the recharge.
 */
package com.mivaria.operate.recharge;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.mivaria.operate.ActivityLifecycleAdapter;
import com.mivaria.operate.AppComponents;
import com.mivaria.operate.OrderModel;
import com.mivaria.operate.PayChannelPref;
import com.mivaria.operate.PayInquiry;
import com.mivaria.operate.Logger;
import com.mivaria.operate.RechargeController;
import com.mivaria.operate.ResUtil;
import com.mivaria.operate.AlResultCallback;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOrder;
import com.mivaria.operate.component.web.BasicJsInterface;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.HtmlDialog;
import com.mivaria.operate.support.app.ProgressDialog;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONStringer;

public class PayDialog extends HtmlDialog implements Observer {

    /**
     * Read only by order(), to give the page money and commodity; the payment itself uses
     * payManager.getOrder().
     */
    private final TheeOrder order;

    private ActivityLifecycleAdapter activityCallbacks;
    /**
     * Set while a PayInquiry poll is outstanding and cleared only inside its callback, so resumes
     * during a poll start no second one.
     */
    private boolean inquiring;

    /**
     * 5w
     */
    private static final int MONEY_LIMIT = 50000;
    /**
     * Shared by every PayDialog and, through getPayManager, by PayRequestTask and
     * PayResultCallback, which all read and write its order and status.
     */
    private static final RechargeController payManager = RechargeController.getInstance();
    private final PayNativeApi nativeApi;

    /**
     * The floating button is suspended here and resumed in the dismiss listener, so the two calls
     * stay paired for each dialog.
     */
    public static void showPayDialog(@NonNull Activity activity, String payPageUrl, TheeOrder order) {
        AbsDialog.DialogBuilder builder = new AbsDialog.DialogBuilder()
                .setCancelable(true)
                .setWindowAnimations(ResUtil.getStyleResId("Thee.Operate.Pay.Dialog.Anim"))
                .setWidthRes(-1)
                .setLayout(ResUtil.getLayoutResId("thee_ope_pay_dialog"));

        new PayDialog(activity, payPageUrl, order, builder).show();
        AppComponents.getInstance().getFabController().suspendFor(FabController.ShowSource.PAY_DIALOG);
    }

    public PayDialog(@NonNull Activity activity, String url, TheeOrder order, AbsDialog.DialogBuilder builder) {
        super(activity, url, 2, builder);
        this.nativeApi = new PayNativeApi();
        this.order = order;

        setOwnerActivity(activity);
        // Runs on every dismiss, whether from the back key, the page's dismiss call or update();
        // it also detaches the observer added at the end of the constructor.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                unregisterLifecycleCallbacks();
                payManager.cancelRecharge();
                AppComponents.getInstance().getFabController().resumeFor(FabController.ShowSource.PAY_DIALOG);
                AppComponents.getInstance().deleteObserver(PayDialog.this);
            }
        });
        setCanceledOnTouchOutside(false);
        AppComponents.getInstance().addObserver(this);
    }

    public static RechargeController getPayManager() {
        return payManager;
    }

    public static int checkOrderLimit(PayDialog dialog, OrderModel order) {
        return dialog.checkMoneyLimit(order);
    }

    @Override
    public void update(Observable o, Object arg) {
        // Any notification, whatever its argument, records code 5 with the login-status-changed
        // text on the shared status and then closes the dialog.
        payManager.getStatusOrFailed().setCode(5)
                .setDetailsResId(ResUtil.getStringResId("thee_ope_pay_status_abort_login_status_changed"));
        dismiss();
    }

    @Override
    public void show() {
        super.show();
        // Portrait takes full width and three quarters of the screen height at the bottom, e.g.
        // 1920 px high gives 1440 px; landscape takes half the width at full height on the end
        // side.
        boolean portrait = TheeOperate.getOptions().isPortrait();
        Window window = getWindow();
        if (window != null) {
            if (portrait) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ResUtil.getScreenHeight() * 3 / 4);
                window.setGravity(Gravity.BOTTOM);
            } else {
                window.setLayout(ResUtil.getScreenWidth() / 2, ViewGroup.LayoutParams.MATCH_PARENT);
                window.setGravity(Gravity.END);
            }
        }
    }

    @Override
    public void bindContent() {
        webView = findViewById(ResUtil.getIdResId("thee_webview_parent"));
        webView.setProgressStyle(1);
        // The page reaches native code under these two names, basicNativeApi and payNativeApi.
        // Renaming either breaks the page's calls. They are added before the page loads, so its
        // first load sees them.
        addJavascriptInterface(new BasicJsInterface(getOwnerActivity(), webView), "basicNativeApi");
        addJavascriptInterface(nativeApi, "payNativeApi");
        super.bindContent();
    }

    public void registerLifecycleCallbacks() {
        Activity ownerActivity = getOwnerActivity();
        // Returns early once callbacks exist, so repeated code-2 results add only one listener.
        if (ownerActivity == null || activityCallbacks != null) return;
        activityCallbacks = new ActivityLifecycleAdapter() {

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                super.onActivityResumed(activity);
                // The callbacks are app-wide, so only the owner activity coming back to the front
                // starts an inquiry.
                if (ownerActivity == activity) {
                    inquire(activity);
                }
            }
        };
        ownerActivity.getApplication().registerActivityLifecycleCallbacks(activityCallbacks);
    }

    public void unregisterLifecycleCallbacks() {
        Activity ownerActivity = getOwnerActivity();
        if (activityCallbacks == null || ownerActivity == null) return;
        ownerActivity.getApplication().unregisterActivityLifecycleCallbacks(activityCallbacks);
    }

    public final void inquire(Activity activity) {
        // Skips if a poll is already running or the controller no longer allows recharge.
        if (inquiring || !payManager.canRecharge()) return;
        inquiring = true;
        final ProgressDialog progress = ProgressDialog.show(activity, ResUtil.getStringResId(
                "thee_ope_pay_inquiring"));

        AlResultCallback<Void> callback = new AlResultCallback<Void>() {

            @Override
            public void onResult(AlResult<Void> result) {
                Logger.logDebugFormat("///////*******: %s", result);
                int code = result.code();

                // Checked again because the recharge may be cancelled while the poll runs; then
                // the page gets success with code 3 and the broken-state text, and the status is
                // left as it was.
                if (payManager.canRecharge()) {
                    payManager.getStatusOrFailed()
                            .setCode(code)
                            .setDetails(result.message());
                    // Codes 0 and 2 go out as success with a localized subject; any other code
                    // goes out as failure with the inquiry's own message.
                    if (code == 0) {
                        nativeApi.onInquiryResult(true, 0,
                                ResUtil.getStringById(ResUtil.getStringResId(
                                        "thee_ope_pay_status_success_subject")));
                    } else if (code == 2) {
                        nativeApi.onInquiryResult(true, 2,
                                ResUtil.getStringById(ResUtil.getStringResId(
                                        "thee_ope_pay_status_processing_subject")));
                    } else {
                        nativeApi.onInquiryResult(false, code, result.message());
                    }
                } else {
                    nativeApi.onInquiryResult(true, 3,
                            ResUtil.getStringById(ResUtil.getStringResId(
                                    "thee_error_broken_state")));
                }
                // Released only here, so a poll whose callback never runs keeps further inquiries
                // blocked.
                progress.dismiss();
                inquiring = false;
            }
        };
        // Uses the pay id and channel id of the controller's current order, which PayRequestTask
        // filled from the page's pay JSON.
        new PayInquiry(payManager.getOrder().getPayId(),
                payManager.getOrder().getChannelId(),
                callback).poll();
    }

    /**
     * Keep stops shrinking tools from removing or renaming these methods, which the page reaches
     * only by name.
     */
    @Keep
    public class PayNativeApi {

        // Outer dialog, used by the pay request task and its callback
        final PayDialog dialog = PayDialog.this;

        /**
         * Names of the page's JavaScript functions for pay and inquiry results; they stay null
         * until PayRequestTask stores them after an order passes its checks.
         */
        String payCallback;
        String inquiryCallback;

        final void onPayResult(AlResult<?> result) {
            onPayResult(result.success(), result.code(), result.message());
        }

        final void onPayResult(boolean success, int errorCode, String errorMsg) {
            onResult(payCallback, success, errorCode, errorMsg);
        }

        private void onInquiryResult(boolean success, int errorCode, String errorMsg) {
            onResult(inquiryCallback, success, errorCode, errorMsg);
        }

        private void onResult(String callback, boolean success, int errorCode, String errorMsg) {
            // Nothing is sent while no callback name is stored, recharge is not allowed or the
            // view is gone. The page gets one JSON object with success, code, message and the
            // current pay id as orderId.
            if (callback != null && payManager.canRecharge() && webView != null) {
                try {
                    String json = new JSONStringer()
                            .object()
                            .key("success").value(success)
                            .key("code").value(errorCode)
                            .key("message").value(errorMsg)
                            .key("orderId").value(payManager.getOrder().getPayId())
                            .endObject()
                            .toString();
                    webView.callJsFunction(callback, json);

                    final WebView nativeWebView = (WebView) webView
                            .findViewById(ResUtil.getIdResId("thee_native_webview"));
                    // Two seconds after each result the inner WebView's history is cleared, so
                    // back navigation cannot return to pages shown before the result.
                    nativeWebView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            nativeWebView.clearHistory();
                        }
                    }, 2000);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public String order() throws JSONException {
            return new JSONStringer()
                    .object()
                    .key("money")
                    .value(String.valueOf(order.money())
                            .replaceAll(".0+$", ""))
                    .key("commodity").value(order.commodity())
                    .endObject()
                    .toString();
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public String memoChannel() {
            return PayChannelPref.getLatestChannel();
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void clearHistory() {
            Activity ownerActivity = getOwnerActivity();
            if (ownerActivity != null) {
                // JavaScript interface methods run on a WebView background thread, and views may
                // only be touched on the UI thread, so the clear is posted there.
                ownerActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WebView nativeWebView = (WebView) webView
                                .findViewById(ResUtil.getIdResId("thee_native_webview"));
                        if (nativeWebView != null) {
                            nativeWebView.clearHistory();
                        }
                    }
                });
            }
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void pay(String payJson, String payCallback, String inquiryCallback) {
            Logger.logDebugFormat("receive js pay request: %s, %s", payJson, payCallback, inquiryCallback);

            Activity ownerActivity = getOwnerActivity();
            if (ownerActivity != null) {
                // Posted to the UI thread for the same reason; with no owner activity the request
                // is dropped and the page gets no reply.
                ownerActivity.runOnUiThread(
                        new PayRequestTask(this, payJson, payCallback, inquiryCallback, ownerActivity));
            }
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void dismiss() {
            PayDialog.this.dismiss();
        }
    }

    /**
     * Returns a string resource id for the error toast, or 0 when allowed; the test is strict, so
     * 50000 passes and 50001 is rejected.
     */
    public final int checkMoneyLimit(OrderModel order) {
        if (order.getMoney() > MONEY_LIMIT) {
            return ResUtil.getStringResId("thee_ope_pay_error_money_exceed_limit_up");
        }
        return 0;
    }
}
