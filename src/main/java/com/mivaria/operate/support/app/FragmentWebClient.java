/*
 * Default web client for HtmlFragment that rewires the navigation bar after each page finishes.
 * With back history, return goes back and a visible close button closes the fragment. Otherwise
 * return closes the fragment. The superclass handler then runs.
 */
package com.mivaria.operate.support.app;

import android.content.Context;
import android.webkit.WebView;

import com.mivaria.operate.OperateWebViewClient;
import com.mivaria.operate.support.component.webview.AlWebView;

public class FragmentWebClient extends OperateWebViewClient {
    public final HtmlFragment fragment;

    public FragmentWebClient(HtmlFragment fragment, Context context, AlWebView webView) {
        super(context, webView);
        this.fragment = fragment;
    }

    @Override
    public void onPageFinished(WebView view, String urlString) {
        if (fragment.webView.canGoBack(urlString)) {
            NavigationBar navigationBar = fragment.navigationBar;
            navigationBar.bindReturnListener(new FragmentRetryListener(FragmentWebClient.this))
                    .bindCloseListener(new FragmentCloseListener(FragmentWebClient.this));

        } else {
            HtmlFragment.bindNavigationBar(fragment);
        }
        super.onPageFinished(view, urlString);
    }
}
