/*
 * Opens a system content picker for a page's file input through the HtmlFragment and hands the
 * chosen URI back to the WebView. filePathCallback holds the pending callback between
 * onShowFileChooser and onActivityResult, and the fragment must forward its results to
 * onActivityResult.
 */
package com.mivaria.operate.support.component.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.mivaria.operate.support.app.HtmlFragment;

/**
 * 页面选择文件: 经由 {@link HtmlFragment} 打开系统文件选择器
 */
public class FileChooseWebChromeClient extends AlWebView.DefaultChromeClient {
    public static final int REQUEST_CODE_FILE_CHOOSER = 0x0F01;
    public final HtmlFragment fragment;
    public ValueCallback<Uri[]> filePathCallback;

    public FileChooseWebChromeClient(HtmlFragment fragment, AlWebView alWebView) {
        super(alWebView);
        this.fragment = fragment;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Answers any earlier unfinished request with null so that request is not left waiting.
        if (this.filePathCallback != null) this.filePathCallback.onReceiveValue(null);
        this.filePathCallback = filePathCallback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        fragment.startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE_FILE_CHOOSER);
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_FILE_CHOOSER || filePathCallback == null) return;
        // A cancelled or empty result gives null, and at most one URI is returned.
        Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        filePathCallback.onReceiveValue(uri != null ? new Uri[]{uri} : null);
        // Cleared so a later result cannot answer the same request twice.
        filePathCallback = null;
    }
}
