/*
 * Dialog hosting an AlWebView that loads a fixed entry URL, with an optional navigation bar and an
 * error view inflated on demand. bindContent creates the navigation bar before loading, because
 * DialogWebClient and the error path both use it. The dialog passes itself to AlWebView.load as
 * the StringPairCallback, so onResult calls go to onLoadError, which swaps the web view for the
 * error view. The error view's retry restores the web view and reloads entryUrl.
 */
package com.mivaria.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebView;

import com.mivaria.operate.ResUtil;
import com.mivaria.operate.StringPairCallback;
import com.mivaria.operate.WebUrlFilter;
import com.mivaria.operate.support.component.webview.AlWebView;

public class HtmlDialog extends AbsDialog implements StringPairCallback {
    public final String entryUrl;
    public AlWebView webView;
    public View errorView;

    public NavigationBar navigationBar;
    /**
     * Picks the bar: MODE_DEFAULT inflates the outside-nav stub, MODE_INSIDE the inside-nav stub,
     * and any other value, MODE_OUTSIDE included, gives an EmptyNavigationBar with the title set
     * on the dialog itself.
     */
    public final int navigation;

    public HtmlDialog(@NonNull Activity activity, String entryUrl, int navigation, AbsDialog.DialogBuilder dialogBuilder) {
        super(activity, dialogBuilder);
        this.entryUrl = entryUrl;
        this.navigation = navigation;
    }

    @Override
    public void bindActions() {
        updateWidth();
    }

    @Override
    public void bindContent() {
        // Must come before load, since DialogWebClient.onPageFinished and onLoadError both
        // dereference navigationBar.
        navigationBar = createNavigationBar();

        webView = (AlWebView) findViewById(ResUtil.getIdResId("thee_webview_parent"));
        webView.setWebViewClient(new DialogWebClient(this, getContext(), webView));

        webView.load(entryUrl, this, getJsInterfaces());
    }

    public WebUrlFilter[] getJsInterfaces() {
        return new WebUrlFilter[0];
    }

    /**
     * Looks the web view up again instead of reading the field, so it can be called before
     * bindContent assigns webView; the lookup result is stored into the field as well.
     */
    public void addJavascriptInterface(Object object, String name) {
        webView = (AlWebView) findViewById(ResUtil.getIdResId("thee_webview_parent"));
        webView.addJavascriptInterface(object, name);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        WebView nativeWebView;
        // Only the inner WebView with id thee_native_webview is destroyed, and only when the
        // AlWebView contains it; webView must already have been set by bindContent.
        if ((nativeWebView = (WebView) webView.findViewById(ResUtil.getIdResId("thee_native_webview"))) != null) {
            nativeWebView.destroy();
        }
    }

    @Override
    public void onResult(String url, String error) {
        onLoadError(url, error);
    }

    public void onLoadError(String url, String error) {
        // The stub is inflated only on the first error and the result cached in errorView, since a
        // ViewStub can be inflated just once.
        if (errorView == null) {
            ViewStub viewStub = (ViewStub) findViewById(ResUtil.getIdResId("thee_webview_stub_error_view"));
            errorView = viewStub.inflate();
        }
        errorView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        // Points the return button at dismissDialog, so the error screen always offers a way out
        // even if an earlier page bound it to go back.
        bindCloseListener();

        //重试
        errorView.findViewById(ResUtil.getIdResId("thee_webview_error_view_container")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload();
            }
        });
        //设置
        errorView.findViewById(ResUtil.getIdResId("thee_webview_error_view_header")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });
    }

    /**
     * Expects onLoadError to have set errorView; it reloads entryUrl whichever page actually
     * failed.
     */
    public void reload() {
        webView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        webView.loadUrl(entryUrl);
    }

    public void dismissDialog() {
        dismiss();
    }

    public final NavigationBar createNavigationBar() {
        // Example: navigation 1 inflates thee_webview_stub_inside_nav and leaves the bar title
        // alone; navigation 0 inflates the outside stub and sets the title; navigation 2 takes the
        // else branch.
        boolean inflateNavigation = (navigation == NavigationBar.MODE_DEFAULT || navigation == NavigationBar.MODE_INSIDE);
        if (inflateNavigation) {
            boolean isInside = (navigation == NavigationBar.MODE_INSIDE);
            int id = isInside ? ResUtil.getIdResId("thee_webview_stub_inside_nav") : ResUtil.getIdResId("thee_webview_stub_outside_nav");
            ViewStub viewStub = (ViewStub) findViewById(id);
            viewStub.inflate();

            NavigationBar bar = new NavigationBar(findViewById(ResUtil.getIdResId("thee_navigation_bar")));
            if (!isInside) {
                // Both checks run in turn, so when title and a positive titleRes are both set,
                // titleRes is applied last and wins.
                if (params.title != null) {
                    bar.setTitle(params.title);
                }
                if (params.titleRes > 0) {
                    bar.setTitle(params.titleRes);
                }
            }
            return bar;
        } else {
            if (params.title != null) {
                setTitle(params.title);
            }
            if (params.titleRes > 0) {
                setTitle(params.titleRes);
            }
            // A placeholder whose overrides ignore listener and title calls, so DialogWebClient
            // and the error path can bind without checking the mode.
            return new NavigationBar.EmptyNavigationBar(getContext());
        }
    }

    public static NavigationBar getNavigationBar(HtmlDialog dialog) {
        return dialog.navigationBar;
    }

    /**
     * Wires the return button (thee_nav_return) to dismissDialog; the close button is left as it
     * is.
     */
    public final void bindCloseListener() {
        navigationBar.bindReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
    }

    public static void bindNavigationBar(HtmlDialog dialog) {
        dialog.bindCloseListener();
    }
}
