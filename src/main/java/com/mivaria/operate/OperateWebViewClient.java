/*
 * Routes a WebView's navigation and error callbacks. sms, tel and mailto URLs go to system
 * intents, .apk URLs go to a download helper, and configurable WebUrlFilter interceptors can stop
 * a load; anything else falls through to default handling. A PageTimeoutTask on the main looper is
 * scheduled in onPageStarted and cleared in onPageFinished. It reports a timeout through the
 * AlWebView's errorListener only if the URL it timed is still the current one. Load errors not
 * matched as network errors are reported and, for main-frame loads, replace the page and notify
 * the listener with a readable message.
 */
package com.mivaria.operate;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.component.webview.AlWebView;

import static com.mivaria.operate.ResUtil.getStringResId;

public class OperateWebViewClient extends WebViewClient {

    // 超出此时间视为加载超时
    public static final long PAGE_TIMEOUT_MS = 45 * 1000;

    public AlWebView webView;
    public Context context;
    public PageTimeoutTask timeoutTask;
    /**
     * The URL from the most recent onPageStarted; the timeout task compares its pendingUrl against
     * this value.
     */
    public String currentUrl;
    public WebUrlFilter[] interceptors;
    /**
     * Set from the matching filter's shouldIntercept result; while true, handleInterceptor skips
     * every filter until setInterceptors resets it.
     */
    public boolean interceptorBlocked;
    /**
     * When true, the descriptions listed in isNetworkError are dropped silently, neither reported
     * nor shown.
     */
    public boolean handleNetErrors = true;

    public OperateWebViewClient(Context context, AlWebView webView) {
        super();
        this.webView = webView;
        this.context = context;
        // Created eagerly; release nulls it, and every later use checks for null first.
        this.timeoutTask = new PageTimeoutTask();
    }

    public void release() {

        //Release the interceptors
        this.interceptors = null;

        // Release the timeout task
        if (null != timeoutTask) {
            // Removes everything queued on the task's handler, so no timeout can fire after
            // release.
            timeoutTask.cancelPending();
            timeoutTask = null;
        }

        //Release the Views
        webView = null;

        //Release the Context
        context = null;

    }

    /**
     * Passing no filters gives an empty array, which handleInterceptor treats the same as null.
     */
    public void setInterceptors(WebUrlFilter... interceptors) {
        this.interceptors = interceptors;
        interceptorBlocked = false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.logDebugFormat("******  shouldOverrideUrlLoading: %s", url);

        // The first handler that returns true wins, in this order. handleSms, handleTel and
        // handleApk return whether they acted, so a failed start falls through to the next one,
        // while mailto is always consumed. For example, "tel:123" fails the sms prefix check and
        // then opens the dialer.
        return handleSms(url)
            || handleTel(url)
            || handleMailto(url)
            || handleApk(view, url)
            || handleInterceptor(view, url)
            || super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url;
        // WebResourceRequest.getUrl exists only from API 21, so older levels go straight to the
        // default handling.
        if (Device.sdkInt >= 21) {

            url = request.getUrl().toString();
            Logger.logDebugFormat("++++++  shouldOverrideUrlLoading: %s", url);

            return handleSms(url)
                    || handleTel(url)
                    || handleMailto(url)
                    || handleApk(view, url)
                    || handleInterceptor(view, url)
                    || super.shouldOverrideUrlLoading(view, request);
        }
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Logger.logDebugFormat(">>>>>>  onPageStarted : %s", url);
        // Recorded before interception, so a newer page always supersedes any pending timeout's
        // URL.
        currentUrl = url;
        if (handleInterceptor(view, url)) {
            return;
        } else {
            // 先清空旧的Timeout消息队列任务
            if (null != timeoutTask) {
                timeoutTask.schedule(url);
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Logger.logDebugFormat("++++++  onPageFinished: %s", url);

        // Turns automatic image loading back on if it is off once a page has finished.
        if (!view.getSettings().getLoadsImagesAutomatically()) {
            view.getSettings().setLoadsImagesAutomatically(true);
        }

        if (null != timeoutTask) {
            // Blanking pendingUrl leaves the queued task in place but turns it into a no-op,
            // because run requires a non-empty URL.
            timeoutTask.pendingUrl = "";
        }

        view.requestFocus();

        // WebView的首页（非从远端跳出来的Url），是无法后退的。
        if (url.equals(webView.initialUrl)) {
            // The match is exact string equality, so a redirect or a trailing-slash difference
            // from initialUrl keeps the history.
            view.clearHistory();
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // This overload handles M and above and the legacy overload handles everything below, so
        // each error is processed only once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        String url = request.getUrl().toString();
        String errDescription = error.getDescription().toString();
        int errCode = error.getErrorCode();
        Logger.logDebugFormat("======  onReceivedError: %s, %s, %d", errDescription, url, errCode);

        if (handleInterceptor(view, url)) {
            return;
        } else {
            // Unlike the other errors, these are not reported either.
            if (isNetworkError(errDescription)) {
                return;
            }

            // Only main-frame failures blank the page and notify the listener; subresource
            // failures are only reported.
            if (request.isForMainFrame() && null != webView.errorListener) {
                view.loadUrl("about:blank");
                webView.errorListener.onResult(url, buildErrorMessage(errDescription));
            }

            // 记录webview的错误(只有在Android M,也就是6.0及以上)
            RequestHelper.getSender().reportFailure(url, errCode);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return;
        }

        Logger.logDebugFormat("-----  onReceivedError: %s, %s, %d", description, failingUrl, errorCode);

        if (handleInterceptor(view, failingUrl)) {
            return;
        } else {
            if (isNetworkError(description)) {
                return;
            }

            // Here the failure is reported before the listener is notified, and there is no
            // main-frame check.
            RequestHelper.getSender().reportFailure(failingUrl, errorCode);

            if (null != webView.errorListener) {
                view.loadUrl("about:blank");
                webView.errorListener.onResult(failingUrl, buildErrorMessage(description));
            }
        }
    }

    @Override
    public void onReceivedHttpError(
            WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

        // Logs the URL, request headers and status, passes the URL and status to the sender, then
        // defers to default handling.
        String url = request.getUrl().toString();
        int statusCode = errorResponse.getStatusCode();
        Logger.logDebugFormat("======  onReceivedHttpError: %s, %s, %s", url, request.getRequestHeaders(), statusCode);

        RequestHelper.getSender().reportSuccess(url, statusCode);

        super.onReceivedHttpError(view, request, errorResponse);
    }

    @SuppressLint("WebViewClientOnReceivedSslError")
    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
        // With ignoreSslError set, certificate errors proceed without a prompt. Otherwise a dialog
        // asks the user, which needs a context able to host a dialog, such as an Activity.
        if (OperateSdk.getOptions().ignoreSslError) {
            handler.proceed();
        } else {
            new AlertDialog.Builder(context)
                    .setTitle(getStringResId("thee_webview_ssl_error_title"))
                    .setMessage(getStringResId("thee_webview_ssl_error_message"))
                    .setPositiveButton(getStringResId("thee_action_goon"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            handler.proceed();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(getStringResId("thee_action_cancel"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            handler.cancel();
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        }
    }

    public final boolean handleSms(String url) {
        if (url.startsWith("sms") && (url.split(":").length >= 2)) {
            // Takes the piece between the first and second colon. For example, "sms:12345" becomes
            // "smsto:12345", and anything after a further colon is dropped.
            String phoneNumber = url.split(":")[1];
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("smsto:" + phoneNumber));
            return ActivityHelper.startActivityFromContext(intent);
        }
        return false;
    }

    public final boolean handleTel(String url) {
        // split drops trailing empty strings, so "tel:" splits to one piece and is not handled;
        // the full URL goes to ACTION_DIAL.
        if (url.startsWith("tel") && (url.split(":").length >= 2)) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            return ActivityHelper.startActivityFromContext(intent);
        }
        return false;
    }

    public final boolean handleMailto(String url) {
        // 打开邮箱客户端并且填写收件人地址。
        if (url.startsWith("mailto") && (url.split(":").length >= 2)) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            // Always consumes the URL, and shows a toast when no app accepts the intent.
            if (!ActivityHelper.startActivityFromContext(intent)) {
                ActivityHelper.showToast(getStringResId("thee_webview_unsupported_scheme"));
            }
            return true;
        }
        return false;
    }

    public final boolean isNetworkError(String errDescription) {
        if (handleNetErrors) {
            // These are exact, case-sensitive matches on Chromium net error descriptions. When
            // handleNetErrors is off, every error reaches reporting.
            return (errDescription.equals("net::ERR_FAILED")
                    || errDescription.equals("net::ERR_NAME_NOT_RESOLVED")
                    || errDescription.equals("net::ERR_CONNECTION_ABORTED")
                    || errDescription.equals("net::ERR_TIMED_OUT")
                    || errDescription.equals("net::ERR_CONNECTION_CLOSED")
                    || errDescription.equals("net::ERR_UNKNOWN_URL_SCHEME")
                    || errDescription.equals("net::ERR_TUNNEL_CONNECTION_FAILED"));
        }
        return false;
    }

    public final boolean handleApk(WebView view, String url) {
        // endsWith means a URL with a query after ".apk" is not caught. Loading stops before the
        // download starts, using the view's helper or a new DownloadManagerHelper.
        if (url.endsWith(".apk")) {
            view.stopLoading();

            DownloadManagerHelper downloadManagerHelper =
                    (null != webView.downloadHelper)
                            ? webView.downloadHelper
                            : new DownloadManagerHelper();
            downloadManagerHelper.startDownload(url);
            return true;
        }
        return false;
    }

    public final boolean handleInterceptor(WebView view, String url) {
        // The first non-null filter whose test accepts the URL wins; its pending timeout is
        // cancelled and the URL is consumed.
        if (null != interceptors && interceptors.length > 0 && !interceptorBlocked) {
            for (WebUrlFilter interceptor : interceptors) {
                if (null != interceptor && interceptor.test(url)) {
                    view.stopLoading();

                    // 对于要被拦截的URL，无需Timeout
                    if (null != timeoutTask) {
                        timeoutTask.cancelPending();
                    }

                    interceptorBlocked = interceptor.shouldIntercept(view, url);

                    return true;
                }
            }
        }

        return false;
    }

    public final String buildErrorMessage(String errDescription) {
        String errMessage;
        // Lack of connectivity overrides the description. Otherwise a case-insensitive substring
        // check decides; for example "net::err_timed_out" maps to the timeout message. With
        // handleNetErrors on, ERR_TIMED_OUT never gets here.
        if (!AppChecks.isNetworkAvailable()) {
            errMessage = ResUtil.getStringById(getStringResId("thee_network_error_no_connection"));
        } else {
            String errUpperStr = errDescription.toUpperCase();
            if (errUpperStr.contains("INTERNET_DISCONNECTED")) {
                errMessage = ResUtil.getStringById(getStringResId("thee_network_error_no_connection"));
            } else if (errUpperStr.contains("TIMED_OUT")) {
                errMessage = ResUtil.getStringById(getStringResId("thee_network_error_timeout"));
            } else {
                errMessage = ResUtil.getStringById(getStringResId("thee_network_error_normal"));
            }
        }
        return errMessage;
    }

    /**
     * Inner class reading the outer client's currentUrl and webView.
     */
    public class PageTimeoutTask implements Runnable {
        public final Handler handler;
        public String pendingUrl;

        public PageTimeoutTask() {
            super();
            // Posting through the main looper runs timeouts on the UI thread.
            handler = new Handler(Looper.getMainLooper());
        }

        public void cancelPending() {
            pendingUrl = "";
            handler.removeCallbacksAndMessages(null);
        }

        /**
         * Removes and re-posts the outer client's timeoutTask field, which is this instance unless
         * the field has been replaced or nulled.
         */
        public void schedule(String url) {
            // 先清空旧的Timeout消息队列任务
            handler.removeCallbacks(timeoutTask);
            timeoutTask.pendingUrl = url;
            handler.postDelayed(timeoutTask, PAGE_TIMEOUT_MS);
        }

        @Override
        public void run() {
            // Fires only if the pending URL was not cleared by onPageFinished or cancelPending, no
            // newer page has started, and a listener exists. For example, if A starts and B starts
            // 10 s later, A's task is removed and only B can time out.
            if (!TextUtils.isEmpty(pendingUrl)
                    && pendingUrl.equals(currentUrl)
                    && null != webView.errorListener) {
                webView.onPageTimeout();
                webView.errorListener.onResult(
                        pendingUrl,
                        ResUtil.getStringById(getStringResId("thee_network_error_timeout")));
            }
        }
    }
}
