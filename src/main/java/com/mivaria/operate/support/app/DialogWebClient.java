/*
 * Web client for HtmlDialog that rewires the dialog's navigation bar after each page finishes. If
 * the AlWebView can go back from the finished URL, return steps back and a now-visible close
 * button dismisses the dialog. Otherwise return dismisses the dialog. The superclass handler runs
 * after this rewiring.
 */
package com.mivaria.operate.support.app;

import android.content.Context;
import android.webkit.WebView;

import com.mivaria.operate.OperateWebViewClient;
import com.mivaria.operate.support.component.webview.AlWebView;

public class DialogWebClient extends OperateWebViewClient {
    public final HtmlDialog dialog;

    public DialogWebClient(HtmlDialog dialog, Context context, AlWebView webView) {
        super(context, webView);
        this.dialog = dialog;
    }

    @Override
    public void onPageFinished(WebView view, String urlString) {
        if (dialog.webView.canGoBack(urlString)) {
            NavigationBar navigationBar = HtmlDialog.getNavigationBar(dialog);
            navigationBar.bindReturnListener(new DialogRetryListener(DialogWebClient.this))
                    .bindCloseListener(new DialogCloseListener(DialogWebClient.this));
        } else {
            HtmlDialog.bindNavigationBar(dialog);
        }
        super.onPageFinished(view, urlString);
    }
}
