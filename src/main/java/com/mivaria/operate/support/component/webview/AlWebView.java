/*
 * Frames a WebView with a thin progress bar and passes loading, back navigation and JavaScript
 * calls to it. The entry URL, passed through the request sender's recoverUrl, is kept in
 * initialUrl. load() and canGoBack depend on it, so reloadUrl or load(url, ...) must run first.
 * Script calls are queued on the main-thread handler and run as javascript: URLs. The default
 * chrome client moves the progress bar from the page's load progress and the progressStyle
 * setting.
 */
package com.mivaria.operate.support.component.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.mivaria.operate.DownloadManagerHelper;
import com.mivaria.operate.OperateWebViewClient;
import com.mivaria.operate.RequestHelper;
import com.mivaria.operate.ResUtil;
import com.mivaria.operate.StringPairCallback;
import com.mivaria.operate.WebUrlFilter;

import org.json.JSONObject;

/**
 * 容器: 内部 WebView (thee_native_webview) 与顶部进度条 (thee_smooth_progress_bar)
 */
public class AlWebView extends FrameLayout {
    public final WebView webView;
    public final ProgressBar progressBar;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public OperateWebViewClient client;
    public int progressStyle;
    // 解析后的入口地址
    public String initialUrl;
    public StringPairCallback errorListener;
    public DownloadManagerHelper downloadHelper;

    public AlWebView(Context context) {
        this(context, null);
    }

    public AlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context);
        webView.setId(ResUtil.getIdResId("thee_native_webview"));
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setId(ResUtil.getIdResId("thee_smooth_progress_bar"));
        // Added after the WebView so the FrameLayout draws the bar on top of it; the bar is 2 dp
        // tall and spans the full width.
        addView(progressBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ResUtil.dpToPx(2)));
        // A later setWebChromeClient replaces this client, and after that only a
        // DefaultChromeClient subclass keeps the bar updating.
        webView.setWebChromeClient(new DefaultChromeClient(this));
        initDefaultSettings();
    }

    public void initDefaultSettings() {
        initSettings();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void initSettings() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }

    // 0: 显示进度条, 1: 不显示
    public void setProgressStyle(int style) {
        progressStyle = style;
        progressBar.setVisibility(style == 1 ? View.GONE : View.VISIBLE);
    }

    public void setWebViewClient(WebViewClient webViewClient) {
        // Only an OperateWebViewClient is kept, because load hands its filters to client. Any
        // other client is installed but leaves client unchanged.
        if (webViewClient instanceof OperateWebViewClient) client = (OperateWebViewClient) webViewClient;
        webView.setWebViewClient(webViewClient);
    }

    public void setWebChromeClient(WebChromeClient chromeClient) {
        webView.setWebChromeClient(chromeClient);
    }

    public void load(String url, StringPairCallback listener, WebUrlFilter... filters) {
        errorListener = listener;
        // The filters are dropped when no OperateWebViewClient has been set.
        if (client != null) client.setInterceptors(filters);
        reloadUrl(url);
    }

    // 添加 JS 对象后重新加载入口页
    public void load() {
        loadPage(initialUrl);
    }

    public void startLoading() {
        load();
    }

    public void reloadUrl(String url) {
        initialUrl = RequestHelper.getSender().recoverUrl(url);
        loadPage(initialUrl);
    }

    public void loadUrl(String url) {
        reloadUrl(url);
    }

    public void loadPage(String url) {
        webView.loadUrl(url);
    }

    public String getEntryUrl() {
        return initialUrl;
    }

    public String getUrl() {
        return webView.getUrl();
    }

    // 入口页不可后退
    public boolean canGoBack(String currentUrl) {
        // currentUrl must not be null. On the entry page this returns false even when the WebView
        // has history.
        return !currentUrl.equals(initialUrl) && webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    public void addJsInterface(Object object, String name) {
        addJavascriptInterface(object, name);
    }

    // 无参数或一个字符串参数
    public void callJs(String function, Object... args) {
        // Only the first argument is used, turned into a quoted JSON string. For example,
        // callJs("show", 5) runs show("5"), and a call with no arguments runs show().
        String arg = args.length > 0 ? JSONObject.quote(String.valueOf(args[0])) : "";
        postJs(function + "(" + arg + ")");
    }

    // JSON 原样传入, 其他对象按文本传入
    public void callJsFunction(String function, Object arg) {
        // null becomes the literal null. A String is inserted unquoted as code, so "1,2" gives
        // f(1,2), and a JSONObject goes in as its JSON text. Anything else is quoted, so an
        // Integer 7 gives f("7").
        postJs(function + "(" + (arg == null || arg instanceof String || arg instanceof JSONObject ? String.valueOf(arg) : JSONObject.quote(arg.toString())) + ")");
    }

    // JS 接口方法运行在非 UI 线程
    public final void postJs(final String script) {
        // A WebView must be used on its UI thread, so callers on any thread go through the
        // main-looper handler, and scripts run in the order they were posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadPage("javascript:" + script);
            }
        });
    }

    public void resumeWebView() {
        webView.onResume();
    }

    public void pauseWebView() {
        webView.onPause();
    }

    public void showWebView() {
        webView.setVisibility(View.VISIBLE);
    }

    /**
     * Stops the current load and hides the bar, which onProgressChanged would otherwise leave
     * showing below 100.
     */
    public void onPageTimeout() {
        webView.stopLoading();
        progressBar.setVisibility(View.GONE);
    }

    public static class DefaultChromeClient extends WebChromeClient {
        public final AlWebView alWebView;

        public DefaultChromeClient(AlWebView alWebView) {
            this.alWebView = alWebView;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            alWebView.progressBar.setProgress(newProgress);
            // The bar hides at 100 percent or when progressStyle is 1, and shows again when a new
            // load reports below 100.
            alWebView.progressBar.setVisibility(newProgress >= 100 || alWebView.progressStyle == 1 ? View.GONE : View.VISIBLE);
        }
    }
}
