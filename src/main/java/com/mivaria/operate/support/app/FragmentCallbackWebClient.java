/*
 * Web client that HtmlFragment.setResultCallback installs in place of FragmentWebClient, adding an
 * AlResultCallback. It rewires the navigation bar the same way after each page finishes: with back
 * history, return goes back and close closes the fragment. Without it, return closes the fragment.
 */
package com.mivaria.operate.support.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;

import com.mivaria.operate.AlResultCallback;
import com.mivaria.operate.OperateWebViewClient;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.component.webview.AlWebView;

public class FragmentCallbackWebClient extends OperateWebViewClient {
    public final HtmlFragment fragment;
    public final AlResultCallback<Void> callback;

    public FragmentCallbackWebClient(HtmlFragment fragment, Context context, AlWebView webView, AlResultCallback<Void> callback) {
        super(context, webView);
        this.fragment = fragment;
        this.callback = callback;
    }

    @Override
    public void onPageStarted(WebView view, String urlString, Bitmap favicon) {
        super.onPageStarted(view, urlString, favicon);
        // Runs after the superclass handler and reports AlResult.OK on every page start, so a
        // session that navigates several times calls the callback once per navigation.
        callback.onResult(AlResult.OK);
    }

    @Override
    public void onPageFinished(WebView view, String urlString) {
        if (fragment.webView.canGoBack(urlString)) {
            NavigationBar navigationBar = fragment.navigationBar;
            navigationBar.bindReturnListener(new CallbackRetryListener(FragmentCallbackWebClient.this))
                    .bindCloseListener(new CallbackCloseListener(FragmentCallbackWebClient.this));
        } else {
            HtmlFragment.bindNavigationBar(fragment);
        }
        super.onPageFinished(view, urlString);
    }
}
