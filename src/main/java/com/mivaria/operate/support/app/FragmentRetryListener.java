/*
 * Calls goBack on the fragment's AlWebView when clicked; FragmentWebClient binds it to the return
 * button when the web view can go back.
 */
package com.mivaria.operate.support.app;

import android.view.View;

public class FragmentRetryListener implements View.OnClickListener {
    public final FragmentWebClient client;

    public FragmentRetryListener(FragmentWebClient client) {
        this.client = client;
    }

    @Override
    public void onClick(View v) {
        client.fragment.webView.goBack();
    }
}
