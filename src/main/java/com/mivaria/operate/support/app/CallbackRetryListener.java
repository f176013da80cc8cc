/*
 * Calls goBack on the fragment's AlWebView when clicked; FragmentCallbackWebClient binds it to the
 * return button when the web view can go back.
 */
package com.mivaria.operate.support.app;

import android.view.View;

public class CallbackRetryListener implements View.OnClickListener {
    public final FragmentCallbackWebClient client;

    public CallbackRetryListener(FragmentCallbackWebClient client) {
        this.client = client;
    }

    @Override
    public void onClick(View v) {
        client.fragment.webView.goBack();
    }
}
