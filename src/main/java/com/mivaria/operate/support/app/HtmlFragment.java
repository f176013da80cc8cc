/*
 * Fragment that hosts an AlWebView loading an entry URL taken from its arguments, shown either as
 * a dialog or inside an AbsActivity. Builder writes the arguments; onCreate reads the progress
 * style and URL, and createNavigationBar reads the navigation mode and title. initViews builds the
 * navigation bar and installs FragmentWebClient and a FileChooseWebChromeClient. onViewCreated
 * starts the load with the fragment as StringPairCallback, so onResult routes to onLoadError,
 * which swaps the web view for an error view. close dismisses when a dialog exists and otherwise
 * navigates back.
 */
package com.mivaria.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.webkit.WebView;

import com.mivaria.operate.AlResultCallback;
import com.mivaria.operate.OperateSdk;
import com.mivaria.operate.ResUtil;
import com.mivaria.operate.StringPairCallback;
import com.mivaria.operate.WebUrlFilter;
import com.mivaria.operate.support.component.webview.AlWebView;
import com.mivaria.operate.support.component.webview.FileChooseWebChromeClient;

public class HtmlFragment extends AbsFragment implements StringPairCallback {
    public static final String KEY_ENTRY_URL = "HtmlFragment.KEY_ENTRY_URL";
    public static final String KEY_NAVIGATION = "HtmlFragment.KEY_NAVIGATION";

    /**
     * Filled by shouldInflate; without arguments progressStyle stays 0 and entryUrl stays null,
     * while arguments lacking the URL key give "".
     */
    public int progressStyle;
    public String entryUrl;
    public AlWebView webView;
    public View errorView;
    public NavigationBar navigationBar;
    public FileChooseWebChromeClient chromeClient;

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called so progressStyle and entryUrl are set before any view is built; its return value
        // is ignored here.
        shouldInflate();

        // The value from OperateSdk.getTheme() is passed as the theme argument of setStyle.
        int theme = OperateSdk.getTheme();
        setStyle(DialogFragment.STYLE_NORMAL, theme);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WebView nativeWebView;
        // webView stays null if initViews never ran, hence the check; only the inner
        // thee_native_webview WebView is destroyed.
        if (webView != null && (nativeWebView = (WebView) webView.findViewById(ResUtil.getIdResId("thee_native_webview"))) != null) {
            nativeWebView.destroy();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Not cancelable, so the back key and outside taps don't dismiss the dialog; leaving goes
        // through close().
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(OperateSdk.getOptions().windowAnimations);
        }
        return dialog;
    }

    @Override
    public boolean shouldInflate() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            // This literal must match the one Builder.setProgressStyle writes, including the
            // lowercase k; a missing key yields 0.
            progressStyle = arguments.getInt("HtmlFragment.kEY_PROGRESS_STYLE", 0);
            entryUrl = arguments.getString(KEY_ENTRY_URL, "");
        }
        return true;
    }

    public void close() {
        // getDialog() is non-null when the fragment is showing as a dialog, as Builder.show does;
        // otherwise the fragment navigates back.
        if (getDialog() != null) {
            dismiss();
        } else {
            navigateBack();
        }
    }

    @Override
    public int getLayoutResId() {
        return ResUtil.getLayoutResId("thee_ope_support_fragment_html");
    }

    @Override
    public void initViews() {
        // Built before the web client is installed, because FragmentWebClient and onLoadError
        // dereference navigationBar.
        navigationBar = createNavigationBar();

        webView = (AlWebView) findView(ResUtil.getIdResId("thee_webview_parent"));
        webView.setProgressStyle(progressStyle);
        webView.setWebViewClient(new FragmentWebClient(this, getContext(), webView));

        // Kept in a field because onActivityResult forwards file-chooser results to it.
        chromeClient = new FileChooseWebChromeClient(this, webView);
        webView.setWebChromeClient(chromeClient);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Relies on webView already being set by initViews.
        webView.load(entryUrl, this, getJsInterfaces());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared with the view so a recreated view inflates its own error stub instead of reusing
        // the old view's.
        errorView = null;
    }

    public WebUrlFilter[] getJsInterfaces() {
        return new WebUrlFilter[0];
    }

    @Override
    public boolean handleBackPressed() {
        // Returns false for every back press, so it never consumes one.
        return false;
    }

    @Override
    public void onResult(String url, String error) {
        onLoadError(url, error);
    }

    public void onLoadError(String url, String error) {
        // The stub is inflated once per view; later errors reuse the cached errorView, since a
        // ViewStub can be inflated only once.
        if (errorView == null) {
            ViewStub viewStub = (ViewStub) findView(ResUtil.getIdResId("thee_webview_stub_error_view"));
            errorView = viewStub.inflate();
        }
        errorView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        // Points the return button at close(), so the error screen always offers a way out even
        // after a page bound it to go back.
        bindCloseListener();

        //重试
        errorView.findViewById(ResUtil.getIdResId("thee_webview_error_view_container")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps as HtmlDialog.reload: show the web view again and reload entryUrl,
                // not the URL that failed.
                webView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                webView.loadUrl(entryUrl);
            }
        });

        //设置
        errorView.findViewById(ResUtil.getIdResId("thee_webview_error_view_header")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // chromeClient is null until initViews runs, so results must not arrive before then.
        chromeClient.onActivityResult(requestCode, resultCode, data);
    }

    public void setResultCallback(AlResultCallback<Void> callback) {
        // Has no effect before initViews assigns webView or when callback is null; otherwise it
        // replaces FragmentWebClient, so navigation-bar handling moves to
        // FragmentCallbackWebClient.
        if (webView != null && callback != null) {
            webView.setWebViewClient(new FragmentCallbackWebClient(this, getContext(), webView, callback));
        }
    }

    /**
     * Gathers launch options: values the fragment reads go into the arguments Bundle, while
     * fragmentClass, orientation and requestCode stay on the builder.
     */
    public static class Builder {
        public final Bundle arguments;
        /**
         * Stays -1 unless setRequestCode is called. AbsActivity.ActivityBuilder starts the activity
         * without a result, so neither this code nor startForResult's reaches it.
         */
        public int requestCode = -1;
        public Class<? extends HtmlFragment> fragmentClass = HtmlFragment.class;
        /**
         * Passed unchanged to the activity launcher by startForResult; -1 when setOrientation is
         * never called.
         */
        public int orientation = -1;

        public Builder() {
            arguments = new Bundle();
        }

        public Builder setFragmentClass(Class<? extends HtmlFragment> clazz) {
            this.fragmentClass = clazz;
            return this;
        }

        public Builder setEntryUrl(String url) {
            arguments.putString(KEY_ENTRY_URL, url);
            return this;
        }

        public Builder setTitle(String title) {
            arguments.putString("AbsFragment.KEY_FRAGMENT_TITLE", title);
            return this;
        }

        /**
         * Uses the same key as setTitle, so whichever is called later replaces the other, even
         * though one stores a String and the other an int.
         */
        public Builder setTitleResource(Integer title) {
            arguments.putInt("AbsFragment.KEY_FRAGMENT_TITLE", title);
            return this;
        }

        public Builder setNavigation(int navigation) {
            arguments.putInt(KEY_NAVIGATION, navigation);
            return this;
        }

        public Builder setProgressStyle(int progressStyle) {
            arguments.putInt("HtmlFragment.kEY_PROGRESS_STYLE", progressStyle);
            return this;
        }

        public Builder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public Builder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public AbsFragment build() {
            // Each call creates a new fragment of fragmentClass, passed this builder's arguments
            // Bundle.
            return AbsFragment.newInstance(this.fragmentClass, this.arguments);
        }

        public void show(FragmentActivity activity) {
            AbsFragment fragment = build();
            DialogFragment dialogFragment = (DialogFragment) fragment;
            // Tagged with the fragment class name.
            dialogFragment.show(activity.getSupportFragmentManager(), fragmentClass.getName());
        }

        public void addTo(@Nullable FragmentActivity activity, boolean addBackStack) {
            // A null activity, or one that is not an AbsActivity, is ignored without error.
            if (activity instanceof AbsActivity) {
                AbsFragment fragment = build();
                AbsActivity fragmentActivity = (AbsActivity) activity;
                fragmentActivity.showFragment(fragment, addBackStack);
            }
        }

        public void addTo(@Nullable FragmentActivity activity) {
            // Same guard as the other addTo: null or a non-AbsActivity activity does nothing.
            if (activity instanceof AbsActivity) {
                AbsFragment fragment = build();
                AbsActivity fragmentActivity = (AbsActivity) activity;
                fragmentActivity.addFragment(fragment);
            }
        }

        public void start(Activity context, Class<? extends AbsActivity> activityClass) {
            // The value from OperateSdk.getTheme() is used as the activity request code.
            int requestCode = OperateSdk.getTheme();
            startForResult(context, requestCode, activityClass);
        }

        public void startForResult(Activity context, int requestCode, Class<? extends AbsActivity> activityClass) {
            AbsActivity.createLauncher(context, activityClass)
                    .setEntryFragment(fragmentClass)
                    .setOrientation(orientation)
                    .setExtras(arguments)
                    .start();
        }
    }

    public final NavigationBar createNavigationBar() {
        // Example: navigation 0 (MODE_DEFAULT, also used when the key is absent) inflates the
        // outside stub and sets the title; 1 (MODE_INSIDE) inflates the inside stub with no title;
        // 2, or no arguments at all, gives an EmptyNavigationBar.
        boolean inflateNavigation = (getArguments() != null && getArguments().getInt(KEY_NAVIGATION, 0) == NavigationBar.MODE_DEFAULT);
        boolean isInside;
        inflateNavigation = inflateNavigation || (getArguments() != null && getArguments().getInt(KEY_NAVIGATION, 0) == NavigationBar.MODE_INSIDE);
        if (inflateNavigation) {
            isInside = (getArguments().getInt(KEY_NAVIGATION, 0) == NavigationBar.MODE_INSIDE);
            int id = isInside ? ResUtil.getIdResId("thee_webview_stub_inside_nav") : ResUtil.getIdResId("thee_webview_stub_outside_nav");
            ViewStub viewStub = (ViewStub) findView(id);
            viewStub.inflate();

            // rootView is the host; the NavigationBar constructor finds thee_navigation_bar within
            // it.
            NavigationBar bar = new NavigationBar(rootView);
            String title = resolveTitle();
            if (!isInside) {
                // An empty or null resolved title leaves the bar's own text in place.
                if (!TextUtils.isEmpty(title)) {
                    bar.setTitle(title);
                }
            }

            return bar;
        } else {
            return new NavigationBar.EmptyNavigationBar(getContext());
        }
    }

    /**
     * Wires the return button, not the close button, to close().
     */
    public final void bindCloseListener() {
        navigationBar.bindReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    public static void bindNavigationBar(HtmlFragment fragment) {
        fragment.bindCloseListener();
    }
}
